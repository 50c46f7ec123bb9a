/*
 * Builds a CommonDialog with the given title and message, attaches an action button and a close
 * button, and shows it at once.
 */
package com.galvivia.hotpot12.ec;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * Connection error dialog. "前往設定" opens the system settings and "取消" only closes it.
 */
public class NetworkDialog {

    public static void show(final Context context, String title, String message) {
        CommonDialog errorDialog = new CommonDialog(context, title, message);
        // context is final so this listener can still reach it when the button is tapped later,
        // and start the settings screen from it.
        errorDialog.setNegativeButton("前往設定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                //Open Setting
                context.startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        });

        errorDialog.setPositiveButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        errorDialog.show();
    }
}
