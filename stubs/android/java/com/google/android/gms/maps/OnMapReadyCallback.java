// Stand-in for Google Maps' OnMapReadyCallback, which can't run here: the real library needs the
// Google Play services app and Google's map servers.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
