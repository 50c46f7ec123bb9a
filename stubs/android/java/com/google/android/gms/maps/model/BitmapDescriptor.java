// Stand-in for Google Maps' BitmapDescriptor, which can't run here: the real library needs the
// Google Play services app and Google's map servers. It keeps the resource id of its image.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * The drawable this icon was made from (test hook).
     */
    public int getResourceId() {
        return resourceId;
    }
}
