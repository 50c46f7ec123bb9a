/*
 * Drives the app from its splash screen against each test's server: a first run gets a visitor
 * token, skips login to the home screen and follows a banner; a newer server version leaves the
 * app on a dialog; and RestClient's success and failure paths are checked. Each step waits through
 * the ServerTest helpers, which run the main looper where replies arrive.
 */
package com.galvivia.hotpot12.ec;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends ServerTest {

    @Test
    public void firstRunGetsVisitorTokenThenHomeShowsBannersThatOpenTheirLinks() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash screen's first started activity must be the login screen, and by then the
        // visitor token is stored.
        LoginActivity login = next(LoginActivity.class);
        assertFalse(PreferenceManager.getVisitorToken(login).equals(""));

        login.findViewById(R.id.btn_skip).performClick();
        MainActivity main = next(MainActivity.class);
        final ViewPager pager = (ViewPager) main.findViewById(R.id.loopPager);
        // Three banners, padded to loop as [last, 1, 2, 3, first].
        waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 5);
        // The pager opens on the first real banner, not on the padded copy of the last.
        assertEquals(1, pager.getCurrentItem());
        pager.getChildAt(1).performClick();
        ADWebViewActivity web = next(ADWebViewActivity.class);
        assertEquals("https://promo.example/winter", web.getIntent().getStringExtra("url"));
        // Checked after the home screen opened, so the first-run flag is already cleared.
        assertFalse(PreferenceManager.getIsFirstExecute(main));
    }

    @Test
    public void newerServerVersionBringsTheUpdateDialog() throws Exception {
        // Set before the splash starts, so its version check sees the newer version.
        server.setCurrentVersion("1.3", "https://download.example/app", false);
        Robolectric.buildActivity(SplashActivity.class).setup();
        String message = dialogMessage();
        assertFalse(message.isEmpty());
        // No screen started while the dialog shows.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void restClientHandsOnAServerErrorAsSuccessAndARefusedConnectionAsFail() throws Exception {
        // Slot 0 holds the first call's outcome and slot 1 the second's; each stays null until its
        // callback runs.
        final String[] outcome = new String[2];
        new RestClient(RuntimeEnvironment.getApplication(), API.GET, APICode.LOG, API.picUrl + "api/NoSuchCall", "",
                new RestClient.Result() {
                    @Override
                    public void Success(String data) {
                        outcome[0] = data;
                    }

                    @Override
                    public void Fail(String error) {
                        outcome[0] = "fail";
                    }
                }).execute();
        waitUntil(() -> outcome[0] != null);
        // A 404 body reaches Success, not Fail.
        assertTrue(outcome[0], outcome[0].startsWith("{\"code\":404,\"error\":"));

        // Stopping the server makes the next connection be refused.
        server.stop();
        new RestClient(RuntimeEnvironment.getApplication(), API.GET, APICode.GetVisitorToken, API.GetVisitorToken, "",
                new RestClient.Result() {
                    @Override
                    public void Success(String data) {
                        outcome[1] = data;
                    }

                    @Override
                    public void Fail(String error) {
                        outcome[1] = "fail";
                    }
                }).execute();
        waitUntil(() -> outcome[1] != null);
        assertEquals("fail", outcome[1]);
    }
}
