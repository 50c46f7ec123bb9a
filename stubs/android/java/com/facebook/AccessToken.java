// Stand-in for the Facebook SDK's AccessToken, which can't run here: the real SDK needs Facebook's
// services on the device. It carries the signed-in account set on LoginManager.setAccount.
package com.facebook;

public final class AccessToken {
    private final String userId;
    // Read by GraphRequest's me request.
    final String email;

    public AccessToken(String userId, String email) {
        this.userId = userId;
        this.email = email;
    }

    public String getUserId() {
        return userId;
    }
}
