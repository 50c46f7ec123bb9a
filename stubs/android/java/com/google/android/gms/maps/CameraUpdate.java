// Stand-in for Google Maps' CameraUpdate, which can't run here: the real library needs the Google
// Play services app and Google's map servers. It holds the camera position it moves to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
