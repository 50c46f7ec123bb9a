/*
 * Drives the app's queue-ticket screens end to end under Robolectric. Each test sets a simulated
 * GPS fix, opens screens by clicking their real buttons, and flattens rows, cards and tabs into
 * space-joined strings. It then compares those strings with what the shared `server` holds,
 * changing that server's state (called numbers, paused channels, ticket status) between reloads.
 * Replies arrive off the main thread, so checks go through waitUntil or eventually, which poll
 * until the screen catches up. Tickets kept on the device live in PreferenceManager's ticket list
 * as a JSON array, which tests both read back and seed through keepTickets.
 */
package com.galvivia.hotpot12.ec;

import android.Manifest;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Uses `server` and the navigation and polling helpers (waitUntil, next, nextController, text,
 * dialogMessage, logIn) from ServerTest, so every test here runs against that server's data.
 */
public class QueueTest extends ServerTest {

    /** Near the 信義 store: 112002 is nearest, then 112001, 112003, 112004, 112005. */
    private static final double HERE_LAT = 25.0330;
    /**
     * Tests pass this pair to allowLocationAt, and HERE_LAT's string form is the Latitude extra
     * StoreInfoActivity is expected to receive.
     */
    private static final double HERE_LNG = 121.5654;

    /**
     * Covers distance ordering, the per-row personal and big waiting counts, filtering by city,
     * and a paused channel coming back after a reload.
     */
    @Test
    public void storesNearestFirstWithWaitingGroupsAndACityNarrowsThem() throws Exception {
        // Set before the screen opens so the first list already has a fix to sort by; the next
        // test shows the no-GPS screen that appears without it.
        allowLocationAt(HERE_LAT, HERE_LNG);
        GetTicketActivity getTicket = openGetTicket();

        // 112006 is no queue store; 112003's big pot is paused.
        assertEquals(Arrays.asList("信義松仁店 1組 1組", "中山南京店 3組 1組", "板橋文化店 0組 暫停取號",
                "桃園中正店 0組 0組", "台中公益店 0組 0組"), storeRows(getTicket));

        // chooseCity returns only once the fragment's view has been replaced, so storeRows below
        // reads the filtered list rather than the old one.
        chooseCity(getTicket, "新北市");
        assertEquals(Arrays.asList("板橋文化店 0組 暫停取號"), storeRows(getTicket));
        // Channel 2 is 112003's big pot, so unpausing it should turn that row's 暫停取號 back into a
        // count.
        server.setChannelPaused("112003", 2, false);
        reload(getTicket);
        // eventually rather than assertEquals, because the reload's reply lands later and the
        // first read may still show the paused row.
        eventually(Arrays.asList("板橋文化店 0組 0組"), () -> storeRows(getTicket));
    }

    @Test
    public void withoutLocationPermissionNoGpsShowsAndACityBringsTheList() throws Exception {
        // No location is granted here, so only the refused permission decides what shows.
        GetTicketActivity getTicket = openGetTicket();
        // The user refuses the location prompt.
        getTicket.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        // fragment() answers non-null only once the fragment tagged nogps has a view, so this
        // waits for the screen to be built, not just added.
        waitUntil(() -> fragment(getTicket, "nogps") != null);

        chooseCity(getTicket, "台北市");
        // With no fix the two Taipei stores come in the opposite order from the first test, so
        // this order does not come from distance.
        assertEquals(Arrays.asList("中山南京店 3組 1組", "信義松仁店 1組 1組"), storeRows(getTicket));
    }

    /**
     * A store list that failed to load must not be rebuilt by the reload button.
     */
    @Test
    public void reloadWhileTheStoresCouldNotBeHadDoesNothing() throws Exception {
        allowLocationAt(HERE_LAT, HERE_LNG);
        // Stopped before the activity opens so its very first store request fails and raises the
        // network dialog.
        server.stop();
        GetTicketActivity getTicket = openGetTicket();
        assertEquals("您沒有連接網路或網路發生異常，請連上網路後重新再試！", dialogMessage());
        reload(getTicket);
        // No fragment at all sits in the container after the reload, not even an empty list.
        assertNull(getTicket.getFragmentManager().findFragmentById(R.id.fragment));
    }

    /**
     * Walks from the map through a marker's panel to the store screen and a taken ticket, then
     * checks that leaving releases location updates.
     */
    @Test
    public void aMarkerOnTheMapShowsItsStoresWaitingGroupsAndATicketIsTakenThere() throws Exception {
        allowLocationAt(HERE_LAT, HERE_LNG);
        // Opened by hand rather than through openGetTicket so that nextController can hand back
        // the controller used to destroy the screen at the end.
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.btn_get_ticket).performClick();
        ActivityController<GetTicketActivity> screen = nextController(GetTicketActivity.class);
        GetTicketActivity getTicket = screen.get();
        View mapScreen = openMap(getTicket);
        GoogleMap map = map(mapScreen);

        // The user's own position, then one marker per queue store.
        assertEquals(6, map.getMarkers().size());
        // The user's own marker is expected first and tagged "current"; the other five belong to
        // the five queue stores.
        assertEquals("current", map.getMarkers().get(0).getTag());

        // marker() compares coordinates with exact double equality, so these literals must equal
        // the store's stored position.
        map.clickMarker(marker(map, 25.0520, 121.5440));
        assertEquals(View.VISIBLE, mapScreen.findViewById(R.id.scrollView).getVisibility());
        assertEquals("中山南京店", text(mapScreen, R.id.text_store_name));
        assertEquals("3組", text(mapScreen, R.id.text_personal_waiting_count));
        assertEquals("1組", text(mapScreen, R.id.text_big_waiting_count));
        // Its phone opens the dialer, which asks for no permission.
        mapScreen.findViewById(R.id.text_phone_value).performClick();
        // The next started intent carries the store's phone as a tel: URI.
        assertEquals("tel:02-2500-0001", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // Calling 1005 on 112001's channel 1 takes the personal queue from 3組 to 2組 once the
        // reload's reply arrives.
        server.callNumber("112001", 1, 1005);
        reload(getTicket);
        eventually("2組", () -> text(mapScreen, R.id.text_personal_waiting_count));
        // A click on the map away from any marker hides the store panel.
        map.clickMap(new LatLng(25.0, 121.5));
        assertEquals(View.GONE, mapScreen.findViewById(R.id.scrollView).getVisibility());

        // The panel was hidden by the map click, so the marker is clicked again before its lookup
        // button can be used.
        map.clickMarker(marker(map, 25.0520, 121.5440));
        mapScreen.findViewById(R.id.btn_lookup_store).performClick();
        StoreInfoActivity store = next(StoreInfoActivity.class);
        assertEquals("中山南京店", title(store));
        // The user's latitude reaches the store screen as a string extra, here "25.033".
        assertEquals(String.valueOf(HERE_LAT), store.getIntent().getStringExtra("Latitude"));

        // Personal pot, 2 adults and 1 child; takeTicket returns the TicketInfoActivity that opens
        // on success.
        TicketInfoActivity ticket = takeTicket(store, R.id.btn_personal_ticket, 2, 1);
        // The store's next number of the day, after its printed slips 1001..1009; 1005 is called now.
        eventually("中山南京店 1010 2大1小 (個人鍋)，已叫號至 1005", () -> ticketCard(ticket));
        // The kept ticket records channel 1 for the personal pot and the party size chosen above.
        JSONObject kept = new JSONArray(PreferenceManager.getTicketList(ticket)).getJSONObject(0);
        assertEquals("112001 1010 1 2 1", kept.getString("store_no") + " " + kept.getString("ticket_no") + " "
                + kept.getInt("channel_no") + " " + kept.getInt("adult_count") + " " + kept.getInt("child_count"));

        // Leaving the stores ends the location updates that the list and the map asked for.
        screen.pause().stop().destroy();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Zero listeners means both the list and the map removed their requests when the screen
        // was destroyed.
        assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());
    }

    /**
     * Checks the queue tab's figures, then shows that a reload refreshes both tabs from the server
     * and overwrites the local details.
     */
    @Test
    public void aStoresTabsShowItsQueueAndDetailsAndReloadAsksAgain() throws Exception {
        allowLocationAt(HERE_LAT, HERE_LNG);
        StoreInfoActivity store = openStore("中山南京店");

        // Reads personal called number and waiting groups, then big-pot called number and waiting
        // groups, then the big-table note.
        assertEquals("1004 3組 1003 1組 本店共鍋僅4桌", queueTab(store));
        // The details the app holds go stale; both tabs are rebuilt with the next reload.
        DataHolder.getInstance().getStoreInfo().setParkingInfo("");
        // Calling 1005 moves the personal number from 1004 to 1005 and the waiting count from 3組
        // to 2組.
        server.callNumber("112001", 1, 1005);
        reload(store);
        eventually("1005 2組 1003 1組 本店共鍋僅4桌", () -> queueTab(store));

        ((TabLayout) store.findViewById(R.id.tabs)).getTabAt(1).select();
        // The parking field is empty after the edit above, so two spaces sit between the phone and
        // the bus text.
        eventually("台北市中山區南京東路二段100號 11:00-22:00 02-2500-0001  捷運松江南京站步行5分鐘 ",
                () -> storeTab(store));
        // The second reload brings the parking text back from the server, which shows the details
        // tab is refilled on reload.
        reload(store);
        eventually("台北市中山區南京東路二段100號 11:00-22:00 02-2500-0001 附近有公有停車場 捷運松江南京站步行5分鐘 ",
                () -> storeTab(store));
    }

    /**
     * Two tickets within the past hour are the limit; the refusal appears at once, without waiting
     * for any reply.
     */
    @Test
    public void aThirdTicketWithinAnHourIsRefusedBeforeAnyRequest() throws Exception {
        allowLocationAt(HERE_LAT, HERE_LNG);
        StoreInfoActivity store = openStore("信義松仁店");

        // Both times fall inside the last hour, so two tickets count against the limit.
        keepTickets(minutesAgo(50), minutesAgo(10));
        store.findViewById(R.id.btn_personal_ticket).performClick();
        assertEquals("您取號張數已達上限！", dialogMessage());
        // Dismissed so that getLatestDialog below finds the party-size dialog and not this one.
        ShadowDialog.getLatestDialog().dismiss();

        // Once the older of the two is an hour old, the party-size dialog opens.
        keepTickets(minutesAgo(61), minutesAgo(10));
        store.findViewById(R.id.btn_personal_ticket).performClick();
        // At 61 minutes the older ticket has left the hour, only one counts, and the picker dialog
        // opens.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.numberPicker_adult));
    }

    @Test
    public void aBigPotForOneIsRefusedAndAPausedChannelGetsTheServersMessage() throws Exception {
        allowLocationAt(HERE_LAT, HERE_LNG);
        StoreInfoActivity store = openStore("信義松仁店");

        // The big-pot button; confirming without setting the pickers is expected to give a party
        // too small for it.
        store.findViewById(R.id.btn_multiple_ticket).performClick();
        Dialog partySize = ShadowDialog.getLatestDialog();
        partySize.findViewById(R.id.btn_select_number_done).performClick();
        assertEquals("至少要2人以上用餐", dialogMessage());
        // Cancel closes the party-size dialog so that the next button click opens a fresh one.
        partySize.findViewById(R.id.btn_select_number_cancel).performClick();

        // Channel 1 of 112002 is its personal pot, which the ticket below asks for.
        server.setChannelPaused("112002", 1, true);
        // The async variant, because no ticket screen opens when the server refuses.
        takeTicketAsync(store, R.id.btn_personal_ticket, 1, 0);
        assertEquals("目前暫停取號，請稍後再試", dialogMessage());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Nothing was kept, so the stored ticket list is still the empty string.
        assertEquals("", PreferenceManager.getTicketList(store));
    }

    /**
     * Two tickets in different states; rows must show each state, and clicks must open only the
     * ticket that can still be shown.
     */
    @Test
    public void myTicketsShowEachStateAndARowReloadsItsTicket() throws Exception {
        allowLocationAt(HERE_LAT, HERE_LNG);
        takeTicket(openStore("中山南京店"), R.id.btn_personal_ticket, 2, 0);
        takeTicket(openStore("信義松仁店"), R.id.btn_multiple_ticket, 3, 1);
        // 1010 is exactly the ticket taken above, so that store has now called it.
        server.callNumber("112001", 1, 1010);
        // Status "2" on 112002's 1004 makes its row show 重新取號 instead of an order state.
        server.setTicketStatus("112002", "1004", "2");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_query_ticket).performClick();
        TicketListActivity list = next(TicketListActivity.class);
        // Newest first; a void ticket offers a new one in place of its order state.
        eventually(Arrays.asList("信義松仁店 1004 3大1小 一大鍋 重新取號", "中山南京店 1010 2大0小 個人鍋 未點餐"),
                () -> ticketRows(list));
        // Each state is kept with its own ticket, stored oldest first.
        JSONArray kept = new JSONArray(PreferenceManager.getTicketList(list));
        // 1010 was taken first, so it sits at index 0 with status 1, and 1004 follows with status
        // 0.
        assertEquals("1010 1 1004 0", kept.getJSONObject(0).getString("ticket_no") + " " + kept.getJSONObject(0).getInt("status")
                + " " + kept.getJSONObject(1).getString("ticket_no") + " " + kept.getJSONObject(1).getInt("status"));
        // With ordering from the list on, a row reused for an ordered ticket does not order again.
        ListView rows = (ListView) list.findViewById(R.id.ticket_list);
        // A static flag shared by every test, so it is reset in finally even when the click
        // throws.
        AppConfig.GotoOrderInTicketList = true;
        try {
            // A fresh row for position 1; the same View is passed back below as convertView to
            // exercise the adapter's reuse path.
            View row = rows.getAdapter().getView(1, null, rows);
            ((TicketInfo) rows.getAdapter().getItem(1)).setOrderNo("0001");
            // The reused row is rebound after the ticket gained order number "0001", so its status
            // click must not start the order screen.
            rows.getAdapter().getView(1, row, rows).findViewById(R.id.text_ticket_status_value).performClick();
        } finally {
            AppConfig.GotoOrderInTicketList = false;
        }
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ((TicketInfo) rows.getAdapter().getItem(1)).setOrderNo("");

        // Row 0 is the void ticket and opens nothing.
        clickRow(list, 0);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        clickRow(list, 1);
        TicketInfoActivity ticket = next(TicketInfoActivity.class);
        // The card says called up to 1010, its own number, because of the callNumber above.
        eventually("中山南京店 1010 2大0小 (個人鍋)，已叫號至 1010", () -> ticketCard(ticket));

        server.callNumber("112001", 1, 1011);
        // Status "3" on this ticket is expected to turn the card background 0xFFD55463 once the
        // reload's reply is shown.
        server.setTicketStatus("112001", "1010", "3");
        reload(ticket);
        eventually("中山南京店 1010 2大0小 (個人鍋)，已叫號至 1011", () -> ticketCard(ticket));
        // A missed ticket turns the card red.
        eventually(0xFFD55463, () -> ((ColorDrawable) ticket.findViewById(R.id.layout_ticket_status).getBackground()).getColor());
    }

    /**
     * The ticket list's own request is what finds that this member's session was replaced.
     */
    @Test
    public void myTicketsLogOutAMemberWhoLoggedInElsewhere() throws Exception {
        MainActivity main = logIn();
        logInElsewhere();

        main.findViewById(R.id.btn_query_ticket).performClick();
        next(TicketListActivity.class);
        // Opening the list is enough to bring up the logged-out prompt; no row is clicked.
        confirmLoggedOutElsewhere();
    }

    /**
     * Scanning a printed slip's QR code keeps it on the device and opens its card.
     */
    @Test
    public void aScannedPrintedTicketIsKeptAndShown() throws Exception {
        QRCodeActivity qrCode = openScanner();

        // As the assertion below bears out, the path's digits carry store 112001, ticket 1009 and
        // code 4821.
        scan(qrCode, "https://ticket.example/t/11200110094821");
        TicketInfoActivity ticket = next(TicketInfoActivity.class);
        // The card shows 1004 as called, the store's current personal number, not the slip's own
        // 1009.
        eventually("中山南京店 1009 2大1小 (個人鍋)，已叫號至 1004", () -> ticketCard(ticket));
        JSONObject kept = new JSONArray(PreferenceManager.getTicketList(ticket)).getJSONObject(0);
        assertEquals("112001 1009 4821", kept.getString("store_no") + " " + kept.getString("ticket_no") + " "
                + kept.getString("ticket_code"));
    }

    /**
     * When the store request after a scanned ticket fails, confirming the dialog must restart the
     * camera so scanning can continue.
     */
    @Test
    public void aTicketScannedWhileTheStoresCannotBeHadLetsScanningGoOn() throws Exception {
        QRCodeActivity qrCode = openScanner();
        // Waits for the scanner's first store load, so that clearing the list below is not undone
        // by a late reply.
        waitUntil(() -> DataHolder.getInstance().getStoreInfoList() != null);
        // As when the scanner's own store request failed.
        DataHolder.getInstance().setStoreInfoList(null);

        // The ticket's answer comes (RestClient's one thread has run its request); the store
        // request after it finds no server.
        scan(qrCode, "https://ticket.example/t/11200110094821");
        // RestClient's private static executor, reached by reflection; an empty task submitted to
        // it and awaited finishes only after the ticket request queued before it.
        Field requests = RestClient.class.getDeclaredField("executor");
        requests.setAccessible(true);
        ((ExecutorService) requests.get(null)).submit(() -> { }).get();
        // Stopped only after the ticket reply, so only the store request that follows finds no
        // server.
        server.stop();
        assertEquals("您沒有連接網路或網路發生異常，請連上網路後重新再試！", dialogMessage());
        // Cleared so that only logs written after the button click are searched below.
        ShadowLog.clear();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the button click posted to the main looper before the logs are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The scanner starts its camera again.
        assertTrue(ShadowLog.getLogsForTag("CameraPreview").stream().anyMatch(log -> log.msg.equals("resume()")));
    }

    /**
     * Each bad scan gets its own message, and only the first good scan is kept.
     */
    @Test
    public void aTicketScannedAgainAWrongCodeAndAnotherQrCodeGetTheirDialogs() throws Exception {
        QRCodeActivity qrCode = openScanner();
        scan(qrCode, "https://ticket.example/t/11200110094821");
        next(TicketInfoActivity.class);

        scan(qrCode, "https://ticket.example/t/11200110094821");
        // The same slip scanned a second time is refused.
        assertEquals("此QRcode已掃描過！", dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        // Same store and ticket, but code 0000 instead of 4821, so the code check fails.
        scan(qrCode, "https://ticket.example/t/11200110090000");
        assertEquals("號碼牌驗證碼錯誤", dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        // A path with no ticket digits is not a ticket code at all.
        scan(qrCode, "https://ticket.example/t/abc");
        assertEquals("此QRcode錯誤無法掃描！", dialogMessage());
        // Only the first scan was kept; the three refused scans added nothing.
        assertEquals(1, new JSONArray(PreferenceManager.getTicketList(qrCode)).length());
    }

    // ---- helpers ----

    private static void allowLocationAt(double latitude, double longitude) {
        // Grants fine location, then feeds the location manager one GPS fix at the given point.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // Stamped with the current time so the fix is not dated at zero.
        here.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(here);
    }

    /**
     * setup() takes MainActivity through create, start and resume so its button works; next
     * returns the activity the click started.
     */
    private static GetTicketActivity openGetTicket() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_get_ticket).performClick();
        return next(GetTicketActivity.class);
    }

    /** Main → the ticket button → the store list → the row of this store. */
    private static StoreInfoActivity openStore(String storeName) throws Exception {
        // Goes through the real list, so the store must be one the list shows.
        GetTicketActivity getTicket = openGetTicket();
        List<String> rows = storeRows(getTicket);
        // Stays -1 if no row matches and is passed on as is; if several match, the last one wins.
        int position = -1;
        for (int i = 0; i < rows.size(); i++) {
            // The trailing space keeps a name from matching a longer name that merely begins with
            // it.
            if (rows.get(i).startsWith(storeName + " ")) {
                position = i;
            }
        }
        ListView list = (ListView) fragment(getTicket, "store_list").getView().findViewById(R.id.list_store);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        StoreInfoActivity store = next(StoreInfoActivity.class);
        // Waits until the store screen's layout holds its ticket button, so callers can click it
        // at once.
        waitUntil(() -> store.findViewById(R.id.btn_personal_ticket) != null);
        return store;
    }

    /**
     * Answers the fragment in the container only when its tag matches and its view exists,
     * otherwise null, so it can be polled.
     */
    private static Fragment fragment(GetTicketActivity activity, String tag) {
        Fragment shown = activity.getFragmentManager().findFragmentById(R.id.fragment);
        return shown != null && tag.equals(shown.getTag()) && shown.getView() != null ? shown : null;
    }

    /** Chooses the city in the spinner and waits until the screen below is rebuilt for it. */
    private static void chooseCity(GetTicketActivity activity, String city) throws Exception {
        // The view shown before the change; the wait below ends only when a different, non-null
        // view replaces it.
        final View shown = activity.getFragmentManager().findFragmentById(R.id.fragment).getView();
        Spinner spinner = (Spinner) activity.findViewById(R.id.spinner_district);
        // If the city is not in the spinner, nothing is selected and the wait below times out.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (city.equals(spinner.getAdapter().getItem(i))) {
                spinner.setSelection(i);
            }
        }
        waitUntil(() -> {
            View now = activity.getFragmentManager().findFragmentById(R.id.fragment).getView();
            return now != null && now != shown;
        });
    }

    /** The store list's rows as "name personal big", waiting until the list shows. */
    private static List<String> storeRows(GetTicketActivity activity) throws Exception {
        // Waits for the list fragment's view before reading it.
        waitUntil(() -> fragment(activity, "store_list") != null);
        ListView list = (ListView) fragment(activity, "store_list").getView().findViewById(R.id.list_store);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build each row fresh, so no row state leaks
            // between reads.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.text_store_name) + " " + text(row, R.id.text_personal_queue_value) + " "
                    + text(row, R.id.text_big_queue_value));
        }
        return rows;
    }

    /** The list's map button; answers the map screen once it shows. */
    private static View openMap(GetTicketActivity getTicket) throws Exception {
        // Called only to wait until the list, and with it the map button, is showing.
        storeRows(getTicket);
        fragment(getTicket, "store_list").getView().findViewById(R.id.btn_map).performClick();
        waitUntil(() -> fragment(getTicket, "map") != null);
        return fragment(getTicket, "map").getView();
    }

    /** The map of the Maps stand-in, got the way MapFragment gets it. */
    private static GoogleMap map(View mapScreen) throws Exception {
        // A one-element array, because the callback lambda cannot assign a local variable.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) mapScreen.findViewById(R.id.mapView)).getMapAsync(ready -> map[0] = ready);
        // The map arrives through a callback, so this waits for it.
        waitUntil(() -> map[0] != null);
        return map[0];
    }

    /**
     * Exact double equality; no tolerance is applied.
     */
    private static Marker marker(GoogleMap map, double latitude, double longitude) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getPosition().latitude == latitude && marker.getPosition().longitude == longitude) {
                return marker;
            }
        }
        // Fails the test naming the point when no marker sits exactly there.
        throw new AssertionError("no marker at " + latitude + "," + longitude);
    }

    private static String title(AppCompatActivity activity) {
        // The title lives in the action bar's custom view, not in the activity's title.
        return text(activity.getSupportActionBar().getCustomView(), R.id.text_toolbar_title);
    }

    private static void reload(AppCompatActivity activity) {
        // The reload button also sits in the action bar's custom view; the click only starts the
        // reload and does not wait for its reply.
        activity.getSupportActionBar().getCustomView().findViewById(R.id.btn_reload).performClick();
    }

    private static String queueTab(StoreInfoActivity store) {
        // Joined with single spaces, so an empty field shows as two spaces in a row.
        return text(store, R.id.text_personal_number_value) + " " + text(store, R.id.text_personal_count_value) + " "
                + text(store, R.id.text_multiple_number_value) + " " + text(store, R.id.text_multiple_count_value) + " "
                + text(store, R.id.text_big_table_count);
    }

    private static String storeTab(StoreInfoActivity store) {
        // Same joining as queueTab: six fields with single spaces, so an empty parking or memo
        // field shows as a doubled space.
        return text(store, R.id.text_address_value) + " " + text(store, R.id.text_open_hours_value) + " "
                + text(store, R.id.text_phone_value) + " " + text(store, R.id.text_parking_value) + " "
                + text(store, R.id.text_bus_value) + " " + text(store, R.id.text_memo_value);
    }

    /** A ticket button, the party size, then 確定取號; does not wait for the reply. */
    private static void takeTicketAsync(StoreInfoActivity store, int button, int adults, int children) {
        // The party-size dialog opened by this click is the latest dialog read below.
        store.findViewById(button).performClick();
        Dialog partySize = ShadowDialog.getLatestDialog();
        ((NumberPicker) partySize.findViewById(R.id.numberPicker_adult)).setValue(adults);
        ((NumberPicker) partySize.findViewById(R.id.numberPicker_child)).setValue(children);
        // Confirms the party size; the request's reply is not awaited here.
        partySize.findViewById(R.id.btn_select_number_done).performClick();
    }

    private static TicketInfoActivity takeTicket(StoreInfoActivity store, int button, int adults, int children) throws Exception {
        // next waits for the ticket screen, so this suits only tickets the server accepts.
        takeTicketAsync(store, button, adults, children);
        return next(TicketInfoActivity.class);
    }

    /** The ticket card as "store number party-and-pot called". */
    private static String ticketCard(TicketInfoActivity ticket) {
        // Store, number, party and pot, then the called-number line.
        return text(ticket, R.id.text_store_name) + " " + text(ticket, R.id.text_ticket_info_number) + " "
                + text(ticket, R.id.text_hotpot_type) + " " + text(ticket, R.id.text_ticket_status_number);
    }

    /** The ticket list's rows as "store number party pot order-state-or-redraw". */
    private static List<String> ticketRows(TicketListActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.ticket_list);
        List<String> rows = new ArrayList<>();
        // The null check lets an empty list be returned before the adapter is set, so eventually
        // can keep polling.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.text_store_name) + " " + text(row, R.id.text_ticket_no_value) + " "
                    + text(row, R.id.text_number_of_people_value) + " " + text(row, R.id.text_hotpot_type_value) + " "
                    + (row.findViewById(R.id.layout_ticket_redraw).getVisibility() == View.VISIBLE
                    ? "重新取號" : text(row, R.id.text_ticket_status_value)));
        }
        return rows;
    }

    private static void clickRow(TicketListActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.ticket_list);
        // Builds a fresh row view for the click, as openStore does.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Keeps tickets on the device as StoreInfoActivity keeps them, created at these times. */
    private static void keepTickets(String... createTimes) throws Exception {
        // Replaces the whole kept list; ticket numbers run 1004, 1005 and so on, all at store
        // 112002, channel 1, one adult.
        JSONArray tickets = new JSONArray();
        for (int i = 0; i < createTimes.length; i++) {
            tickets.put(new JSONObject().put("create_time", createTimes[i]).put("store_no", "112002")
                    .put("store_name", "信義松仁店").put("ticket_no", "100" + (4 + i)).put("ticket_code", "1234")
                    .put("order_no", "").put("channel_no", 1).put("adult_count", 1).put("child_count", 0));
        }
        // Written straight to preferences, so only the stored times decide the hourly limit.
        PreferenceManager.setTicketList(RuntimeEnvironment.getApplication(), tickets.toString());
    }

    private static String minutesAgo(int minutes) {
        // Local time with no zone, in the same pattern as the create_time values stored above. The
        // L makes the product a long, so 61 minutes gives 3,660,000 ms.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() - minutes * 60000L));
    }

    /** The home screen's QR button, logged in and with the camera allowed. */
    private static QRCodeActivity openScanner() throws Exception {
        // The camera permission is granted before the scanner opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // logIn returns the home screen logged in; its QR button opens the scanner.
        logIn().findViewById(R.id.btn_qrcode).performClick();
        return next(QRCodeActivity.class);
    }

    /** Waits until actual answers the expected value, then checks it (so a failure shows both). */
    private static <T> void eventually(T expected, Callable<T> actual) throws Exception {
        // Polls until the value equals the expected one; expected must not be null, since equals
        // is called on it.
        try {
            waitUntil(() -> expected.equals(actual.call()));
        } catch (AssertionError timedOut) {
            // Reached only after waitUntil times out. It reads the value once more so the failure
            // shows both sides, and it passes if the value has just arrived.
            assertEquals(expected, actual.call());
        }
    }
}
