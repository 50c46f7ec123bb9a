// Stand-in for the Facebook SDK's LoginResult, which can't run here: the real SDK needs Facebook's
// services and app on the device.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
