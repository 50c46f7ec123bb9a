/*
 * Thin wrapper around an AlertDialog.Builder: set the buttons first, then call show, which builds
 * the dialog. Each show creates a new dialog that cannot be dismissed by a touch outside it.
 */
package com.galvivia.hotpot12.ec;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

public class CommonDialog {
    private AlertDialog.Builder builder;
    private AlertDialog dialog;

    public CommonDialog(Context context, String title, String message) {
        builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
    }

    public void setNegativeButton(String label, DialogInterface.OnClickListener onNegativeListener) {
        builder.setNegativeButton(label, onNegativeListener);
    }

    public void setPositiveButton(String label, DialogInterface.OnClickListener onPositiveListener) {
        builder.setPositiveButton(label, onPositiveListener);
    }

    public void setNeutralButton(String label, DialogInterface.OnClickListener onNeutralListener) {
        builder.setNeutralButton(label, onNeutralListener);
    }

    /**
     * Buttons set after this call do not reach the dialog already shown; they take effect only on
     * the next show.
     */
    public void show() {
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
