// Stand-in for the Facebook SDK's FacebookException, which can't run here: the real SDK needs
// Facebook's services and app on the device.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
