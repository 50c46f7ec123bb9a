// Stand-in for Google Play services' ConnectionResult, which can't run here: the real library needs
// the Google Play services app on the device.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
