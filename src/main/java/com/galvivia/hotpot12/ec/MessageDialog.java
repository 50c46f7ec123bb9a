/*
 * Shows a titled message in an AlertDialog built from the given Context. Any exception while
 * building or showing it is caught and written to the debug log instead of being thrown.
 */
package com.galvivia.hotpot12.ec;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Log;

/**
 * Information dialog with a single "確定" button that only closes it.
 */
public class MessageDialog {

    public static void showMessage(Context context, String title, String msg) {

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setMessage(msg);
            // The empty listener still makes the button appear, and tapping it closes the dialog.
            builder.setNegativeButton("確定",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            builder.show();
        }
        catch (Exception e) {
            // A failure here leaves only this log line, and the user sees nothing.
            Log.d("test", e.toString());
        }
    }
}
