// Stand-in for Google Maps' MapView, which can't run here: the real library needs the Google Play
// services app and Google's map servers. It draws no map; its GoogleMap keeps markers and
// listeners. A test gets that GoogleMap the way the app does, through getMapAsync.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private GoogleMap map;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
        map = new GoogleMap();
    }

    /**
     * Posts onMapReady with this view's map to the main thread; call after onCreate.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        final GoogleMap readyMap = map;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(readyMap);
            }
        });
    }

    // No map is drawn, so the lifecycle calls below have nothing to start, stop or free.

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }
}
