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
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setTitle(title);
            dialog.setMessage(msg);
            dialog.setNegativeButton("確定",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            dialog.show();
        }
        catch (Exception e) {
            Log.d("test", e.toString());
        }
    }
}
