// Stand-in for GCM's GcmListenerService, which can't run here: the real library needs the Google
// Play services app and Google's push servers. Starting this service with an Intent is how a
// message arrives: its extras are the message data, its "from" extra the sender.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public abstract void onMessageReceived(String from, Bundle data);

    /**
     * Hands the Intent's extras to onMessageReceived, then stops.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle data = intent.getExtras();
        if (data == null) {
            data = new Bundle();
        }
        onMessageReceived(intent.getStringExtra("from"), data);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
