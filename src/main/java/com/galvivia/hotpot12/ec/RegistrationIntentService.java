package com.galvivia.hotpot12.ec;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started from the splash screen when Play services are present. Gets the push token, keeps it for
 * the next login and registers it with the server. A Service shows no dialogs, so failures are
 * only logged.
 */
public class RegistrationIntentService extends IntentService {
    private static final String TAG = "RegIntentService";
    /**
     * Push sender id of the app's messaging project.
     */
    private static final String SENDER_ID = "000000000000";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String token = InstanceID.getInstance(this).getToken(SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            PreferenceManager.setPushToken(this, token);
            sendRegistrationToServer(token);
        } catch (IOException e) {
            Log.d(TAG, e.toString());
        }
    }

    private void sendRegistrationToServer(String token) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("push_token", token);
            postData.put("uuid", PreferenceManager.getDeviceID(this));
            postData.put("platform", "android");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new RestClient(this, API.POST, APICode.RegisterPushToken, API.RegisterPushToken, postData.toString(), new RestClient.Result() {
            @Override
            public void Success(String data) {
                Log.d(TAG, data);
            }

            @Override
            public void Fail(String error) {
                Log.d(TAG, error);
            }
        }).execute();
    }
}
