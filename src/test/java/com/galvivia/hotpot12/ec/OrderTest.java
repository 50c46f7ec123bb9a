/*
 * Follows orders from the menu to the saved receipt under Robolectric against the same test
 * server. It covers dine-in pre-orders begun from a ticket or a scanned order code, take-out
 * orders begun at a store picker, and the order list, detail and cancellation screens. Between
 * screens the app holds the current menu and order in the DataHolder singleton and keeps tickets,
 * orders and order details in PreferenceManager; tests read both, and some clear or rewrite them
 * to recreate the state after a restart or another store's order. Menus, lists and stores arrive
 * asynchronously, so the helpers wait for the adapter, fragment or row they need and then tap the
 * plus and minus buttons of laid-out rows. Many tests check the ordering rules: caps on main
 * courses, items, drinks and pots, and the 218 threshold for à-la-carte orders.
 */
package com.galvivia.hotpot12.ec;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrderTest extends ServerTest {

    /**
     * The current test's application, taken before each test and used for permissions, started
     * activities and PreferenceManager calls.
     */
    private Application app;

    @Before
    public void freshApp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void dineInPreOrderFromATicketIsSentAndKeptWithTheTicket() throws Exception {
        MainActivity main = logIn();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.findViewById(R.id.btn_get_ticket).performClick();
        GetTicketActivity getTicket = next(GetTicketActivity.class);
        waitUntil(() -> getTicket.getFragmentManager().findFragmentById(R.id.fragment) != null);
        // The store list sits in a framework fragment (getFragmentManager, not the support one)
        // under R.id.fragment.
        ListView stores = (ListView) getTicket.getFragmentManager().findFragmentById(R.id.fragment).getView().findViewById(R.id.list_store);
        // The row is found by store number, so the list's order doesn't matter.
        clickRow(stores, positionOf(stores, "112001"));
        StoreInfoActivity storeInfo = next(StoreInfoActivity.class);
        storeInfo.findViewById(R.id.btn_personal_ticket).performClick();
        Dialog party = ShadowDialog.getLatestDialog();
        ((NumberPicker) party.findViewById(R.id.numberPicker_adult)).setValue(2);
        // Two adults and the default children count, which the receipt later shows as 2大0小.
        party.findViewById(R.id.btn_select_number_done).performClick();
        TicketInfoActivity ticket = next(TicketInfoActivity.class);
        ticket.findViewById(R.id.btn_order).performClick();

        OrderMenuActivity menu = loadedMenu();
        View combo = tab(menu, 0);
        // Takes the first combo category's first item, then one side dish for that one main
        // course.
        clickRow(list(combo, R.id.list_category), 0);
        plus(list(combo, R.id.list_item), 0);
        chooseSideDishes(combo, 0, 1);
        View alacarte = tab(menu, 1);
        clickRow(list(alacarte, R.id.list_category), 0);
        plus(list(alacarte, R.id.list_item), 0);
        plus(list(alacarte, R.id.list_item), 1);
        // On the menu, the btn_reload title button moves on to the next step.
        titleButton(menu, R.id.btn_reload).performClick();

        // 150 + 110 of à la carte earns one more pot, as one main course of two is left open.
        OrderStockActivity stock = next(OrderStockActivity.class);
        assertEquals("單點滿218元\n可選擇湯底1鍋", text(stock, R.id.text_description));
        // Row 1 is the pot the à-la-carte total earned; the confirm screen lists it beside the
        // combo's own pot.
        plus((ListView) stock.findViewById(R.id.stock_list), 1);
        titleButton(stock, R.id.btn_reload).performClick();
        OrderDrinkActivity drinks = next(OrderDrinkActivity.class);
        // Two drinks for two adults.
        plus((ListView) drinks.findViewById(R.id.drink_list), 0);
        plus((ListView) drinks.findViewById(R.id.drink_list), 1);
        titleButton(drinks, R.id.btn_reload).performClick();

        OrderConfirmActivity confirm = next(OrderConfirmActivity.class);
        // The combo's main course and side dish are listed at price 0, while the pots carry their
        // prices.
        assertEquals("[1 牛肉 0]", lines(confirm, R.id.grid_main_course).toString());
        assertTrue(lines(confirm, R.id.grid_stock).contains("1 個人麻辣鍋 268"));
        assertTrue(lines(confirm, R.id.grid_stock).contains("1 個人昆布鍋 248"));
        assertEquals("[1 白飯 0]", lines(confirm, R.id.grid_side_dish).toString());
        assertEquals(2, lines(confirm, R.id.grid_alacarte).size());
        assertEquals(2, lines(confirm, R.id.grid_drink).size());
        assertEquals("$791元", text(confirm, R.id.text_estimate_price));
        confirm.findViewById(R.id.btn_send).performClick();

        OrderInfoActivity info = next(OrderInfoActivity.class);
        assertEquals("0001", text(info, R.id.text_order_no));
        assertEquals("中山南京店", text(info, R.id.text_store_name));
        assertEquals("2大0小", text(info, R.id.text_number_of_people));
        // The order number is kept on the ticket it came from, on the saved order as take_no, and
        // in the saved order details as TakeNo.
        assertEquals("0001", new JSONArray(PreferenceManager.getTicketList(app)).getJSONObject(0).getString("order_no"));
        assertEquals("0001", new JSONArray(PreferenceManager.getOrderList(app)).getJSONObject(0).getString("take_no"));
        assertTrue(PreferenceManager.getOrderInfoList(app).contains("\"TakeNo\":\"0001\""));
        // Back from a new order leads home.
        info.onBackPressed();
        next(MainActivity.class);
    }

    @Test
    public void dineInPreOrderFromAnOrderCodeTakesThePotAndPartyThenTheStoresMenu() throws Exception {
        QRCodeOrderActivity choice = scanOrderCode("112003");
        ((RadioButton) choice.findViewById(R.id.radioButton_big)).setChecked(true);
        choice.findViewById(R.id.btn_next).performClick();
        // A big pot with the party still at its default size is refused; two adults are then
        // chosen.
        assertEquals("至少要2人以上用餐", dialogMessage());
        ((NumberPicker) choice.findViewById(R.id.numberPicker_adult)).setValue(2);
        choice.findViewById(R.id.btn_next).performClick();

        OrderMenuActivity menu = loadedMenu();
        assertEquals("板橋文化店", text(menu, R.id.text_store_name));
        // The menu header shows the chosen pot channel.
        assertEquals("一大鍋", text(menu, R.id.text_channel));
        // The menu is the scanned store's: it has sold out its 梅花豬.
        View alacarte = tab(menu, 1);
        clickRow(list(alacarte, R.id.list_category), 0);
        // Only one item remains in the first à-la-carte category here, where store 112001's menu
        // lists two.
        assertEquals(1, list(alacarte, R.id.list_item).getCount());
        // Two combos and two side dishes, then on to drinks.
        OrderDrinkActivity drinks = drinksAfterCombos(menu, 0, 1);
        // Two of the third drink, one per adult.
        plus((ListView) drinks.findViewById(R.id.drink_list), 2);
        plus((ListView) drinks.findViewById(R.id.drink_list), 2);
        titleButton(drinks, R.id.btn_reload).performClick();

        OrderConfirmActivity confirm = next(OrderConfirmActivity.class);
        // A big pot is charged once, whatever its main courses.
        assertEquals("[1 一大鍋 麻辣鍋 680]", lines(confirm, R.id.grid_stock).toString());
        assertEquals("$680元", text(confirm, R.id.text_estimate_price));
        confirm.findViewById(R.id.btn_send).performClick();
        OrderInfoActivity info = next(OrderInfoActivity.class);
        assertEquals("0001", text(info, R.id.text_order_no));
        assertEquals("一大鍋", text(info, R.id.text_channel));
        // The kept receipt charges the pot once too.
        JSONObject pot = new JSONArray(PreferenceManager.getOrderList(app)).getJSONObject(0).getJSONArray("stock").getJSONObject(0);
        assertEquals("1 680", pot.getInt("Quantity") + " " + pot.getInt("Price"));
    }

    @Test
    public void takeOutFromTheHomeButtonPicksCityAndStoreAndGetsAPickUpTime() throws Exception {
        // TakeOutEnable is a static flag, set only for the home button click and the login, and
        // restored in finally so that a failure cannot leave it set for other tests.
        AppConfig.TakeOutEnable = true;
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            main.findViewById(R.id.btn_order).performClick();
            // The order button sends a member who is not logged in to LoginActivity first.
            logIn(next(LoginActivity.class));
        } finally {
            AppConfig.TakeOutEnable = false;
        }
        OrderStoreActivity store = next(OrderStoreActivity.class);
        ViewPager banners = (ViewPager) store.findViewById(R.id.loopPager);
        // Two banners of New, padded to loop as [last, 1, 2, first].
        waitUntil(() -> banners.getAdapter() != null && banners.getAdapter().getCount() == 4);
        chooseStore(store, "台北市", "信義松仁店");
        store.findViewById(R.id.btn_order).performClick();

        OrderMenuActivity menu = loadedMenu();
        assertEquals("外帶點餐", text(titleButton(menu, R.id.text_toolbar_title)));
        // Take-out asks one drink per combo.
        OrderDrinkActivity drinks = drinksAfterCombos(menu, 0, 1);
        assertEquals("您已點套餐2份\n請選擇飲品2杯", text(drinks, R.id.text_description));
        plus((ListView) drinks.findViewById(R.id.drink_list), 0);
        plus((ListView) drinks.findViewById(R.id.drink_list), 0);
        titleButton(drinks, R.id.btn_reload).performClick();

        OrderConfirmActivity confirm = next(OrderConfirmActivity.class);
        // Two combos each bring their own pot: 2 × 268 = 536, which is also the whole estimate.
        assertEquals("[2 個人麻辣鍋 536]", lines(confirm, R.id.grid_stock).toString());
        assertEquals("$536元", text(confirm, R.id.text_estimate_price));
        confirm.findViewById(R.id.btn_send).performClick();
        OrderInfoActivity info = next(OrderInfoActivity.class);
        assertEquals("外帶", text(info, R.id.text_order_type));
        assertEquals("信義松仁店", text(info, R.id.text_store_name));
        // The pickup time is shown for take-out, as a date and a minute.
        assertEquals(View.VISIBLE, info.findViewById(R.id.layout_take_time).getVisibility());
        assertTrue(text(info, R.id.text_take_time).matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}"));
    }

    @Test
    public void takeOutIsRefusedWhileAnOrderIsNotPickedUpAndAfterTwoWithinAnHour() throws Exception {
        logIn();
        // The push "000002" opens the take-out screen.
        Intent push = new Intent(app, GCMDialogActivity.class).putExtra("content", "外帶新品上市").putExtra("functionId", "000002");
        Robolectric.buildActivity(GCMDialogActivity.class, push).setup();
        // The push dialog's positive button carries out the push's function.
        positive();
        OrderStoreActivity store = next(OrderStoreActivity.class);
        chooseStore(store, "台北市", "中山南京店");
        // First order; the next try is refused while this one awaits pickup.
        placeTakeOut(store);

        store.findViewById(R.id.btn_order).performClick();
        assertEquals("您的第一張訂單尚未完成取餐，請取餐或取消訂單後，再重新點餐！", shownMessage());
        // setOrderStatus marks the order picked up on the server, which lets the next order
        // through.
        server.setOrderStatus("112001", "0001", "已取餐");
        placeTakeOut(store);
        server.setOrderStatus("112001", "0002", "已取餐");

        // The third within the hour is refused on the device, before any request.
        server.stop();
        store.findViewById(R.id.btn_order).performClick();
        assertEquals("您點餐的次數已達上限！", dialogMessage());
    }

    @Test
    public void myOrdersListsTodaysOrdersOfThisMemberWithTheirStates() throws Exception {
        OrderInfoActivity info = placeTakeOut(takeOutStore());
        JSONArray saved = new JSONArray(PreferenceManager.getOrderList(app));
        // Round-tripping through toString makes copies, so put leaves the saved order alone; this
        // copy is dated 86400000 ms (one day) earlier.
        JSONObject yesterdays = new JSONObject(saved.getJSONObject(0).toString()).put("created_at",
                new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(new Date(System.currentTimeMillis() - 86400000L)));
        // A second copy belongs to another member and has its own number.
        JSONObject anothers = new JSONObject(saved.getJSONObject(0).toString()).put("uid", "U0002").put("take_no", "0009");
        PreferenceManager.setOrderList(app, saved.put(yesterdays).put(anothers).toString());

        info.onBackPressed();
        MainActivity main = next(MainActivity.class);
        main.findViewById(R.id.btn_history).performClick();
        OrderListActivity orders = next(OrderListActivity.class);
        ListView list = (ListView) orders.findViewById(R.id.order_list);
        waitUntil(() -> list.getAdapter() != null);
        // Of the three saved orders, only this member's order of today is listed.
        assertEquals(1, list.getCount());
        assertEquals("0001", ((TextView) row(list, 0).findViewById(R.id.text_order_no)).getText().toString());
        assertEquals("已點餐", ((TextView) row(list, 0).findViewById(R.id.btn_order_status)).getText().toString());
        // Yesterday's order is dropped from the device.
        assertEquals(2, new JSONArray(PreferenceManager.getOrderList(app)).length());

        server.setOrderStatus("112001", "0001", "已取餐");
        // On the order list, the btn_reload title button fetches the current statuses.
        titleButton(orders, R.id.btn_reload).performClick();
        waitUntil(() -> "已取餐".equals(((TextView) row(list, 0).findViewById(R.id.btn_order_status)).getText().toString()));
        // A picked-up order still opens its detail.
        row(list, 0).findViewById(R.id.btn_order_status).performClick();
        assertEquals("0001", text(next(OrderInfoActivity.class), R.id.text_order_no));

        // A pull to refresh that finds no order of today left stops its spinner.
        PreferenceManager.setOrderList(app, new JSONArray().put(yesterdays).toString());
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) orders.findViewById(R.id.swipe_refresh_layout);
        // The spinner is turned on first so the test can see the listener turn it off.
        swipe.setRefreshing(true);
        // SwipeRefreshLayout offers no getter for its listener, so the private mListener field is
        // read by reflection and called as a pull would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void orderDetailFetchesTheMenuWhenNoneIsHeldAndShowsTheSavedLines() throws Exception {
        // 雪花牛 and, from the drinks category, 鮮奶茶.
        confirmToGo(takeOutStore(), new int[] {0, 0}, new int[] {2, 0}).findViewById(R.id.btn_send).performClick();
        // Waits for the detail that sending opened, before the held data is cleared.
        loadedDetail();
        // As after a restart of the app: nothing held.
        DataHolder.getInstance().setOrderMenu(null);
        DataHolder.getInstance().setOrderInfo(null);

        // The list then opens the first order's detail, which must fetch the menu again to name
        // its lines.
        OrderInfoActivity info = firstOrderDetail();
        assertEquals("[1 雪花牛 150]", lines(info, R.id.grid_alacarte).toString());
        assertEquals(1, lines(info, R.id.grid_drink).size());
        assertTrue(lines(info, R.id.grid_drink).get(0).startsWith("1 鮮奶茶 "));
        // The total is the sum of the saved lines: 150 for the à-la-carte item plus the drink's
        // price.
        assertEquals("195元", text(info, R.id.text_price));
    }

    @Test
    public void orderDetailTakesItsOwnStoresMenuAndNoOtherOrdersLines() throws Exception {
        // 梅花豬, which store 112003 has sold out.
        confirmToGo(takeOutStore(), new int[] {0, 1}).findViewById(R.id.btn_send).performClick();
        loadedDetail();
        // A dine-in order begun at store 112003 holds that store's menu.
        DataHolder.getInstance().setOrderMenu(null);
        // Building a dine-in menu for store 112003 leaves that store's menu in DataHolder, so the
        // detail below must not reuse a menu belonging to another store.
        Robolectric.buildActivity(OrderMenuActivity.class, new Intent(app, OrderMenuActivity.class).putExtra("storeno", "112003")
                .putExtra("type", "dinein").putExtra("channelno", "1").putExtra("adultcount", "2").putExtra("childcount", "0")).setup();
        waitUntil(() -> DataHolder.getInstance().getOrderMenu() != null);

        // An order of a store since closed, whose menu the server no longer has. Not among the
        // saved orders, it keeps its own type and shows no other order's lines.
        Intent closed = new Intent(app, OrderInfoActivity.class).putExtra("order_info",
                new JSONArray(PreferenceManager.getOrderList(app)).getJSONObject(0).put("store_no", "112999").toString());
        // The order_info extra carries the first saved order with its store number changed to
        // 112999.
        OrderInfoActivity gone = Robolectric.buildActivity(OrderInfoActivity.class, closed).setup().get();
        // The detail takes its type from the order itself.
        assertEquals("外帶", text(gone, R.id.text_order_type));
        assertEquals("查無此門市", shownMessage());
        assertTrue(lines(gone, R.id.grid_alacarte).isEmpty());
        // Among them, it shows the server's answer in place of its lines.
        String saved = PreferenceManager.getOrderInfoList(app);
        // The saved details now name store 112999 as well; they are restored before the last
        // check.
        PreferenceManager.setOrderInfoList(app, saved.replace("\"StoreNo\":\"112001\"", "\"StoreNo\":\"112999\""));
        gone = Robolectric.buildActivity(OrderInfoActivity.class, closed).setup().get();
        assertEquals("查無此門市", shownMessage());
        assertTrue(lines(gone, R.id.grid_alacarte).isEmpty());
        PreferenceManager.setOrderInfoList(app, saved);

        OrderInfoActivity info = firstOrderDetail();
        // The detail uses store 112001's menu, which still lists this item.
        assertEquals("[1 梅花豬 110]", lines(info, R.id.grid_alacarte).toString());
    }

    @Test
    public void cancelledOrderShowsAsCancelledInTheList() throws Exception {
        OrderInfoActivity info = placeTakeOut(takeOutStore());
        info.findViewById(R.id.btn_cancel).performClick();
        // Cancelling, confirmed with the dialog's positive button, leads to the order list.
        positive();
        OrderListActivity orders = next(OrderListActivity.class);
        ListView list = (ListView) orders.findViewById(R.id.order_list);
        waitUntil(() -> list.getAdapter() != null);
        assertEquals("已取消", ((TextView) row(list, 0).findViewById(R.id.btn_order_status)).getText().toString());
        // A cancelled order no longer opens.
        row(list, 0).findViewById(R.id.btn_order_status).performClick();
        // Tapping a cancelled order's status starts no activity.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void dineInCapsMainCoursesAtTheGuestsABigPotAtOneSoupAndAnItemAtSix() throws Exception {
        // A big pot for two adults allows at most two main courses.
        OrderMenuActivity menu = dineInMenu(R.id.radioButton_big, 2, 0);
        View combo = tab(menu, 0);
        clickRow(list(combo, R.id.list_category), 0);
        plus(list(combo, R.id.list_item), 0);
        plus(list(combo, R.id.list_item), 0);
        // The third main course is refused, and the count of the item tapped stays 0.
        plus(list(combo, R.id.list_item), 1);
        assertEquals("您選擇的套餐數量超過用餐人數！請重新選擇！", shownMessage());
        assertEquals("0", text(row(list(combo, R.id.list_item), 1).findViewById(R.id.text_count)));
        // Back to one main course; a pick from the second combo category is then refused as well.
        row(list(combo, R.id.list_item), 0).findViewById(R.id.btn_minus).performClick();
        clickRow(list(combo, R.id.list_category), 1);
        plus(list(combo, R.id.list_item), 0);
        assertEquals("一大鍋只需選一種湯底喔！請重新選擇！", shownMessage());
        assertEquals("0", text(row(list(combo, R.id.list_item), 0).findViewById(R.id.text_count)));

        View alacarte = tab(menu, 1);
        clickRow(list(alacarte, R.id.list_category), 0);
        // Seven taps on one item: the seventh is refused and the count stops at 6.
        for (int i = 0; i < 7; i++)
            plus(list(alacarte, R.id.list_item), 0);
        assertEquals("每一個品項最多只能點6份喔", shownMessage());
        assertEquals("6", text(row(list(alacarte, R.id.list_item), 0).findViewById(R.id.text_count)));
    }

    @Test
    public void takeOutCapsMainCoursesAtSixAndSideDishesMustMatchThem() throws Exception {
        takeOutStore().findViewById(R.id.btn_order).performClick();
        OrderMenuActivity menu = loadedMenu();
        View combo = tab(menu, 0);
        clickRow(list(combo, R.id.list_category), 0);
        // Take-out caps main courses at 6 instead of at the party size.
        for (int i = 0; i < 7; i++)
            plus(list(combo, R.id.list_item), 0);
        assertEquals("目前APP僅提供預點6份以內餐點！如超過請致電門市，或重新修改數量！", shownMessage());
        assertEquals("6", text(row(list(combo, R.id.list_item), 0).findViewById(R.id.text_count)));
        // The button label asks for as many side dishes as there are main courses.
        assertEquals("請選6份副食", text(combo.findViewById(R.id.btn_next)));

        // The dialog takes no more side dishes than main courses.
        chooseSideDishes(combo, 0, 9);
        assertEquals("修改副食", text(combo.findViewById(R.id.btn_next)));
        // One main course fewer leaves six side dishes against five, so the label asks to cancel
        // one.
        row(list(combo, R.id.list_item), 0).findViewById(R.id.btn_minus).performClick();
        assertEquals("請取消1份副食", text(combo.findViewById(R.id.btn_next)));
        titleButton(menu, R.id.btn_reload).performClick();
        assertEquals("您已點了\n﹝主餐﹞5份\n﹝副食﹞6份\n數量不符，請重新選擇！\n1份套餐需點﹝主餐﹞﹝副食﹞各1份", shownMessage());
        combo.findViewById(R.id.btn_next).performClick();
        Dialog sideDishes = ShadowDialog.getLatestDialog();
        // Removing one side dish in the dialog makes the counts equal, so the step proceeds to
        // drinks.
        row((ListView) sideDishes.findViewById(R.id.list_side_dish), 0).findViewById(R.id.btn_minus).performClick();
        sideDishes.findViewById(R.id.btn_ok).performClick();
        titleButton(menu, R.id.btn_reload).performClick();
        next(OrderDrinkActivity.class);
    }

    @Test
    public void dineInDrinksMustMatchTheGuests() throws Exception {
        // A single pot for 2 adults and 1 child makes 3 guests, so 3 drinks are asked for.
        OrderMenuActivity menu = dineInMenu(R.id.radioButton_single, 2, 1);
        OrderDrinkActivity drinks = drinksAfterCombos(menu, 0);
        assertEquals("您的內用人數為3位\n請選擇飲品3杯", text(drinks, R.id.text_description));
        ListView list = (ListView) drinks.findViewById(R.id.drink_list);
        for (int i = 0; i < 4; i++)
            plus(list, 0);
        // Four taps, but the count is capped at 3.
        assertEquals("3", text(row(list, 0).findViewById(R.id.text_count)));
        row(list, 0).findViewById(R.id.btn_minus).performClick();
        // Two drinks for three guests are refused; a third drink of another kind lets the step
        // pass.
        titleButton(drinks, R.id.btn_reload).performClick();
        assertEquals("您點的飲品數量不正確！請重新選擇！", shownMessage());
        plus(list, 1);
        titleButton(drinks, R.id.btn_reload).performClick();
        next(OrderConfirmActivity.class);
    }

    @Test
    public void alacarteWithoutAComboNeeds218AndEachFull218EarnsAPot() throws Exception {
        OrderMenuActivity menu = dineInMenu(R.id.radioButton_single, 4, 0);
        View alacarte = tab(menu, 1);
        clickRow(list(alacarte, R.id.list_category), 0);
        // 150 alone is under 218, so the order is refused without a combo.
        plus(list(alacarte, R.id.list_item), 0);
        titleButton(menu, R.id.btn_reload).performClick();
        assertEquals("如未選擇套餐，單點至少須滿218元才可送出訂單！", shownMessage());

        // 150 + 110 = 260 reaches 218 and earns one pot.
        plus(list(alacarte, R.id.list_item), 1);
        titleButton(menu, R.id.btn_reload).performClick();
        OrderStockActivity stock = next(OrderStockActivity.class);
        assertEquals("單點滿218元\n可選擇湯底1鍋", text(stock, R.id.text_description));
        // Back returns to the menu with the chosen items kept.
        titleButton(stock, R.id.btn_back).performClick();

        // Now three of the first item and one of the second: 450 + 110 = 560, and 560 / 218 rounds
        // down to 2.
        plus(list(alacarte, R.id.list_item), 0);
        plus(list(alacarte, R.id.list_item), 0);
        titleButton(menu, R.id.btn_reload).performClick();
        stock = next(OrderStockActivity.class);
        // 560 earns two pots, and no more are taken.
        assertEquals("單點滿218元\n可選擇湯底2鍋", text(stock, R.id.text_description));
        ListView pots = (ListView) stock.findViewById(R.id.stock_list);
        // Three taps on a pot, capped at the two earned.
        for (int i = 0; i < 3; i++)
            plus(pots, 0);
        assertEquals("2", text(row(pots, 0).findViewById(R.id.text_count)));
        // A row drawn again shows the count chosen, not yet kept with the order.
        assertEquals("2", text(pots.getAdapter().getView(0, null, pots).findViewById(R.id.text_count)));
        titleButton(stock, R.id.btn_reload).performClick();
        next(OrderDrinkActivity.class);
        // The kept order maps pot S101 to 2.
        assertEquals("{S101=2}", DataHolder.getInstance().getOrderInfo().getAlacarteStockOrderList().toString());
    }

    @Test
    public void takeOutAlacarteOf218EarnsOnePotTakenWithATap() throws Exception {
        takeOutStore().findViewById(R.id.btn_order).performClick();
        OrderMenuActivity menu = loadedMenu();
        View alacarte = tab(menu, 1);
        clickRow(list(alacarte, R.id.list_category), 0);
        plus(list(alacarte, R.id.list_item), 0);
        plus(list(alacarte, R.id.list_item), 1);
        titleButton(menu, R.id.btn_reload).performClick();
        OrderStockActivity stock = next(OrderStockActivity.class);
        assertEquals("單點滿218元\n可選擇湯底1鍋", text(stock, R.id.text_description));
        // With one pot earned, tapping its row chooses it and goes straight to confirmation.
        clickRow((ListView) stock.findViewById(R.id.stock_list), 1);

        OrderConfirmActivity confirm = next(OrderConfirmActivity.class);
        assertEquals("[1 個人昆布鍋 248]", lines(confirm, R.id.grid_stock).toString());
        // 150 + 110 + 248 = 508.
        assertEquals("$508元", text(confirm, R.id.text_estimate_price));
        confirm.findViewById(R.id.btn_send).performClick();
        OrderInfoActivity info = next(OrderInfoActivity.class);
        assertEquals("[1 個人昆布鍋 248]", lines(info, R.id.grid_stock).toString());
    }

    @Test
    public void aMenuOpenedWhileTheKeptStoresCannotBeReadStillLoads() throws Exception {
        logIn();
        // The kept store list holds one store that has only a store number.
        PreferenceManager.setStoreList(app, "{\"store_list\": [{\"storeNo\": \"112001\"}]}");
        OrderMenuActivity menu = Robolectric.buildActivity(OrderMenuActivity.class, new Intent(app, OrderMenuActivity.class)
                .putExtra("storeno", "112001").putExtra("type", "togo")).setup().get();
        waitUntil(() -> DataHolder.getInstance().getOrderInfo() != null);
        View alacarte = tab(menu, 1);
        clickRow(list(alacarte, R.id.list_category), 0);
        // The menu still loads, with store 112001's two items in the first category.
        assertEquals(2, list(alacarte, R.id.list_item).getCount());
    }

    @Test
    public void storesSortByZipCodeWithThoseLackingOneLast() {
        List<StoreInfo> stores = new ArrayList<>();
        for (String zipCode : new String[] {"330", null, "104", null, "220"})
            stores.add(new StoreInfo(String.valueOf(zipCode), "", zipCode, "", "", 0, 0, "", "", "", "", "", "Y"));
        Collections.sort(stores);
        List<String> zipCodes = new ArrayList<>();
        for (StoreInfo store : stores)
            zipCodes.add(store.getZipCode());
        // Stores are sorted by zip code in ascending order, with those lacking one last.
        assertEquals(Arrays.asList("104", "220", "330", null, null), zipCodes);
    }

    @Test
    public void cancellingAPickedUpOrderShowsTheServersMessage() throws Exception {
        OrderInfoActivity info = placeTakeOut(takeOutStore());
        // The order is marked picked up on the server after it was sent.
        server.setOrderStatus("112001", "0001", "已取餐");
        info.findViewById(R.id.btn_cancel).performClick();
        positive();
        // The server's message is shown, and no screen starts.
        assertEquals("此訂單已取餐，無法取消", shownMessage());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void anOrderSentAfterLoggingInElsewhereLogsThisDeviceOut() throws Exception {
        // The confirmation is reached before the token is ended elsewhere.
        OrderConfirmActivity confirm = confirmToGo(takeOutStore(), new int[] {0, 0});

        logInElsewhere();

        confirm.findViewById(R.id.btn_send).performClick();
        confirmLoggedOutElsewhere();
        // The refused order is not saved.
        assertTrue(PreferenceManager.getOrderList(app).isEmpty());
    }

    // ---- helpers ----

    /** Logs in to the scanner and hands it an order code of the store (it ends in 9999). */
    private QRCodeOrderActivity scanOrderCode(String storeNo) throws Exception {
        // Camera permission is granted for the scanner, which logIn("QRCode") opens after logging
        // in.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        logIn("QRCode");
        QRCodeActivity scanner = next(QRCodeActivity.class);
        // The scanner loads the stores the menu screen names.
        waitUntil(() -> DataHolder.getInstance().getStoreInfoList() != null);
        // The scanned text is a URL built from the store number followed by "0042" and "9999"; its
        // store number decides whose menu follows.
        scan(scanner, "https://order.example/qr/" + storeNo + "0042" + "9999");
        return next(QRCodeOrderActivity.class);
    }

    /** Scans store 112001's order code and goes on to its menu with the given pot and party. */
    private OrderMenuActivity dineInMenu(int pot, int adults, int children) throws Exception {
        // Store 112001 is used here, and its menu is the one whose prices the tests work with.
        QRCodeOrderActivity choice = scanOrderCode("112001");
        ((RadioButton) choice.findViewById(pot)).setChecked(true);
        ((NumberPicker) choice.findViewById(R.id.numberPicker_adult)).setValue(adults);
        ((NumberPicker) choice.findViewById(R.id.numberPicker_child)).setValue(children);
        choice.findViewById(R.id.btn_next).performClick();
        return loadedMenu();
    }

    /** Logs in through the take-out gate of LoginActivity and waits for the stores. */
    private OrderStoreActivity takeOutStore() throws Exception {
        logIn("Order_togo");
        OrderStoreActivity store = next(OrderStoreActivity.class);
        chooseStore(store, "台北市", "中山南京店");
        return store;
    }

    /** Picks a city in the spinner, which then lists its stores, and one of those. */
    private static void chooseStore(OrderStoreActivity store, String city, String storeName) throws Exception {
        // The spinner first lists cities, then the chosen city's stores; its prompt shows which
        // list it holds, so each step waits for the prompt.
        Spinner spinner = (Spinner) store.findViewById(R.id.spinner);
        waitUntil(() -> "選擇縣市".equals(String.valueOf(spinner.getPrompt())));
        spinner.setSelection(positionOf(spinner, city));
        waitUntil(() -> "外帶店鋪".equals(String.valueOf(spinner.getPrompt())));
        spinner.setSelection(positionOf(spinner, storeName));
        // Waits until the selection has taken effect.
        waitUntil(() -> spinner.getSelectedItem().toString().equals(storeName));
    }

    /**
     * Answers the index of the first item whose text equals the given one, or -1 if none does.
     */
    private static int positionOf(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(item))
                return i;
        }
        return -1;
    }

    /** Orders one 雪花牛 to go at the chosen store and sends it. */
    private static OrderInfoActivity placeTakeOut(OrderStoreActivity store) throws Exception {
        // Category 0, item 0: one item to go, below 218 and without a combo.
        confirmToGo(store, new int[] {0, 0}).findViewById(R.id.btn_send).performClick();
        return next(OrderInfoActivity.class);
    }

    /**
     * Orders one of each à-la-carte {category, item} to go at the chosen store: below 218 without
     * a combo this goes straight to the confirmation.
     */
    private static OrderConfirmActivity confirmToGo(OrderStoreActivity store, int[]... items) throws Exception {
        store.findViewById(R.id.btn_order).performClick();
        OrderMenuActivity menu = loadedMenu();
        View alacarte = tab(menu, 1);
        // Each pair is {category, item}; the category is opened and then the item is tapped once.
        for (int[] item : items) {
            clickRow(list(alacarte, R.id.list_category), item[0]);
            plus(list(alacarte, R.id.list_item), item[1]);
        }
        titleButton(menu, R.id.btn_reload).performClick();
        return next(OrderConfirmActivity.class);
    }

    /** My orders opened afresh, then its first order's detail once its à-la-carte lines show. */
    private static OrderInfoActivity firstOrderDetail() throws Exception {
        // A freshly built list reads the saved orders, so it reflects every change made since.
        OrderListActivity orders = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        ListView list = (ListView) orders.findViewById(R.id.order_list);
        waitUntil(() -> list.getAdapter() != null);
        row(list, 0).findViewById(R.id.btn_order_status).performClick();
        return loadedDetail();
    }

    /** The order detail just opened, once its menu has come and its à-la-carte lines show. */
    private static OrderInfoActivity loadedDetail() throws Exception {
        OrderInfoActivity info = next(OrderInfoActivity.class);
        // The à-la-carte grid fills only once the menu has arrived.
        waitUntil(() -> !lines(info, R.id.grid_alacarte).isEmpty());
        return info;
    }

    private static OrderMenuActivity loadedMenu() throws Exception {
        OrderMenuActivity menu = next(OrderMenuActivity.class);
        // DataHolder's order info is set once the menu has loaded, and the tab helpers rely on it.
        waitUntil(() -> DataHolder.getInstance().getOrderInfo() != null);
        return menu;
    }

    /**
     * Takes one of each given combo of the first category and as many of the first side dish, then
     * goes on to the drinks.
     */
    private static OrderDrinkActivity drinksAfterCombos(OrderMenuActivity menu, int... combos) throws Exception {
        View combo = tab(menu, 0);
        clickRow(list(combo, R.id.list_category), 0);
        for (int position : combos)
            plus(list(combo, R.id.list_item), position);
        // One side dish per combo, combos.length in all, so the counts match and the drinks step
        // opens.
        chooseSideDishes(combo, 0, combos.length);
        titleButton(menu, R.id.btn_reload).performClick();
        return next(OrderDrinkActivity.class);
    }

    /** Opens the side-dish dialog of the combo tab, adds count of one side dish and confirms. */
    private static void chooseSideDishes(View combo, int position, int count) throws Exception {
        // The combo tab's btn_next opens the side-dish dialog.
        combo.findViewById(R.id.btn_next).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int i = 0; i < count; i++)
            plus((ListView) dialog.findViewById(R.id.list_side_dish), position);
        dialog.findViewById(R.id.btn_ok).performClick();
    }

    /** The message of the dialog shown, which is then closed. */
    private static String shownMessage() throws Exception {
        String message = dialogMessage();
        ShadowDialog.getLatestDialog().dismiss();
        return message;
    }

    /** Presses the positive button of the dialog on top. */
    private static void positive() throws Exception {
        // Waits for a showing AlertDialog, since the dialog may come only after an asynchronous
        // reply.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The view of an OrderMenuActivity tab: 0 the combos, 1 à la carte. */
    private static View tab(OrderMenuActivity menu, int position) throws Exception {
        // Both tab fragments must exist before one is picked.
        waitUntil(() -> menu.getSupportFragmentManager().getFragments().size() == 2);
        for (Fragment fragment : menu.getSupportFragmentManager().getFragments()) {
            // Position 0 selects the combo fragment, and any other position selects the other one.
            if ((position == 0) == (fragment instanceof OrderComboFragment))
                return fragment.getView();
        }
        return null;
    }

    private static ListView list(View parent, int id) {
        return (ListView) parent.findViewById(id);
    }

    /** The laid-out row of a list at a position. */
    private static View row(ListView list, int position) throws Exception {
        // getChildAt takes an index among laid-out rows, which start at the first visible
        // position: position 3 with first visible 1 is child 2. The wait holds until that child
        // exists.
        waitUntil(() -> list.getChildCount() > position - list.getFirstVisiblePosition());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void clickRow(ListView list, int position) throws Exception {
        // performItemClick runs the list's item listener as a tap on the row would.
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
    }

    private static void plus(ListView list, int position) throws Exception {
        row(list, position).findViewById(R.id.btn_plus).performClick();
    }

    private static int positionOf(ListView stores, String storeNo) throws Exception {
        // Waits for the stores to load, then matches rows by StoreInfo.getID.
        waitUntil(() -> stores.getCount() > 0);
        for (int i = 0; i < stores.getCount(); i++) {
            if (((StoreInfo) stores.getItemAtPosition(i)).getID().equals(storeNo))
                return i;
        }
        return -1;
    }

    private static View titleButton(AppCompatActivity activity, int id) {
        // The same action-bar lookup as in MemberTest, answered as a plain View.
        return activity.getSupportActionBar().getCustomView().findViewById(id);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The order_item rows of a grid as "count name price". */
    private static List<String> lines(Activity activity, int gridId) {
        // Each child of the grid is an order row with count, name and price views; a child missing
        // any of them would make this throw.
        ViewGroup grid = (ViewGroup) activity.findViewById(gridId);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            lines.add(((TextView) item.findViewById(R.id.text_count)).getText() + " "
                    + ((TextView) item.findViewById(R.id.text_name)).getText() + " "
                    + ((TextView) item.findViewById(R.id.text_price)).getText());
        }
        return lines;
    }
}
