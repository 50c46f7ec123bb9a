/*
 * Signs a member in by email and password, by Facebook, or lets them skip on first run. Input is
 * checked on the device, then encrypted with AESClass and posted through RestClient. On success
 * the token and profile are saved through PreferenceManager, and the "NextView" extra of the
 * starting intent picks the next screen. For "OrderInfo" it finds today's matching order in the
 * stored list, asks the server for its status and opens it unless it was cancelled. The first-run
 * flag decides whether the action bar is hidden and skip is shown; skip, back and a successful
 * login all clear it. Facebook results reach callbackManager through onActivityResult, and its
 * callback opens registration with the email and id.
 */
package com.galvivia.hotpot12.ec;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Created in initFB before any login can start. onActivityResult forwards every result to it
     * so the Facebook SDK can finish its flow.
     */
    CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        initFB();

        // On first run the action bar is hidden entirely and the skip button stays. On later runs
        // the custom title bar with its close button is built and skip is removed.
        if (PreferenceManager.getIsFirstExecute(this)) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
        } else {
            initTitleBar();

            Button btn = (Button) findViewById(R.id.btn_skip);
            btn.setVisibility(View.GONE);
        }

        // Applied to the root layout so that touching anywhere outside a text field hides the
        // keyboard.
        setupUI(findViewById(R.id.layout_login_activity));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches on the clicked view's id; ids not listed here do nothing.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_skip:
                // The flag is cleared before leaving, so the next time this screen opens it shows
                // the title bar rather than the skip button.
                PreferenceManager.setIsFirstExecute(this, false);
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                startActivity(intent);
                break;

            case R.id.text_register:
                Intent registerIntent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(registerIntent);
                break;

            case R.id.btn_login:
                EditText edit_account = (EditText) findViewById(R.id.editText_account);
                // Checks run in order: empty account, email pattern, empty password, then a length
                // of 4 to 8. The first failure shows its message and breaks, so login runs only
                // when all pass. For example, a 9-character password passes the first three checks
                // and stops at the length check.
                if (TextUtils.isEmpty(edit_account.getText())) {
                    MessageDialog.showMessage(this, "會員登入", "請輸入帳號！");
                    break;
                } else if(!Patterns.EMAIL_ADDRESS.matcher(edit_account.getText()).matches()) {
                    MessageDialog.showMessage(this, "會員登入", "帳號格式須為email，請重新輸入。");
                    break;
                }

                EditText edit_password = (EditText) findViewById(R.id.editText_password);
                if (TextUtils.isEmpty(edit_password.getText())) {
                    MessageDialog.showMessage(this, "會員登入", "請輸入密碼！");
                    break;
                } else if (edit_password.getText().length() < 4 || edit_password.getText().length() > 8) {
                    MessageDialog.showMessage(this, "會員登入", "密碼格式須為4-8字元，請重新輸入。");
                    break;
                }

                login();
                break;

            case R.id.btn_fb_login:
                // Only the email read permission is requested. The outcome arrives through
                // onActivityResult and the callback registered in initFB.
                LoginManager.getInstance().logInWithReadPermissions(this, Collections.singletonList("email"));
                break;

            case R.id.text_forget_password:
                Intent forgetPasswordIntent = new Intent(LoginActivity.this, ForgetPasswordActivity.class);
                startActivity(forgetPasswordIntent);
                break;
        }
    }

    private void initTitleBar() {
        ActionBar bar = getSupportActionBar();
        if (null != bar) {
            bar.setDisplayShowHomeEnabled(false);
            bar.setDisplayShowTitleEnabled(false);
            bar.setCustomView(R.layout.titlebar);
            bar.setDisplayShowCustomEnabled(true);
            bar.setBackgroundDrawable(null);
        }

        View v = getSupportActionBar().getCustomView();
        v.setBackground(null);
        v.setBackgroundColor(Color.rgb(229, 228, 227));

        Toolbar parent =(Toolbar)v.getParent();
        parent.setContentInsetsAbsolute(0,0);

        TextView tv = (TextView) v.findViewById(R.id.text_toolbar_title);
        tv.setText("會員登入");
        tv.setTextColor(Color.rgb(92,93,93));
        tv.setBackground(null);

        // Unlike the ticket notice screen, the back button here gets explicit layout. It is 15 dp
        // square, vertically centred at the parent's start edge and has a 10 dp left margin.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        Button btn = (Button) v.findViewById(R.id.btn_back);
        btn.setBackgroundResource(R.drawable.btn_webview_close);
        // Any non-zero subject turns these rules on, as RelativeLayout.TRUE does.
        params.addRule(RelativeLayout.ALIGN_PARENT_START, 1);
        params.addRule(RelativeLayout.CENTER_VERTICAL, 1);
        // Dp values are converted with the current display density. At a density of 2.0, 15 dp
        // becomes 30 px and the 10 dp margin 20 px; the int cast drops any fractional pixel.
        params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
        params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
        params.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        btn.setLayoutParams(params);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button btnInfo = (Button) v.findViewById(R.id.btn_info);
        btnInfo.setVisibility(View.GONE);

        Button btnReload = (Button) v.findViewById(R.id.btn_reload);
        btnReload.setVisibility(View.GONE);
    }

    /**
     * Hides the keyboard for whichever view holds focus. With no focused view there is no window
     * token to use, so it returns without acting.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View focused = activity.getCurrentFocus();
        if (focused == null) {
            return;
        }
        inputMethodManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
    }

    /**
     * Walks the view tree depth-first from the given view, giving every view except text fields a
     * touch listener that hides the keyboard. Text fields are skipped so that tapping one can
     * still bring the keyboard up.
     */
    public void setupUI(View view) {
        if(!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(LoginActivity.this);
                    // Returning false leaves the touch unconsumed, so the view's own click
                    // handling still runs after the keyboard is hidden.
                    return false;
                }
            });
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                View innerView = ((ViewGroup)view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    /**
     * Must run before the Facebook button is used, since registerCallback ties LoginManager
     * results to callbackManager. A successful Facebook login does not sign in here. Instead it
     * asks the Graph API for the user's email and id and passes both to the registration screen.
     */
    private void initFB() {
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject me, GraphResponse response) {
                                // On a Graph error nothing happens and the user stays here.
                                // optString yields an empty string if the email was not returned.
                                if (response.getError() == null) {
                                    Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                                    intent.putExtra("email", me.optString("email"));
                                    intent.putExtra("fbid", me.optString("id"));
                                    startActivity(intent);
                                }
                            }

                        });
                // Limits the requested fields to email; the callback also reads id.
                Bundle parameters = new Bundle();
                parameters.putString("fields", "email");
                request.setParameters(parameters);
                // Runs in the background. The callback above fires when the response arrives,
                // after this method has returned and logged success.
                request.executeAsync();

                Log.d("fb", "Login success");
            }

            @Override
            public void onCancel() {
                Log.d("fb", "Login cancel");
            }

            @Override
            public void onError(FacebookException exception) {
                Log.d("fb", "error");
            }
        });
    }

    /**
     * Sends the encrypted account and password plus the stored push token to the login endpoint,
     * with a loading dialog shown. The response is checked at two levels: the outer "code" must
     * equal API.HTTP_Status_OK, then data.status must equal API.API_Status_SUCCESS. A failure at
     * either level shows the server's error or message, and malformed JSON shows the parse
     * exception text.
     */
    private void login() {
        JSONObject postData = new JSONObject();
        try {
            postData.put("email", AESClass.encrypt(((EditText) findViewById(R.id.editText_account)).getText().toString()));
            postData.put("password", AESClass.encrypt(((EditText) findViewById(R.id.editText_password)).getText().toString()));
            // The push token is sent as stored, without encryption, unlike the credentials.
            postData.put("push_token", PreferenceManager.getPushToken(this));
        } catch (JSONException | NoSuchAlgorithmException | IllegalBlockSizeException |
                UnsupportedEncodingException | BadPaddingException | NoSuchPaddingException |
                InvalidAlgorithmParameterException | InvalidKeyException e) {
            e.printStackTrace();
        }

        // Dismissed first in both Success and Fail.
        final LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.show();

        new RestClient(this, API.POST, APICode.Login, API.Login, postData.toString(),
            new RestClient.Result() {
                @Override
                public void Success(String data) {
                    loadingDialog.dismiss();

                    try {
                        JSONObject json = new JSONObject(data);
                        if (API.HTTP_Status_OK.equals(json.get("code").toString())) {
                            JSONObject result_data = json.getJSONObject("data");
                            String status = result_data.getString("status");
                            if (API.API_Status_SUCCESS.equals(status)) {
                                JSONObject result = result_data.getJSONObject("result");

                                PreferenceManager.setMemberToken(LoginActivity.this, result.getString("token"));
                                PreferenceManager.setIsFirstExecute(LoginActivity.this, false);

                                // The stored profile copies only these six fields from the result.
                                // checkOrderStatus later reads uid back from it.
                                JSONObject memberinfo = new JSONObject();
                                memberinfo.put("uid", result.getString("uid"));
                                memberinfo.put("name", result.getString("name"));
                                memberinfo.put("gender", result.getString("gender"));
                                memberinfo.put("cellphone", result.getString("cellphone"));
                                memberinfo.put("email", result.getString("email"));
                                memberinfo.put("birthday", result.getString("birthday"));
                                PreferenceManager.setMemberInfo(LoginActivity.this, memberinfo.toString());

                                // String.valueOf turns a missing extra into the text "null", which
                                // matches no case. Switching on a null String would throw instead.
                                String nextView = getIntent().getStringExtra("NextView");
                                // An unrecognised or missing NextView leaves the user on this
                                // screen, logged in.
                                switch (String.valueOf(nextView)) {
                                    case "Coupon":
                                        Intent intent = new Intent(LoginActivity.this, CouponListActivity.class);
                                        intent.putExtra("from", "Main");
                                        startActivity(intent);
                                        break;
                                    case "Member":
                                        Intent memberIntent = new Intent(LoginActivity.this, MemberInfoActivity.class);
                                        startActivity(memberIntent);
                                        break;
                                    case "Main":
                                        Intent mainIntent = new Intent(LoginActivity.this, MainActivity.class);
                                        startActivity(mainIntent);
                                        break;
                                    case "QRCode":
                                        Intent qrCodeIntent = new Intent(LoginActivity.this, QRCodeActivity.class);
                                        startActivity(qrCodeIntent);
                                        break;
                                    // Dine-in ordering needs the store, channel, party sizes and
                                    // ticket from the intent that opened this screen, so they are
                                    // passed on unchanged; the order type is fixed to dine-in.
                                    case "Order_dinein":
                                        Intent orderIntent = new Intent(LoginActivity.this, OrderMenuActivity.class);
                                        orderIntent.putExtra("storeno", getIntent().getStringExtra("storeno"));
                                        orderIntent.putExtra("channelno", getIntent().getStringExtra("channelno"));
                                        orderIntent.putExtra("childcount", getIntent().getStringExtra("childcount"));
                                        orderIntent.putExtra("adultcount", getIntent().getStringExtra("adultcount"));
                                        orderIntent.putExtra("type", OrderInfo.ORDER_TYPE_DINEIN);
                                        orderIntent.putExtra("ticket_no", getIntent().getStringExtra("ticket_no"));
                                        orderIntent.putExtra("ticket_code", getIntent().getStringExtra("ticket_code"));
                                        startActivity(orderIntent);
                                        break;
                                    case "Order_togo":
                                        Intent orderStoreIntent = new Intent(LoginActivity.this, OrderStoreActivity.class);
                                        startActivity(orderStoreIntent);
                                        break;
                                    case "OrderList":
                                        Intent orderListIntent = new Intent(LoginActivity.this, OrderListActivity.class);
                                        startActivity(orderListIntent);
                                        break;
                                    case "OrderInfo":
                                        // Relies on the member info stored just above, since it
                                        // compares each order's uid with it.
                                        checkOrderStatus();
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                MessageDialog.showMessage(LoginActivity.this, "會員登入",result_data.getString("message"));
                            }
                        } else {
                            MessageDialog.showMessage(LoginActivity.this, "會員登入",json.get("error").toString());
                        }
                    } catch (JSONException je) {
                        MessageDialog.showMessage(LoginActivity.this, "會員登入",je.toString());
                    }
                }

                @Override
                public void Fail(final String error) {
                    loadingDialog.dismiss();

                    // This dialog is posted to the UI thread, unlike the dialogs in Success, which
                    // are shown directly.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            NetworkDialog.show(LoginActivity.this, "連線異常", "您沒有連接網路或網路發生異常，請連上網路後重新再試！");
                        }
                    });
                }
            }).execute();
    }

    /**
     * Scans the stored order list, a JSON array string where an empty string means no orders. It
     * looks for the first order created today whose take_no and store_no equal the extras of the
     * intent that opened this screen. If that order's uid matches the logged-in member, its status
     * is fetched; otherwise a dialog explains the account mismatch and closes this screen. No
     * match, an empty list or a parse error leaves the user here.
     */
    private void checkOrderStatus() {
        boolean isOrderListEmpty = PreferenceManager.getOrderList(this).equals( "");
        try {
            if (!isOrderListEmpty) {
                JSONArray orderArray = new JSONArray(PreferenceManager.getOrderList(this));
                for (int i = 0; i < orderArray.length(); i++) {
                    JSONObject orderObj = orderArray.getJSONObject(i);

                    String createdTime = orderObj.getString("created_at");
                    // created_at must be in yyyy/MM/dd HH:mm form; anything else throws
                    // ParseException, which ends the scan. DateUtils.isToday then judges the
                    // parsed time in the device's time zone.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
                    JSONObject memberInfo = new JSONObject(PreferenceManager.getMemberInfo(this));

                    if (DateUtils.isToday(sdf.parse(createdTime).getTime())
                            && orderObj.getString("take_no").equals(getIntent().getStringExtra("take_no"))
                            && orderObj.getString("store_no").equals(getIntent().getStringExtra("store_no"))) {
                        if (orderObj.getString("uid").equals(memberInfo.getString("uid"))) {
                            getOrderStatus(orderObj);
                        } else {
                            CommonDialog dialog = new CommonDialog(LoginActivity.this, "貼心提醒", "您所登入帳號非此訂單下單帳號，無法查看訂單明細，如需查看請登出後，再登入正確下單帳號！");
                            dialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    finish();
                                }
                            });
                            dialog.show();
                        }
                        // Only the first matching order is handled; later entries are not
                        // examined.
                        break;
                    }
                }
            }
        } catch (JSONException | ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a querystatus array holding only this order's store_no and take_no, then looks for the
     * same pair in the returned result array. An order_status of 已取消 (cancelled) shows a notice
     * and closes this screen; any other outcome passes the stored order JSON to OrderInfoActivity.
     * A NONLOGIN status clears the token and profile and restarts at MainActivity.
     */
    private void getOrderStatus(final JSONObject orderObj) {
        final LoadingDialog loadingDialog = new LoadingDialog(LoginActivity.this);
        loadingDialog.show();

        JSONObject postData = new JSONObject();
        JSONArray postArray = new JSONArray();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("store_no", orderObj.getString("store_no"));
            jsonObject.put("take_no", orderObj.getString("take_no"));
            postArray.put(jsonObject);
            postData.put("querystatus", postArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new RestClient(LoginActivity.this, API.POST, APICode.GetOrderStatus, API.GetOrderStatus, postData.toString(),
            new RestClient.Result() {
                @Override
                public void Success(String data) {
                    loadingDialog.dismiss();

                    try {
                        JSONObject json = new JSONObject(data);
                        if (API.HTTP_Status_OK.equals(json.get("code").toString())) {
                            JSONObject result_data = json.getJSONObject("data");
                            String status = result_data.getString("status");
                            if (API.API_Status_SUCCESS.equals(status)) {
                                JSONArray result = result_data.getJSONArray("result");
                                // Stays false when the server omits this order, so a missing entry
                                // opens the details just like an active order.
                                boolean isCancel = false;
                                for (int i = 0; i < result.length(); i++) {
                                    JSONObject jsonObject = result.getJSONObject(i);
                                    if (jsonObject.getString("store_no").equals(orderObj.getString("store_no"))
                                            && jsonObject.getString("take_no").equals(orderObj.getString("take_no"))
                                            && jsonObject.getString("order_status").equals("已取消")) {
                                        isCancel = true;
                                        break;
                                    }
                                }
                                if (isCancel) {
                                    CommonDialog dialog = new CommonDialog(LoginActivity.this, "貼心提醒", "此訂單已取消，無法查看！");
                                    dialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            finish();
                                        }
                                    });
                                    dialog.show();
                                } else {
                                    Intent intent = new Intent(LoginActivity.this, OrderInfoActivity.class);
                                    intent.putExtra("order_info", orderObj.toString());
                                    startActivity(intent);
                                }
                            } else if (API.API_Status_NONLOGIN.equals(status)) {
                                CommonDialog dialog = new CommonDialog(LoginActivity.this, "系統通知", "非登入狀態或已於其他裝置登入");
                                dialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        PreferenceManager.setMemberToken(LoginActivity.this, "");
                                        PreferenceManager.setMemberInfo(LoginActivity.this, "");
                                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                        // NEW_TASK together with CLEAR_TASK removes every existing
                                        // activity in the task, this one included, so back cannot
                                        // return to screens from the lost session.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                    }
                                });
                                dialog.show();
                            } else {
                                MessageDialog.showMessage(LoginActivity.this, "系統通知", result_data.getString("message"));
                            }
                        } else {
                            MessageDialog.showMessage(LoginActivity.this, "系統通知", json.get("error").toString());
                        }
                    } catch (JSONException je) {
                        MessageDialog.showMessage(LoginActivity.this, "系統通知", je.toString());
                    }
                }

                @Override
                public void Fail(final String error) {
                    loadingDialog.dismiss();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            NetworkDialog.show(LoginActivity.this, "連線異常", "您沒有連接網路或網路發生異常，請連上網路後重新再試！");
                        }
                    });
                }
            }).execute();
    }

    /**
     * super.onBackPressed finishes this screen first. On first run the flag is then cleared and
     * MainActivity started, so back from the initial login leads into the app instead of closing
     * it.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if (PreferenceManager.getIsFirstExecute(this)) {
            PreferenceManager.setIsFirstExecute(this, false);
            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
            startActivity(intent);
        }
    }
}
