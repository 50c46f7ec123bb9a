package com.galvivia.hotpot12.ec;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Modal busy indicator. It only keeps the Context until show(), so it can be created in a field
 * initialiser before onCreate, and one instance can be shown and dismissed again and again.
 */
public class LoadingDialog {

    private Context context;
    private ProgressDialog dialog;

    public LoadingDialog(Context context) {
        this.context = context;
    }

    /**
     * Builds the dialog on first use. Calling it while the dialog is showing does nothing.
     */
    public void show() {
        if (dialog == null) {
            dialog = new ProgressDialog(context);
            dialog.setMessage("載入中...");
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * May be called from any thread and when nothing is showing. Off the main thread, the work is
     * posted to the main looper.
     */
    public void dismiss() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
            return;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
