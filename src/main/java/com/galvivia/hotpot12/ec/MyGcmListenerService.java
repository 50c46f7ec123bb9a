package com.galvivia.hotpot12.ec;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

import java.util.List;

/**
 * Shows a push message as a dialog when the app process is in the foreground, and as a status-bar
 * notification otherwise.
 */
public class MyGcmListenerService extends GcmListenerService {
    private static int notifyID = 0;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();

        if (procInfos != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
                // The message is shown in a dialog only when this package's process is
                // foreground-important, and as a notification when it is not. Other processes
                // are passed over.
                if (processInfo.processName.equals(getApplicationContext().getPackageName()) &&
                        processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)  {
                    Intent i = new Intent(this, GCMDialogActivity.class);
                    i.putExtra("content", data.getString("content"));
                    i.putExtra("functionId", data.getString("functionId"));
                    // NEW_TASK is required to start an activity from a Service. NO_HISTORY keeps
                    // the dialog activity out of the back stack.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                    // A failed launch is logged so the service keeps running.
                    try {
                        startActivity(i);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                } else if (processInfo.processName.equals(getApplicationContext().getPackageName())) {
                    // app running at background & show push notification in panel.
                    sendNotification(data.getString("content"), data.getString("functionId"));
                }
            }
        }
    }

    private void sendNotification(String content, String functionID) {
        // Each call hands out the next stored notify id, so every push gets a notification of its
        // own.
        int id = PreferenceManager.getNotifyID(this);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(content)
                .setAutoCancel(true)
                .setSound(defaultSoundUri);

        PendingIntent pendingIntent = null;
        // "000001" opens the coupon list and "000002" opens store ordering; with an empty member
        // token both open MainActivity instead. Other ids, or none, get no content intent, so
        // tapping opens nothing.
        if ("000001".equals(functionID)) {
            Intent intent;
            if (PreferenceManager.getMemberToken(this).equals("")) {
                intent = new Intent(this, MainActivity.class);
            } else {
                intent = new Intent(this, CouponListActivity.class);
                intent.putExtra("from", "Main");
            }
            pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_ONE_SHOT);
            notificationBuilder.setContentIntent(pendingIntent);
        } else if ("000002".equals(functionID)) {
            Intent intent;
            if (PreferenceManager.getMemberToken(this).equals("")) {
                intent = new Intent(this, MainActivity.class);
            } else {
                intent = new Intent(this, OrderStoreActivity.class);
            }
            pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_ONE_SHOT);
            notificationBuilder.setContentIntent(pendingIntent);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notificationBuilder.build());
    }
}
