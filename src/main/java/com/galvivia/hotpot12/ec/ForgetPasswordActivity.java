/*
 * Screen for asking for a password reset. The user enters an email address and a mobile number,
 * both are checked on the device, then both are sent encrypted to the server. onClick checks the
 * fields in a fixed order and stops at the first failure with a message. Only when both pass does
 * forgetPassword build the JSON body and post it through RestClient. A loading dialog covers the
 * request, and the server's reply becomes either a confirmation dialog that closes the screen or a
 * message. The title bar is a custom action bar view whose back button just finishes the activity,
 * and touching outside a text field hides the keyboard.
 */
package com.galvivia.hotpot12.ec;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        initTitleBar();
        // Starts from the layout_forget_password_activity view, so the keyboard-hiding touch
        // listener reaches that view and everything under it.
        setupUI(findViewById(R.id.layout_forget_password_activity));
    }

    @Override
    public void onBackPressed() {
        // Sends the back key through the title bar's back button, so both paths run the same
        // listener, which finishes the activity. This relies on initTitleBar having set the custom
        // view.
        Button btn = (Button) getSupportActionBar().getCustomView().findViewById(R.id.btn_back);
        btn.performClick();
    }

    private void initTitleBar(){
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayShowHomeEnabled(false);
            bar.setDisplayShowTitleEnabled(false);
            bar.setCustomView(R.layout.titlebar);
            bar.setDisplayShowCustomEnabled(true);
        }

        View v = getSupportActionBar().getCustomView();

        Toolbar parent =(Toolbar) v.getParent();
        // Zero insets let the custom title view use the toolbar's full width instead of leaving
        // the default start inset.
        parent.setContentInsetsAbsolute(0,0);

        TextView tv = (TextView) v.findViewById(R.id.text_toolbar_title);
        tv.setText("忘記密碼");
        tv.setBackground(null);

        Button btn = (Button) v.findViewById(R.id.btn_back);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The shared title bar's info and reload buttons are hidden on this screen.
        Button btnInfo = (Button) v.findViewById(R.id.btn_info);
        btnInfo.setVisibility(View.GONE);

        Button reload = (Button) v.findViewById(R.id.btn_reload);
        reload.setVisibility(View.GONE);
    }

    /**
     * Handles clicks by view id. The service phone text opens the dialer, and the send button
     * checks the input before any request is made.
     */
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.text_custom_service_phone:
                // ACTION_DIAL only fills in the dialer, which needs no permission.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:0800000000"));
                startActivity(intent);

                break;
            case R.id.btn_send:
                EditText emailEditText = (EditText)findViewById(R.id.editText_email);
                // The email is checked first. An empty field gets one message and a value not
                // matching Android's EMAIL_ADDRESS pattern gets another; either one returns before
                // the mobile number is read.
                if (!TextUtils.isEmpty(emailEditText.getText())) {
                    Pattern emailPattern = Patterns.EMAIL_ADDRESS;
                    boolean emailValid = emailPattern.matcher(emailEditText.getText()).matches();

                    if (emailValid == false) {
                        MessageDialog.showMessage(this, "忘記密碼", "帳號格式須為email，請重新輸入。");
                        return;
                    }

                } else {
                    MessageDialog.showMessage(this, "忘記密碼", "請輸入帳號！");
                    return;
                }

                EditText mobileEditText = (EditText)findViewById(R.id.editText_mobile);

                // Accepts exactly ten digits starting with 09, e.g. 0912345678; 912345678 and
                // 09123456789 both fail. The matcher is built before the empty check but only
                // consulted for a non-empty value, so an empty field gets its own message.
                Pattern mobilePattern = Pattern.compile("^(09)(\\d{8})$");
                Matcher mobileMatch = mobilePattern.matcher(mobileEditText.getText());

                if (!TextUtils.isEmpty(mobileEditText.getText())) {
                    if (mobileMatch.matches() == false) {
                        MessageDialog.showMessage(this, "忘記密碼", "手機格式不正確，請重新輸入。");
                        return;
                    }

                } else {
                    MessageDialog.showMessage(this, "忘記密碼", "請輸入手機號碼！");
                    return;
                }

                // Reached only when both fields have passed.
                forgetPassword();

                break;
        }
    }

    /**
     * Hiding the keyboard needs the focused view's window token. With nothing focused there is no
     * token, so the method returns.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        if (activity.getCurrentFocus() == null)
            return;
        inputMethodManager.hideSoftInputFromWindow(
                activity.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Recursively attaches the keyboard-hiding listener to the given view and every descendant
     * that is not an EditText, so a touch inside a text field keeps the keyboard open. The
     * listener returns false, so the touch is not consumed and buttons still get their clicks. It
     * replaces any touch listener a view already had.
     */
    public void setupUI(View view) {

        // Set up touch listener for non-text box views to hide keyboard.
        if(!(view instanceof EditText)) {

            view.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(ForgetPasswordActivity.this);
                    return false;
                }

            });
        }
        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                View innerView = ((ViewGroup) view).getChildAt(i);

                setupUI(innerView);
            }
        }
    }

    /**
     * Shows a one-button dialog whose button has an empty handler, so pressing it only dismisses
     * the dialog. Any exception from building or showing it is logged under the tag test, not
     * thrown.
     */
    private void showAlert(String title, String msg){

        try{
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(title);
            dialog.setMessage(msg);
            dialog.setNegativeButton("確定",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            dialog.show();
        }
        catch(Exception e){
            Log.d("test", e.toString());
        }
    }

    private void forgetPassword(){
        // Both values are encrypted with AESClass.encrypt before going into the JSON body under
        // the keys email and cellphone.
        JSONObject postData = new JSONObject();
        try {
            postData.put("email", AESClass.encrypt(((EditText)findViewById(R.id.editText_email)).getText().toString()));
            postData.put("cellphone", AESClass.encrypt(((EditText)findViewById(R.id.editText_mobile)).getText().toString()));
        } catch (JSONException | NoSuchAlgorithmException | IllegalBlockSizeException | UnsupportedEncodingException | BadPaddingException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException e) {
            e.printStackTrace();
        }

        // Shown before the request starts. Success and Fail each dismiss it first, so every reply
        // closes it.
        final LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.show();

        new RestClient(this, API.POST, APICode.ForgetPassword, API.ForgetPassword, postData.toString(), new RestClient.Result() {

            @Override
            public void Success(String data) {

                loadingDialog.dismiss();

                try {

                    JSONObject json = new JSONObject(data);
                    // The reply is read on two levels: a top-level code that must equal
                    // API.HTTP_Status_OK, then data.status that must equal API.API_Status_SUCCESS.
                    // A failing code shows the top-level error field, and a failing status shows
                    // data.message. A missing field or malformed JSON throws JSONException, whose
                    // text is shown instead.
                    if (API.HTTP_Status_OK.equals(json.get("code").toString())) {

                        // Get Data
                        JSONObject result_data = json.getJSONObject("data");

                        // Get Status
                        String status = result_data.getString("status");

                        if (API.API_Status_SUCCESS.equals(status)) {
                            try{
                                // The dialog's only button finishes the activity, so the screen
                                // closes only after the user has confirmed the notice.
                                final AlertDialog.Builder dialog = new AlertDialog.Builder(ForgetPasswordActivity.this);
                                dialog.setTitle("忘記密碼");
                                dialog.setMessage("我們已寄送【密碼重設通知信】至您的email信箱！");
                                dialog.setNegativeButton("確定",
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                finish();
                                            }
                                        });
                                dialog.show();
                            }
                            catch(Exception e){
                                e.printStackTrace();
                            }
                        } else {

                            // Get Message
                            String message = result_data.getString("message");
                            MessageDialog.showMessage(ForgetPasswordActivity.this, "忘記密碼", message);
                        }
                    } else {

                        // Get error
                        String error = json.get("error").toString();
                        MessageDialog.showMessage(ForgetPasswordActivity.this, "忘記密碼", error);
                    }
                } catch (JSONException e) {

                    MessageDialog.showMessage(ForgetPasswordActivity.this, "忘記密碼", e.toString());
                }
            }

            @Override
            public void Fail(String error) {

                loadingDialog.dismiss();
                // The network dialog is posted with runOnUiThread so it appears on the main
                // thread, whatever thread delivers the failure.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NetworkDialog.show(ForgetPasswordActivity.this, "連線異常", "您沒有連接網路或網路發生異常，請連上網路後重新再試！");
                    }
                });
            }
        }).execute();
    }
}
