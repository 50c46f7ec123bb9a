// Stand-in for Google Maps' LatLng, which can't run here: the real library needs the Google Play
// services app and Google's map servers.
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
