// Stand-in for Google Maps' CameraPosition, which can't run here: the real library needs the Google
// Play services app and Google's map servers. GoogleMap.getCameraPosition returns it to tests.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
