package com.galvivia.hotpot12.ec;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: a fresh replacement server for each test, with RestClient pointed at it
 * through the hotpot.server setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    protected BackendServer server;

    @Before
    public void startServer() throws Exception {
        // The app's "today" checks (DateUtils.isToday) read the device clock, which Robolectric
        // starts in 1970; the server's times are real ones.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // DataHolder outlives a test in this JVM, as it outlives a screen in the app.
        DataHolder.getInstance().setStoreInfoList(null);
        DataHolder.getInstance().setOrderMenu(null);
        DataHolder.getInstance().setOrderInfo(null);
        server = BackendServer.start(0);
        System.setProperty("hotpot.server", server.origin());
    }

    @After
    public void stopServer() {
        System.clearProperty("hotpot.server");
        server.stop();
    }

    /**
     * Runs the main looper, advancing the clock, until the condition holds: RestClient delivers its
     * replies there.
     */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the app starts an activity, checks its type and builds it from that intent. */
    protected static <T extends Activity> T next(Class<T> type) throws Exception {
        return nextController(type).get();
    }

    /** Like next(), but hands back the controller, to take the activity through its lifecycle. */
    protected static <T extends Activity> ActivityController<T> nextController(Class<T> type) throws Exception {
        final Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, started[0]).setup();
    }

    /** Waits for a dialog and answers its message text. */
    protected static String dialogMessage() throws Exception {
        // LoadingDialog's ProgressDialog is not the one looked for.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Logs the seeded member in through the login screen and answers the home screen it opens. */
    protected static MainActivity logIn() throws Exception {
        logIn("Main");
        return next(MainActivity.class);
    }

    /** Opens LoginActivity with the given NextView and logs the seeded member in on it. */
    protected static void logIn(String nextView) {
        logIn(loginScreen(nextView));
    }

    /** LoginActivity as its callers start it, with the given NextView. */
    protected static LoginActivity loginScreen(String nextView) {
        return Robolectric.buildActivity(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                LoginActivity.class).putExtra("NextView", nextView)).setup().get();
    }

    /** Types the seeded member into a login screen and presses its login button. */
    protected static void logIn(LoginActivity login) {
        typeLogin(login, "test@example.com", "test1234");
    }

    protected static void typeLogin(LoginActivity login, String account, String password) {
        ((EditText) login.findViewById(R.id.editText_account)).setText(account);
        ((EditText) login.findViewById(R.id.editText_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    /** The seeded member logs in on another device, which ends this device's token. */
    protected static void logInElsewhere() throws Exception {
        String body = new JSONObject().put("email", AESClass.encrypt("test@example.com"))
                .put("password", AESClass.encrypt("test1234")).toString();
        final String[] reply = new String[1];
        new RestClient(RuntimeEnvironment.getApplication(), API.POST, APICode.Login, API.Login, body, new RestClient.Result() {
            @Override
            public void Success(String data) {
                reply[0] = data;
            }

            @Override
            public void Fail(String error) {
                reply[0] = error;
            }
        }).execute();
        waitUntil(() -> reply[0] != null);
        assertEquals("1000", new JSONObject(reply[0]).getJSONObject("data").getString("status"));
    }

    /**
     * Confirms the dialog of a request refused for a login elsewhere, and checks that it opens the
     * home screen with the member's token and info cleared. Answers that home screen.
     */
    protected static MainActivity confirmLoggedOutElsewhere() throws Exception {
        assertEquals("非登入狀態或已於其他裝置登入", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainActivity main = next(MainActivity.class);
        assertEquals("", PreferenceManager.getMemberToken(main));
        assertEquals("", PreferenceManager.getMemberInfo(main));
        return main;
    }

    /** Hands the scanner's callback a decoded QR code, as the camera's decoder would. */
    protected static void scan(QRCodeActivity qrCode, String text) throws Exception {
        BarcodeView scanner = ((DecoratedBarcodeView) qrCode.findViewById(R.id.barcode_scanner)).getBarcodeView();
        Field callback = BarcodeView.class.getDeclaredField("callback");
        callback.setAccessible(true);
        ((BarcodeCallback) callback.get(scanner)).barcodeResult(
                new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
