// Stand-in for Google Maps' CameraUpdate, which can't run here: the real library needs the Google
// Play services app and Google's map servers.
package com.google.android.gms.maps;

public final class CameraUpdate {
    CameraUpdate() {
    }
}
