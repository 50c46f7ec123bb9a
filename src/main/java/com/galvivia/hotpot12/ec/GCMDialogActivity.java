/*
 * Shows the text of a push notification, passed in the content extra, as a dialog over an activity
 * that has no layout of its own. The activity is finished however the dialog is closed: cancel,
 * the back key and the confirm button all call finish. Confirm may also open another screen,
 * chosen by the functionId extra. Touches outside the dialog close neither the dialog nor the
 * activity.
 */
package com.galvivia.hotpot12.ec;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

public class GCMDialogActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //點背景不會消失
        setFinishOnTouchOutside(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("推播通知");
        builder.setMessage(getIntent().getStringExtra("content"));
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // finish only marks the activity to close once this handler returns, so the
                // startActivity calls below still run with this activity as the context.
                finish();

                // "000001" opens the coupon list and "000002" opens order store. Any other id, or
                // none, only closes the dialog.
                switch (String.valueOf(getIntent().getStringExtra("functionId"))) {
                    case "000001":
                        Intent couponIntent;

                        // An empty stored member token sends the user to MainActivity. Otherwise
                        // the coupon list is opened with from set to Main.
                        if (PreferenceManager.getMemberToken(GCMDialogActivity.this).equals(""))
                            couponIntent = new Intent(GCMDialogActivity.this, MainActivity.class);
                        else {
                            couponIntent = new Intent(GCMDialogActivity.this, CouponListActivity.class);

                            couponIntent.putExtra("from", "Main");
                        }

                        startActivity(couponIntent);

                        break;

                    case "000002":
                        Intent orderIntent;

                        // Same token check as for coupons, with OrderStoreActivity as the
                        // destination.
                        if (PreferenceManager.getMemberToken(GCMDialogActivity.this).equals(""))
                            orderIntent = new Intent(GCMDialogActivity.this, MainActivity.class);
                        else {
                            orderIntent = new Intent(GCMDialogActivity.this, OrderStoreActivity.class);
                        }

                        startActivity(orderIntent);

                        break;
                }
            }
        });
        AlertDialog dialog = builder.create();

        // 點背景不會消失
        dialog.setCanceledOnTouchOutside(false);
        // Back cancels the dialog, and this screen ends with it.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finish();
            }
        });

        // Any exception from show is printed, not thrown.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
