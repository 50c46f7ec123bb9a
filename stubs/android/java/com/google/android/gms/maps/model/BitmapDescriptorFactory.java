// Stand-in for Google Maps' BitmapDescriptorFactory, which can't run here: the real library needs
// the Google Play services app and Google's map servers.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor();
    }
}
