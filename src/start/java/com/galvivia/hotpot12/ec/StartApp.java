/*
 * Runs the whole app under Robolectric against a local BackendServer and prints what the first
 * screens show. RestClient is pointed at that server through the hotpot.server system property
 * before any activity starts. The flow goes from SplashActivity to the login screen, through its
 * skip button, to the home screen. idle lets real time pass while advancing the main looper's
 * clock, so RestClient's background thread can finish and post its callbacks. nextActivity builds
 * whichever activity was started last, and show prints that screen's texts and saves a PNG of it.
 */
package com.galvivia.hotpot12.ec;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the replacement server, launches SplashActivity against it, and prints each
 * screen reached (its texts) with a screenshot in target/screens: the first-run login screen, then
 * the home screen after its skip button.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start(0);
        // RestClient reads this property on each request and swaps in this origin while keeping
        // the path and query, so it has to be set before the splash screen starts its first call.
        System.setProperty("hotpot.server", server.origin());
        System.out.println("Replacement server at " + server.origin());
        try {
            // setup() runs create, start, resume and the first layout, so the splash screen starts
            // its own work here.
            Robolectric.buildActivity(SplashActivity.class).setup();
            Activity login = show(nextActivity(), "login");
            login.findViewById(R.id.btn_skip).performClick();
            Activity main = nextActivity();
            // Let the banners arrive, then show the home screen.
            idle(3000);
            show(main, "main");
            System.out.println("banners: " + (((LoopViewPager) main.findViewById(R.id.loopPager)).getAdapter().getCount() - 2));
        } finally {
            // Stopping in finally keeps the server from outliving a run in which any step throws.
            server.stop();
        }
    }

    /**
     * Polls up to 500 times, each pass waiting about 20 ms of real time and 20 ms of looper time.
     * That gives roughly 10 s for the next activity start to be recorded. If none appears, intent
     * stays null and getComponent throws. getNextStartedActivity consumes what it returns, so each
     * call yields the start after the previous one.
     */
    private static Activity nextActivity() throws Exception {
        Intent intent = null;
        for (int i = 0; i < 500 && intent == null; i++) {
            idle(20);
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // The activity is built with the started intent itself, so its extras reach the new
        // screen.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void idle(long millis) throws InterruptedException {
        // The loop runs on wall-clock time, so idle(3000) makes about 150 passes. The Thread.sleep
        // gives the executor thread real time, and the next idleFor runs the callbacks it has
        // posted meanwhile.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            // Advancing the clock lets delayed work run too, such as Picasso's batches.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private static Activity show(Activity activity, String name) throws Exception {
        // The 500 ms wait lets posted UI updates land before anything is read or drawn.
        idle(500);
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        printTexts(root);
        // The decor view has no real window to size it, so it is measured and laid out at exactly
        // 480x800, the size of the bitmap it is drawn into.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // mkdirs creates target/screens on the first run and does nothing once it exists.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getPath());
        return activity;
    }

    private static void printTexts(View view) {
        // A hidden view's whole subtree is skipped, so text inside GONE or INVISIBLE containers is
        // never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Texts are printed depth-first in child order, and empty ones are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
