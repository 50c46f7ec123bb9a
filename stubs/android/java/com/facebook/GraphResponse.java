// Stand-in for the Facebook SDK's GraphResponse, which can't run here: the real SDK needs Facebook's
// services on the device.
package com.facebook;

public class GraphResponse {
    private final FacebookRequestError error;

    GraphResponse(FacebookRequestError error) {
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
