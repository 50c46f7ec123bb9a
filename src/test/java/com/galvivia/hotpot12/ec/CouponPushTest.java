/*
 * Checks the coupon screens and push-message handling against the test server. Each test drives
 * screens by clicks and follows them with the inherited next and waitUntil helpers. Pushes are
 * simulated by starting MyGcmListenerService directly with content and functionId extras.
 * appProcessIs then decides whether the app counts as in front, which leads to GCMDialogActivity,
 * or in the background, which leads to notifications. As asserted here, functionId 000001 leads to
 * the coupon list and 000002 to take-out ordering. A null functionId only shows the text, and a
 * logged-out member is sent to MainActivity instead.
 */
package com.galvivia.hotpot12.ec;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * server, logIn, logInElsewhere, next, nextController, waitUntil, text and dialogMessage are
 * inherited, not declared in this class.
 */
public class CouponPushTest extends ServerTest {

    /**
     * Shared by the tests for preferences, started intents and services, and the notification and
     * activity managers.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void myCouponsAfterLoginShowUsableAndUsedOnesAndOneOpensWithItsQrCode() throws Exception {
        // While logged out, the coupon button goes to LoginHintActivity, and only after logging in
        // does CouponListActivity open.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_coupon).performClick();
        LoginHintActivity hint = next(LoginHintActivity.class);
        hint.findViewById(R.id.btn_login).performClick();
        logIn(next(LoginActivity.class));

        CouponListActivity list = next(CouponListActivity.class);
        final GridLayout grid = (GridLayout) list.findViewById(R.id.grid_coupon);
        // The grid fills after the server replies, so it is awaited. Three cells are expected: two
        // usable coupons first, then the used one, which shows layout_used.
        waitUntil(() -> grid.getChildCount() == 3);
        assertEquals("飲品兌換券", text(grid.getChildAt(0), R.id.text_coupon_title));
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.layout_used).getVisibility());
        assertEquals("新會員禮", text(grid.getChildAt(2), R.id.text_coupon_title));
        assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.id.layout_used).getVisibility());

        grid.getChildAt(0).findViewById(R.id.image_coupon).performClick();
        CouponInfoActivity info = next(CouponInfoActivity.class);
        assertEquals("飲品兌換券", ((TextView) info.findViewById(R.id.text_coupon_title)).getText().toString());
        assertEquals("2024/01/01-2099/12/31", ((TextView) info.findViewById(R.id.text_redeem_date_value)).getText().toString());
        assertEquals("可兌換鮮奶茶一杯", ((TextView) info.findViewById(R.id.text_offer_value)).getText().toString());
        assertEquals("限點餐時使用，每筆訂單限用一張", ((TextView) info.findViewById(R.id.text_notice_value)).getText().toString());

        // The action bar's reload button on the coupon detail opens the QR dialog, which becomes
        // the latest dialog.
        info.getSupportActionBar().getCustomView().findViewById(R.id.btn_reload).performClick();
        Dialog qr = ShadowDialog.getLatestDialog();
        assertEquals("C000123", ((TextView) qr.findViewById(R.id.text_qrcode)).getText().toString());
        // The drawn QR bitmap is decoded with ZXing, which proves the image itself encodes C000123
        // and not just the label beside it.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.image_qrcode)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        assertEquals("C000123", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText());
    }

    @Test
    public void couponChosenForAnOrderIsListedSentWithItAndThenUsed() throws Exception {
        logIn();
        // Take-out ordering loads the stores, then opens the menu of the chosen one.
        Robolectric.buildActivity(OrderStoreActivity.class).setup();
        waitUntil(() -> DataHolder.getInstance().getStoreInfoList() != null);
        // Clearing the order first means the wait below can only end on the order the menu screen
        // creates.
        DataHolder.getInstance().setOrderInfo(null);
        OrderMenuActivity menu = Robolectric.buildActivity(OrderMenuActivity.class,
                new Intent().putExtra("storeno", "112001").putExtra("type", "togo")).setup().get();
        waitUntil(() -> DataHolder.getInstance().getOrderInfo() != null);
        // One item L001 is added to the order directly, and the action-bar button then moves on to
        // confirmation.
        DataHolder.getInstance().getOrderInfo().addAlacarteOrder("L001", 1);
        menu.getSupportActionBar().getCustomView().findViewById(R.id.btn_reload).performClick();

        // A controller is kept so the confirmation screen can later be paused and resumed as if
        // returning to it.
        ActivityController<OrderConfirmActivity> confirm = nextController(OrderConfirmActivity.class);
        confirm.get().findViewById(R.id.btn_coupon).performClick();
        CouponListActivity coupons = next(CouponListActivity.class);
        // The list knows it was opened for an order through the from extra, and in that mode only
        // usable coupons appear.
        assertEquals("Order", coupons.getIntent().getStringExtra("from"));
        final GridLayout grid = (GridLayout) coupons.findViewById(R.id.grid_coupon);
        // Only the two usable coupons can be chosen.
        waitUntil(() -> grid.getChildCount() == 2);
        ((CheckBox) grid.getChildAt(0).findViewById(R.id.checkBox)).setChecked(true);
        coupons.findViewById(R.id.btn_ok).performClick();
        assertTrue(coupons.isFinishing());

        // After the list finishes, pausing and resuming lets the confirmation screen refresh and
        // show the one chosen coupon.
        confirm.pause().resume();
        assertEquals(View.VISIBLE, confirm.get().findViewById(R.id.layout_used_coupon).getVisibility());
        GridLayout used = (GridLayout) confirm.get().findViewById(R.id.grid_coupon);
        assertEquals(1, used.getChildCount());
        assertEquals("飲品兌換券", text(used.getChildAt(0), R.id.text_name));
        // Leaving the list with its close button keeps the coupon chosen before.
        confirm.get().findViewById(R.id.btn_coupon).performClick();
        CouponListActivity reopened = next(CouponListActivity.class);
        waitUntil(() -> ((GridLayout) reopened.findViewById(R.id.grid_coupon)).getChildCount() == 2);
        // Leaving by back instead of OK must not change the earlier choice, so the used grid still
        // holds one coupon.
        reopened.onBackPressed();
        confirm.pause().resume();
        assertEquals(1, used.getChildCount());

        confirm.get().findViewById(R.id.btn_send).performClick();
        // The order's detail, read back from the saved order, lists the coupon too.
        OrderInfoActivity info = next(OrderInfoActivity.class);
        assertEquals("飲品兌換券", text(((GridLayout) info.findViewById(R.id.grid_coupon)).getChildAt(0), R.id.text_name));
        // A fresh list opened for an order now shows one usable coupon, 雪花牛兌換券. So the coupon sent
        // with the order no longer counts as usable.
        CouponListActivity again = Robolectric.buildActivity(CouponListActivity.class,
                new Intent().putExtra("from", "Order")).setup().get();
        final GridLayout left = (GridLayout) again.findViewById(R.id.grid_coupon);
        waitUntil(() -> left.getChildCount() == 1);
        assertEquals("雪花牛兌換券", text(left.getChildAt(0), R.id.text_coupon_title));
    }

    @Test
    public void couponListOfAMemberLoggedInElsewhereLogsOut() throws Exception {
        logIn();
        // The session is invalidated from elsewhere before the coupon list asks the server, which
        // is expected to log the member out.
        logInElsewhere();
        Robolectric.buildActivity(CouponListActivity.class, new Intent().putExtra("from", "Main")).setup();
        confirmLoggedOutElsewhere();
    }

    @Test
    public void startRegistersThePushTokenAndTheNextLoginSendsItAgain() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        LoginActivity login = next(LoginActivity.class);
        // The splash screen starts RegistrationIntentService, but Robolectric does not run started
        // services, so the test builds and runs it with the recorded intent.
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());

        Robolectric.buildService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
        // Registration ends in an asynchronous POST, so the test waits until the token is both
        // saved locally and known to the server.
        waitUntil(() -> !PreferenceManager.getPushToken(app).isEmpty()
                && server.hasPushToken(PreferenceManager.getPushToken(app)));
        logIn(login);
        next(MainActivity.class);
        // Logging in afterwards is expected to send the saved token again and tie it to the
        // member's account.
        assertEquals(PreferenceManager.getPushToken(app), server.pushTokenOf("test@example.com"));
    }

    @Test
    public void pushWhileTheAppIsInFrontShowsADialogWhoseButtonOpensTheCoupons() throws Exception {
        logIn();
        // A foreground process makes the listener open GCMDialogActivity. The final assert shows
        // that no notification is posted in that case.
        appProcessIs(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        push("本週優惠券已發送", "000001");
        GCMDialogActivity gcm = next(GCMDialogActivity.class);
        assertEquals("本週優惠券已發送", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        CouponListActivity list = next(CouponListActivity.class);
        assertEquals("Main", list.getIntent().getStringExtra("from"));
        assertTrue(gcm.isFinishing());
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void pushesInTheBackgroundBecomeSeparateNotificationsThatEachOpenTakeOutOrderingOrTheCoupons() throws Exception {
        logIn();
        // A cached process counts as background, so pushes become notifications and no activity is
        // started directly.
        appProcessIs(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        push("外帶新品上市", "000002");
        push("外帶滿額折扣", "000002");
        push("本週優惠券已發送", "000001");
        push("生日優惠券已發送", "000001");
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        List<Notification> notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Each gets its own id, so a later one does not replace an earlier one.
        Set<String> texts = new HashSet<>();
        for (Notification notification : notifications)
            texts.add(shadowOf(notification).getContentText().toString());
        // The texts are compared as a set, since only their presence is asserted and not the order
        // of the notifications.
        assertEquals(new HashSet<>(Arrays.asList("外帶新品上市", "外帶滿額折扣", "本週優惠券已發送", "生日優惠券已發送")), texts);
        // Each opens once, and opening one leaves the others' taps in place.
        for (Notification notification : notifications) {
            // Sending each PendingIntent in turn checks that taps on the other notifications still
            // work after one has been used.
            notification.contentIntent.send();
            Class<? extends Activity> opened = shadowOf(notification).getContentText().toString().contains("優惠券")
                    ? CouponListActivity.class : OrderStoreActivity.class;
            next(opened);
        }
    }

    @Test
    public void pushWithNoFunctionOnlyShowsItsText() throws Exception {
        logIn();
        appProcessIs(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // A null functionId gives a push with nothing to open.
        push("門市公告", null);
        GCMDialogActivity gcm = next(GCMDialogActivity.class);
        assertEquals("門市公告", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Pending main-thread work is run before checking that the dialog activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gcm.isFinishing());
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        appProcessIs(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        push("門市公告", null);
        List<Notification> notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, notifications.size());
        // In the background, such a push still posts a notification, but it has no tap action.
        assertEquals(null, notifications.get(0).contentIntent);
    }

    @Test
    public void pushForALoggedOutMemberOpensTheHomeScreen() throws Exception {
        // No login is done here, so whatever the function, both the dialog button and the
        // notification tap are expected to lead to MainActivity.
        appProcessIs(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        push("外帶新品上市", "000002");
        next(GCMDialogActivity.class);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        next(MainActivity.class);

        appProcessIs(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        push("本週優惠券已發送", "000001");
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()
                .get(0).contentIntent.send();
        next(MainActivity.class);
    }

    /** Hands a message to the app's listener the way the push service does. */
    private static void push(String content, String functionId) {
        // create() followed by startCommand(0, 1) calls onStartCommand at once with flags 0 and
        // start id 1, so the push is handled before this method returns.
        Robolectric.buildService(MyGcmListenerService.class,
                new Intent().putExtra("content", content).putExtra("functionId", functionId)).create().startCommand(0, 1);
    }

    /**
     * The importance of the app's process, which MyGcmListenerService looks at; another app's
     * process is listed too, as Android lists every process before version 5.
     */
    private void appProcessIs(int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        // The listener is expected to find the app's own entry by its package name.
        process.processName = app.getPackageName();
        process.importance = importance;
        // A second process of another package is listed too, so the listener has to pick the app's
        // entry instead of taking the first one.
        ActivityManager.RunningAppProcessInfo pushService = new ActivityManager.RunningAppProcessInfo();
        pushService.processName = "com.google.android.gms";
        pushService.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Arrays.asList(process, pushService));
    }
}
