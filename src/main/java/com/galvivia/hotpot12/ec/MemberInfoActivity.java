/*
 * Shows the member profile screen, with a custom title bar holding back, edit and logout buttons.
 * onCreate starts an asynchronous token check and then builds the title bar, and onResume fills
 * the profile fields from member info JSON stored through PreferenceManager. A success status from
 * the token check fills the fields again. A not-logged-in status shows a dialog whose confirm
 * button clears the stored token and info and starts MainActivity in a fresh task. Logout reads
 * its response the same way as the token check, but on success it clears the stored data and
 * restarts MainActivity.
 */
package com.galvivia.hotpot12.ec;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every title bar button uses this activity as its click listener, and onClick tells them apart by
 * view id.
 */
public class MemberInfoActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_info);

        // The request runs through a callback, so initTitleBar and onResume run before the token
        // result arrives.
        checkToken();
        initTitleBar();
    }

    @Override
    public void onBackPressed() {
        // Hardware back goes through the title bar back button, so both routes share the onClick
        // handling; this relies on initTitleBar having installed the custom view.
        Button button_back = getSupportActionBar().getCustomView().findViewById(R.id.btn_back);
        button_back.performClick();
    }

    private void initTitleBar() {
        ActionBar actionbar = getSupportActionBar();
        if(actionbar != null) {
            actionbar.setDisplayShowHomeEnabled(false);
            actionbar.setDisplayShowTitleEnabled(false);
            // The custom view is set and then enabled, which replaces the hidden home icon and
            // title with R.layout.titlebar.
            actionbar.setCustomView(R.layout.titlebar);
            actionbar.setDisplayShowCustomEnabled(true);
        }

        View v = getSupportActionBar().getCustomView();
        // The custom view sits inside a Toolbar, and zeroing that Toolbar's content insets lets
        // the bar reach both screen edges with no start gap.
        Toolbar parent = (Toolbar)v.getParent();
        parent.setContentInsetsAbsolute(0,0);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        //Back Button
        Button button_back = v.findViewById(R.id.btn_back);
        button_back.setOnClickListener(this);

        //Title Text
        TextView text_title = v.findViewById(R.id.text_toolbar_title);
        text_title.setText("會員專區");
        text_title.setBackground(null);

        //info Button
        Button button_edit = v.findViewById(R.id.btn_info);
        button_edit.setOnClickListener(this);
        // The edit button is placed to the left of the btn_reload view, which serves as the logout
        // button further down.
        params.addRule(RelativeLayout.LEFT_OF, R.id.btn_reload);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        // A 30dp width becomes pixels for the current density, truncated by the cast; at density
        // 2.0 it is 60 px, and the 10dp margin below is 20 px.
        params.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
        params.rightMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        button_edit.setLayoutParams(params);
        button_edit.setBackground(null);
        button_edit.setText("修改");
        button_edit.setTextColor(Color.WHITE);

        //Logout Button
        Button button_logout = v.findViewById(R.id.btn_reload);
        button_logout.setOnClickListener(this);
        // A new params object is needed here, because the one above now belongs to button_edit and
        // reusing it would change that button's rules as well.
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Logout is pinned to the parent's end with a 20dp margin, and the edit button lines up
        // relative to it.
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
        params.rightMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        button_logout.setLayoutParams(params);
        button_logout.setBackground(null);
        button_logout.setText("登出");
        button_logout.setTextColor(Color.WHITE);
    }

    private void initMemberInfo() {

        try {
            // When logout or a not-logged-in result has stored an empty string, parsing fails with
            // a JSONException and every field keeps its layout value.
            JSONObject jsonObject = new JSONObject(PreferenceManager.getMemberInfo(this));

            //name
            TextView text_member_name = findViewById(R.id.text_member_name);
            // getString throws when a key is absent, which skips all the later fields, so one
            // missing key leaves the rest of the screen unfilled.
            text_member_name.setText(jsonObject.getString("name"));

            //account
            TextView text_account = findViewById(R.id.text_account_content);
            text_account.setText(jsonObject.getString("email"));

            //mobile
            TextView text_mobile = findViewById(R.id.text_mobile_content);
            text_mobile.setText(jsonObject.getString("cellphone"));

            //birthday
            TextView text_birthday = findViewById(R.id.text_birthday_content);
            text_birthday.setText(jsonObject.getString("birthday"));

            //gender
            TextView text_gender = findViewById(R.id.text_gender_content);
            ImageView image_gender = findViewById(R.id.ic_gender);
            // An empty gender hides the icon, "0" shows the female text and icon, and "1" the male
            // ones; any other value leaves the icon visible with whatever text and background it
            // already had.
            if(jsonObject.getString("gender").equals(""))
                image_gender.setVisibility(View.GONE);
            else {
                image_gender.setVisibility(View.VISIBLE);
                if(jsonObject.getString("gender").equals("0")) {
                    text_gender.setText("女");
                    image_gender.setBackgroundResource(R.drawable.icon_girl);
                }
                else if (jsonObject.getString("gender").equals("1")) {
                    text_gender.setText("男");
                    image_gender.setBackgroundResource(R.drawable.icon_boy);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void logout() {
        // The loading dialog stays up until either callback runs, and each callback dismisses it
        // first.
        final LoadingDialog loading = new LoadingDialog(this);
        loading.show();

        RestClient restClient = new RestClient(this, API.GET, APICode.Logout, API.Logout, "", new RestClient.Result() {
            @Override
            public void Success(String data) {
                loading.dismiss();

                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // The code is compared through toString, so the check passes whether the
                    // server sends it as a number or a string.
                    if(API.HTTP_Status_OK.equals(jsonObject.get("code").toString())) {
                        // A server-level OK still carries its own status inside "data", and that
                        // status picks one of three branches.
                        JSONObject data_object = jsonObject.getJSONObject("data");
                        String status = data_object.getString("status");
                        if(API.API_Status_SUCCESS.equals(status)) {
                            // Clearing the token and info first means later screens and onResume
                            // find no stored login.
                            PreferenceManager.setMemberToken(MemberInfoActivity.this, "");
                            PreferenceManager.setMemberInfo(MemberInfoActivity.this, "");

                            Intent intent = new Intent(MemberInfoActivity.this, MainActivity.class);
                            // NEW_TASK together with CLEAR_TASK empties the back stack, so back
                            // from MainActivity cannot return to this member screen.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else if(API.API_Status_NONLOGIN.equals(status)) {
                            // A not-logged-in status waits for the user to confirm before clearing
                            // the stored data and leaving, so the message is seen first.
                            CommonDialog dialog = new CommonDialog(MemberInfoActivity.this, "系統通知", "非登入狀態或已於其他裝置登入");
                            dialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    PreferenceManager.setMemberToken(MemberInfoActivity.this, "");
                                    PreferenceManager.setMemberInfo(MemberInfoActivity.this, "");

                                    Intent intent = new Intent(MemberInfoActivity.this, MainActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                }
                            });
                            dialog.show();
                        } else {
                            // Any other status shows the server's own message and leaves the
                            // stored login untouched.
                            MessageDialog.showMessage(MemberInfoActivity.this, "系統通知", data_object.getString("message"));
                        }

                    } else
                        MessageDialog.showMessage(MemberInfoActivity.this, "系統通知", jsonObject.get("error").toString());

                } catch (JSONException e) {
                    // Malformed JSON or a missing "code", "data" or "status" key ends up here, and
                    // the exception text is shown as the message.
                    MessageDialog.showMessage(MemberInfoActivity.this, "系統通知", e.toString());
                }
            }

            @Override
            public void Fail(String error) {
                loading.dismiss();

                // The network error dialog is posted to the UI thread with runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NetworkDialog.show(MemberInfoActivity.this, "連線異常", "您沒有連接網路或網路發生異常，請連上網路後重新再試！");
                    }
                });
            }
        });
        // execute only starts the request, so logout returns before any result is known.
        restClient.execute();
    }

    @Override
    public void onClick(View v) {
        Intent intent;

        // The ids match the three title bar buttons wired in initTitleBar, and any other id does
        // nothing.
        switch (v.getId()) {
            case R.id.btn_back:
                // This returns to MainActivity without the task-clearing flags used on logout,
                // and ends this screen.
                intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.btn_reload:
                // The button with the btn_reload id acts as logout.
                logout();
                break;
            case R.id.btn_info:
                // This screen is not finished, so returning from the edit screen triggers
                // onResume, which reloads the fields from stored info that the edit screen may
                // have changed.
                intent = new Intent(this, ModifyMemberInfoActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onResume() {
        // The fields fill from stored JSON before super.onResume on every resume, including the
        // first, before the token check has answered.
        initMemberInfo();
        super.onResume();
    }

    private void checkToken() {
        final LoadingDialog loading = new LoadingDialog(this);
        loading.show();

        // The response is handled the same way as in logout, except that a success status only
        // refreshes the fields and clears nothing.
        RestClient restClient = new RestClient(this, API.GET, APICode.CheckMemberToken, API.CheckMemberToken, "", new RestClient.Result() {
            @Override
            public void Success(String data) {
                loading.dismiss();

                try {
                    JSONObject jsonObject = new JSONObject(data);
                    if(API.HTTP_Status_OK.equals(jsonObject.get("code").toString())) {
                        JSONObject data_object = jsonObject.getJSONObject("data");
                        String status = data_object.getString("status");
                        if(API.API_Status_SUCCESS.equals(status)) {
                            // The stored info is parsed again after the token is confirmed, which
                            // repeats the fill done in onResume.
                            initMemberInfo();
                        } else if(API.API_Status_NONLOGIN.equals(status)) {
                            CommonDialog dialog = new CommonDialog(MemberInfoActivity.this, "系統通知", "非登入狀態或已於其他裝置登入");
                            dialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // These lines repeat logout's clearing, so a rejected token
                                    // leaves nothing stored that would make the app look logged
                                    // in.
                                    PreferenceManager.setMemberToken(MemberInfoActivity.this, "");
                                    PreferenceManager.setMemberInfo(MemberInfoActivity.this, "");

                                    Intent intent = new Intent(MemberInfoActivity.this, MainActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                }
                            });
                            dialog.show();
                        } else {
                            // Other statuses show the server message, and the screen stays open
                            // with whatever fields onResume filled.
                            MessageDialog.showMessage(MemberInfoActivity.this, "系統通知", data_object.getString("message"));
                        }

                    } else
                        MessageDialog.showMessage(MemberInfoActivity.this, "系統通知", jsonObject.get("error").toString());

                } catch (JSONException e) {
                    MessageDialog.showMessage(MemberInfoActivity.this, "系統通知", e.toString());
                }
            }

            @Override
            public void Fail(String error) {
                loading.dismiss();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The token check and logout show the same connection error dialog, so a
                        // failed check leaves the screen open with the fields from stored info.
                        NetworkDialog.show(MemberInfoActivity.this, "連線異常", "您沒有連接網路或網路發生異常，請連上網路後重新再試！");
                    }
                });
            }
        });
        restClient.execute();
    }
}
