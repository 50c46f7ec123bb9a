/*
 * Runs the launch screen. After a two-second pause on a background thread, it asks the server
 * whether an update is needed, then either shows an update prompt or moves on. Moving on means
 * fetching and saving a visitor token when none is stored, then calling startNextActivity. That
 * method starts push registration when Play services are usable and opens the login or main screen
 * in a fresh task. Both requests read the same reply shape of code, data.status and data.result.
 * An error reply shows a message and stops, while a connection failure offers settings or a skip
 * that still navigates.
 */
package com.galvivia.hotpot12.ec;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    /**
     * Request code handed to the Play services resolution dialog so a result for that dialog can
     * be told apart from others.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // The splash layout is shown without an action bar; the null check covers themes that
        // supply none.
        if(getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // The wait runs off the main thread so the layout can draw meanwhile; the version request
        // is started from this thread once the wait ends.
        Thread timerThread = new Thread(){
            public void run(){
                try{
                    sleep(2000);
                    // checkVersion carries on to the token or navigation when no update is needed.
                    checkVersion();
                }catch(InterruptedException e){
                    // do nothing
                }
            }
        };
        timerThread.start();
    }

    // 存取訪客Token
    public void getVisitorToken()
    {
        // Requests a visitor token. Only a successful code and status lead to saving the token and
        // navigating; an error reply or an unparsable body shows a message, and startNextActivity
        // is not called.
        new RestClient(this, API.GET, APICode.GetVisitorToken, API.GetVisitorToken,
                "", new RestClient.Result(){

            @Override
            public void Success(String data) {
                try {
                    JSONObject json = new JSONObject(data);

                    if(API.HTTP_Status_OK.equals(json.get("code").toString())) {
                        JSONObject result_data = json.getJSONObject("data");
                        String status = result_data.getString("status");

                        if(API.API_Status_SUCCESS.equals(status)) {
                            // Unlike the version reply, result here arrives as a string holding
                            // JSON, so it is read as text and parsed a second time.
                            JSONObject token = new JSONObject(result_data.getString("result"));

                            // The token is saved before navigating because checkVersion decides on
                            // later launches whether to request it by whether the stored value is
                            // empty.
                            PreferenceManager.setVisitorToken(SplashActivity.this, token.getString("token"));
                            startNextActivity();
                        }
                        else {
                            MessageDialog.showMessage(SplashActivity.this, "\u7cfb\u7d71\u901a\u77e5", result_data.getString("message"));
                        }

                    }
                    else {
                        MessageDialog.showMessage(SplashActivity.this, "\u7cfb\u7d71\u901a\u77e5", json.get("error").toString());
                    }
                } catch (JSONException e) {
                    MessageDialog.showMessage(SplashActivity.this, "\u7cfb\u7d71\u901a\u77e5", e.toString());
                }
            }

            @Override
            public void Fail(String error) {
                // The dialog is built inside runOnUiThread so it is created on the main thread
                // whichever thread delivers the failure.
                runOnUiThread(new Runnable(){
                    public void run(){
                        CommonDialog errorDialog = new CommonDialog(SplashActivity.this, "\u9023\u7dda\u7570\u5e38", "\u60a8\u6c92\u6709\u9023\u63a5\u7db2\u8def\u6216\u7db2\u8def\u767c\u751f\u7570\u5e38\uff0c\u8acb\u9023\u4e0a\u7db2\u8def\u5f8c\u91cd\u65b0\u518d\u8a66\uff01");
                        errorDialog.setNegativeButton("\u524d\u5f80\u8a2d\u5b9a", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //Open Setting
                                startActivity(new Intent(Settings.ACTION_SETTINGS));
                            }
                        });

                        // Skipping navigates with no visitor token saved, so the stored value
                        // stays empty and the token is requested again on the next launch.
                        errorDialog.setPositiveButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                startNextActivity();
                            }
                        });

                        errorDialog.show();
                    }
                });
            }
        }).execute();
    }

    /**
     * 版本更新機制
     */
    public void checkVersion()
    {
        // An empty "url" means no update is needed, and the flow continues on the usual
        // token-or-navigate path. Otherwise the update dialog is shown, and it
        // is forced only when is_Update is exactly "Y".
        new RestClient(this, API.GET, APICode.CheckVersion, API.CheckVersion + "1.2", "", new RestClient.Result(){

            @Override
            public void Success(String data) {
                try {
                    JSONObject json = new JSONObject(data);

                    if(API.HTTP_Status_OK.equals(json.get("code").toString())) {
                        JSONObject result_data = json.getJSONObject("data");
                        String status = result_data.getString("status");

                        if(API.API_Status_SUCCESS.equals(status)) {
                            // In this reply result is a nested object, read directly rather than
                            // parsed from a string.
                            JSONObject result = result_data.getJSONObject("result");

                            // A missing url, notification or is_Update key makes getString throw
                            // JSONException, which the catch below turns into a message instead of
                            // navigating.
                            String url = result.getString("url");

                            if(url.equals("")) {
                                // A stored token skips the token request. An empty one calls
                                // getVisitorToken, which navigates by itself once the token is
                                // saved.
                                if (PreferenceManager.getVisitorToken(SplashActivity.this).equals("")) {
                                    getVisitorToken();
                                } else {
                                    startNextActivity();
                                }
                            }
                            else {
                                showUpdateDialog(result.getString("notification"), url, result.getString("is_Update").equals("Y"));
                            }
                        }
                        else {
                            MessageDialog.showMessage(SplashActivity.this, "\u7cfb\u7d71\u901a\u77e5", result_data.getString("message"));
                        }

                    }
                    else {
                        MessageDialog.showMessage(SplashActivity.this, "\u7cfb\u7d71\u901a\u77e5", json.get("error").toString());
                    }
                } catch (JSONException e) {
                    MessageDialog.showMessage(SplashActivity.this, "\u7cfb\u7d71\u901a\u77e5", e.toString());
                }
            }

            @Override
            public void Fail(String error) {
                runOnUiThread(new Runnable(){
                    public void run(){
                        CommonDialog errorDialog = new CommonDialog(SplashActivity.this, "\u9023\u7dda\u7570\u5e38", "\u60a8\u6c92\u6709\u9023\u63a5\u7db2\u8def\u6216\u7db2\u8def\u767c\u751f\u7570\u5e38\uff0c\u8acb\u9023\u4e0a\u7db2\u8def\u5f8c\u91cd\u65b0\u518d\u8a66\uff01");
                        errorDialog.setNegativeButton("\u524d\u5f80\u8a2d\u5b9a", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //Open Setting
                                startActivity(new Intent(Settings.ACTION_SETTINGS));
                            }
                        });

                        // Cancel still navigates, so an unreachable server never blocks the app
                        // here; this path calls startNextActivity directly and skips the token
                        // step even when no token is stored.
                        errorDialog.setPositiveButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                startNextActivity();
                            }
                        });

                        errorDialog.show();
                    }
                });
            }
        }).execute();
    }

    /**
     * The positive button only opens url with ACTION_VIEW and does not navigate onward, so the
     * splash screen stays beneath the opened page. The skip button is added only when force is
     * false, and it is the only button in this dialog that calls startNextActivity.
     */
    private void showUpdateDialog(String message, final String url, boolean force)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("\u7248\u672c\u66f4\u65b0\u901a\u77e5");
        builder.setMessage(message);
        builder.setPositiveButton("\u597d", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });

        if(!force) {
            builder.setNegativeButton("\u4e0d\u7528\u4e86", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    startNextActivity();
                }
            });
        }

        builder.show();
    }

    /**
     * Called by each path that moves past the splash screen: a successful token save, the skip
     * buttons of the connection and update dialogs, and the version check when a token is already
     * stored.
     */
    public void startNextActivity()
    {
        /**
         * Check Play Serivce
         */

        if(checkPlayServices()) {
            // The registration service starts only when checkPlayServices returns true; the
            // navigation below happens either way.
            Intent it = new Intent(this, RegistrationIntentService.class);
            startService(it);
        }

        Intent it;

        // A true first-execute flag opens LoginActivity with NextView set to Main; otherwise
        // MainActivity opens directly.
        if(PreferenceManager.getIsFirstExecute(this)) {
            it = new Intent(this, LoginActivity.class);
            it.putExtra("NextView", "Main");
        }
        else {
            it = new Intent(this, MainActivity.class);
        }

        // NEW_TASK together with CLEAR_TASK clears the existing task before the new screen starts,
        // so pressing back cannot return to the splash screen.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(it);
    }

    /**
     * 檢查Play service
     */
    private boolean checkPlayServices() {
        // Stays false unless isGooglePlayServicesAvailable reports SUCCESS. A user-resolvable
        // error shows Google's resolution dialog but still returns false, and any exception is
        // printed and also yields false.
        boolean available = false;

        try {
            GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
            if (resultCode != ConnectionResult.SUCCESS) {
                if (apiAvailability.isUserResolvableError(resultCode)) {
                    apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                            .show();
                }
            }
            else
                available = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return available;
    }
}
