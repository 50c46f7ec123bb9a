// Stand-in for the Facebook SDK's FacebookRequestError, which can't run here: the real SDK needs
// Facebook's services on the device. The stand-in's requests never fail, so none is ever made.
package com.facebook;

public final class FacebookRequestError {
    private FacebookRequestError() {
    }
}
