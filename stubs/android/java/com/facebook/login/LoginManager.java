// Stand-in for the Facebook SDK's LoginManager, which can't run here: the real SDK needs the
// Facebook app or its login web page on the device. The start or a test sets the signed-in
// Facebook account with setAccount; a login then signs in that account, or is cancelled when none
// is set.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;
    private String accountId;
    private String accountEmail;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * Sets the Facebook account that the next logins sign in (email may be null). A null id
     * clears it, so logins are cancelled.
     */
    public void setAccount(String id, String email) {
        accountId = id;
        accountEmail = email;
    }

    /**
     * The last registered callback receives the login results.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * Delivers onSuccess, or onCancel with no account set, on the main thread, as the real SDK
     * does once its login screen closes.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> target = callback;
        final String id = accountId;
        final String email = accountEmail;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target == null) {
                    return;
                }
                if (id == null) {
                    target.onCancel();
                } else {
                    target.onSuccess(new LoginResult(new AccessToken(id, email)));
                }
            }
        });
    }
}
