// Stand-in for Google Maps' CameraUpdateFactory, which can't run here: the real library needs the
// Google Play services app and Google's map servers.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate();
    }
}
