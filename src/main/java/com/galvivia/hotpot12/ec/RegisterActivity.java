/*
 * Runs the member sign-up screen. onCreate sets up the title bar and the touch listeners that hide
 * the keyboard, and onClick routes to the birthday picker or to register. register validates the
 * fields in turn, encrypts each one with AESClass into a JSON body and posts it through
 * RestClient. The Result callbacks close the LoadingDialog and show either a success dialog that
 * finishes the screen or an error message. The date listener writes the chosen birthday as
 * yyyy/MM/dd, the text that register later parses.
 */
package com.galvivia.hotpot12.ec;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * New member form: email, password, name, gender, mobile and birthday, checked as the login,
 * forgotten-password and profile screens check them, then sent encrypted to RegUser. Opened after
 * a Facebook login, it carries the "email" and "fbid" extras: the email is prefilled and the fbid
 * is sent with the form.
 */
public class RegisterActivity extends AppCompatActivity {
    /**
     * Facebook id from the "fbid" extra, or null when registering by email alone.
     */
    private String fbid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        initTitleBar();

        // A null extra means plain registration. Any non-null fbid, even an empty one, prefills
        // the email field and is sent with the form.
        fbid = getIntent().getStringExtra("fbid");
        if (fbid != null) {
            EditText editText = (EditText) findViewById(R.id.editText_email);
            editText.setText(getIntent().getStringExtra("email"));
        }

        // This must run after setContentView, since it walks the inflated view tree down from the
        // root layout.
        setupUI(findViewById(R.id.layout_register_activity));
    }

    /**
     * Back is routed through the title bar's back button, so both paths end in the same finish().
     */
    @Override
    public void onBackPressed() {
        Button btn = (Button) getSupportActionBar().getCustomView().findViewById(R.id.btn_back);
        btn.performClick();
    }

    private void initTitleBar() {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayShowHomeEnabled(false);
            bar.setDisplayShowTitleEnabled(false);
            bar.setCustomView(R.layout.titlebar);
            bar.setDisplayShowCustomEnabled(true);
        }

        View v = getSupportActionBar().getCustomView();
        Toolbar parent = (Toolbar) v.getParent();
        // Zero insets let the custom title bar fill the whole width of the Toolbar.
        parent.setContentInsetsAbsolute(0, 0);

        TextView tv = (TextView) v.findViewById(R.id.text_toolbar_title);
        tv.setBackground(null);
        tv.setText("會員註冊");

        Button btn = (Button) v.findViewById(R.id.btn_back);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btn = (Button) v.findViewById(R.id.btn_info);
        btn.setVisibility(View.GONE);

        btn = (Button) v.findViewById(R.id.btn_reload);
        // Only the back button stays visible on this screen.
        btn.setVisibility(View.GONE);
    }

    /**
     * Handles clicks for the birthday field and the send button; every other id is ignored.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.editText_birthday: {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden first so it does not cover the date picker.
                imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);

                Calendar myCalendar = Calendar.getInstance();
                EditText editText = (EditText) findViewById(R.id.editText_birthday);
                // The picker opens on today unless the field already holds a yyyy/MM/dd date.
                if (!editText.getText().toString().equals("")) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN);
                    try {
                        // If parsing fails, only the stack trace is printed and the picker opens
                        // on today.
                        myCalendar.setTime(dateFormat.parse(editText.getText().toString()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                // Calendar's month is zero-based, and the picker takes it and returns it to the
                // date listener in that same form.
                new DatePickerDialog(
                        this,
                        date,
                        myCalendar.get(Calendar.YEAR),
                        myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH))
                        .show();
                break;
            }
            case R.id.btn_send:
                register();
                break;
            default:
                break;
        }
    }

    /**
     * Checks run in the order email, password, name, gender, mobile, birthday; the first failure
     * shows a message and returns before any request is sent.
     */
    private void register() {
        JSONObject postData = new JSONObject();

        try {
            EditText edit_text = (EditText) findViewById(R.id.editText_email);
            if (TextUtils.isEmpty(edit_text.getText())) {
                MessageDialog.showMessage(this, "會員註冊", "請輸入帳號！");
                return;
            } else if (!Patterns.EMAIL_ADDRESS.matcher(edit_text.getText()).matches()) {
                MessageDialog.showMessage(this, "會員註冊", "帳號格式須為email，請重新輸入。");
                return;
            }
            // Each value is encrypted on its own, so the server receives one Base64 string per
            // field.
            postData.put("email", AESClass.encrypt(edit_text.getText().toString()));

            edit_text = (EditText) findViewById(R.id.editText_password);
            if (TextUtils.isEmpty(edit_text.getText())) {
                MessageDialog.showMessage(this, "會員註冊", "請輸入密碼！");
                return;
            } else if (edit_text.getText().length() < 4 || edit_text.getText().length() > 8) {
                MessageDialog.showMessage(this, "會員註冊", "密碼格式須為4-8字元，請重新輸入。");
                return;
            }
            postData.put("password", AESClass.encrypt(edit_text.getText().toString()));

            edit_text = (EditText) findViewById(R.id.editText_name);
            if (TextUtils.isEmpty(edit_text.getText())) {
                MessageDialog.showMessage(this, "會員註冊", "請輸入姓名！");
                return;
            }
            postData.put("name", AESClass.encrypt(edit_text.getText().toString()));

            RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_group);
            // Female is sent as "0" and male as "1", encrypted like the other fields. When no
            // button is checked, the id is -1 and the check stops with a message.
            if (radioGroup.getCheckedRadioButtonId() == R.id.radioButton_female) {
                postData.put("gender", AESClass.encrypt("0"));
            } else if (radioGroup.getCheckedRadioButtonId() == R.id.radioButton_male) {
                postData.put("gender", AESClass.encrypt("1"));
            } else {
                MessageDialog.showMessage(this, "會員註冊", "請選擇性別！");
                return;
            }

            // Exactly 10 digits starting with 09, as on the forgotten-password screen.
            edit_text = (EditText) findViewById(R.id.editText_mobile);
            if (TextUtils.isEmpty(edit_text.getText())) {
                MessageDialog.showMessage(this, "會員註冊", "請輸入手機號碼！");
                return;
            } else if (!Pattern.compile("^(09)(\\d{8})$").matcher(edit_text.getText()).matches()) {
                MessageDialog.showMessage(this, "會員註冊", "手機格式不正確，請重新輸入。");
                return;
            }
            postData.put("cellphone", AESClass.encrypt(edit_text.getText().toString()));

            edit_text = (EditText) findViewById(R.id.editText_birthday);
            if (TextUtils.isEmpty(edit_text.getText())) {
                MessageDialog.showMessage(this, "會員註冊", "請選擇生日");
                return;
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN);
            try {
                // The date listener fills this field with the same yyyy/MM/dd pattern, so text set
                // by the picker parses.
                Date convertedDate = dateFormat.parse(edit_text.getText().toString());

                // Today is formatted and parsed again to drop the time of day, so only tomorrow or
                // later is rejected.
                if (convertedDate.after(dateFormat.parse(dateFormat.format(new Date())))) {
                    MessageDialog.showMessage(this, "會員註冊", "生日日期不可以大於今天");
                    return;
                }
            } catch (ParseException e) {
                // A parse failure is only logged, and the text is still encrypted and sent as it
                // stands.
                e.printStackTrace();
            }
            postData.put("birthday", AESClass.encrypt(edit_text.getText().toString()));

            if (fbid != null) {
                // fbid is the only value put into the body without encryption.
                postData.put("fbid", fbid);
            }
        } catch (JSONException | NoSuchAlgorithmException | IllegalBlockSizeException | UnsupportedEncodingException | BadPaddingException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException e) {
            // A JSON or cipher error is only logged. The request below still goes out with
            // whatever fields were put before the failure.
            e.printStackTrace();
        }

        // Each request gets its own LoadingDialog, and both callbacks dismiss it, which
        // LoadingDialog allows from any thread.
        final LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.show();

        // postData.toString() becomes the request body. Fail wraps its dialog in runOnUiThread,
        // while Success shows its dialogs directly.
        new RestClient(this, API.POST, APICode.RegisterMember, API.RegisterMember, postData.toString(), new RestClient.Result() {
            @Override
            public void Success(String data) {
                loadingDialog.dismiss();

                try {
                    JSONObject json = new JSONObject(data);
                    // The outer code must equal API.HTTP_Status_OK before data.status is read. A
                    // missing key makes json.get throw JSONException, and its text is then shown
                    // in the catch below.
                    if (API.HTTP_Status_OK.equals(json.get("code").toString())) {
                        // From here json is the inner data object, so status and message are both
                        // read from it.
                        json = json.getJSONObject("data");
                        String status = json.getString("status");
                        // On success the screen closes after the dialog, back to the login screen.
                        if (API.API_Status_SUCCESS.equals(status)) {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(RegisterActivity.this);
                            dialog.setTitle("會員註冊");
                            dialog.setMessage("註冊成功，請登入會員");
                            dialog.setNegativeButton("確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Only this button finishes the screen. Closing the dialog any
                                    // other way leaves the form open.
                                    finish();
                                }
                            });
                            dialog.show();
                        } else {
                            MessageDialog.showMessage(RegisterActivity.this, "會員註冊", json.getString("message"));
                        }
                    } else {
                        // For a reply that is not OK, the top-level error field is shown as text.
                        MessageDialog.showMessage(RegisterActivity.this, "會員註冊", json.get("error").toString());
                    }
                } catch (JSONException e) {
                    MessageDialog.showMessage(RegisterActivity.this, "會員註冊", e.toString());
                }
            }

            @Override
            public void Fail(String error) {
                loadingDialog.dismiss();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NetworkDialog.show(RegisterActivity.this, "連線異常", "您沒有連接網路或網路發生異常，請連上網路後重新再試！");
                    }
                });
            }
        }).execute();
    }

    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // With no focused view (nothing is focused until a field is touched) there is no window
        // token to hide the keyboard from.
        if (activity.getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Gives every non-EditText view a touch listener that hides the keyboard.
     */
    public void setupUI(View view) {
        // EditTexts get no listener, so touching them still focuses them and opens the keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(RegisterActivity.this);
                    // Returning false leaves the touch unconsumed, so clicks and scrolling on the
                    // view still work.
                    return false;
                }
            });
        }

        // The recursion reaches every descendant that exists now. Views added later get no
        // listener.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setupUI(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * This field is initialised with the Activity, before onCreate, and every DatePickerDialog
     * opened in onClick uses it.
     */
    DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar newCalendar = Calendar.getInstance();
            // set keeps the current time of day, but only the date is formatted below. monthOfYear
            // is zero-based, as Calendar expects.
            newCalendar.set(year, monthOfYear, dayOfMonth);

            // yyyy/MM/dd, the format the server keeps and the profile screens show.
            DateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());

            EditText editText_birthday = (EditText) findViewById(R.id.editText_birthday);
            editText_birthday.setText(format.format(newCalendar.getTime()));
        }
    };
}
