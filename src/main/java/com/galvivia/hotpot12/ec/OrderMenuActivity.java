/*
 * Shows a store's order menu and starts a new order. onCreate sets up the title bar, makes sure
 * the shared DataHolder has the store list, and fills the store, type and channel labels from
 * intent extras. It then calls getMenu, which posts the store number to the product API. On
 * success the reply is parsed by the init parsers into an OrderMenu, which is published to
 * DataHolder, and initOrderInfo builds an OrderInfo with all counts at zero before the tabs and
 * pager are attached. The title bar's next button reads that shared OrderInfo and OrderMenu to
 * check the counts and pick the drink, stock or confirm screen.
 */
package com.galvivia.hotpot12.ec;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderMenuActivity extends AppCompatActivity {
    /**
     * Set only by a successful menu reply in getMenu, and the same object is handed to DataHolder,
     * which is where the rest of this class reads it from.
     */
    OrderMenu orderMenu;

    /**
     * Assigned only when the menu loads successfully; until then no adapter is attached.
     */
    private ViewPager viewPager;

    /**
     * Filled by the store lookup in onCreate and read later by initOrderInfo when it builds the
     * OrderInfo; each stays null when no stored store matches the "storeno" extra.
     */
    private String storeName, storeAddress, storeTelephone;

    /**
     * The intent must carry a "type" extra, since its value is compared with equals here, in
     * initTitleBar and in initOrderInfo. For dine-in it must also carry "channelno", "adultcount"
     * and "childcount", the last two as decimal integer text. The labels are filled before getMenu
     * runs so that the store fields are ready when its callback builds the order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_menu);

        // Runs after setContentView and installs the custom title bar whose back button
        // onBackPressed later clicks.
        initTitleBar();

        TextView tv = findViewById(R.id.text_store_name);
        // When DataHolder already holds a list, the saved JSON is not read again.
        if (DataHolder.getInstance().getStoreInfoList() == null) {
            try {
                // The saved text is expected to be an object with a "store_list" array, and each
                // element needs all thirteen keys below, with "lat" and "lng" as numbers. Any
                // missing key throws before setStoreInfoList is reached, so nothing is stored and
                // the lookup loop below finds a null list.
                JSONObject storeData = new JSONObject(PreferenceManager.getStoreList(this));
                JSONArray storeArray = storeData.getJSONArray("store_list");

                List<StoreInfo> storeList = new ArrayList<>();

                for (int i = 0; i < storeArray.length(); ++i) {
                    JSONObject store = storeArray.getJSONObject(i);

                    // Arguments follow the constructor's parameter order, so the keys must be kept
                    // in step with it if either side changes.
                    StoreInfo storeInfo = new StoreInfo(store.getString("storeNo"),
                            store.getString("storeName"),
                            store.getString("zipCode"),
                            store.getString("city"),
                            store.getString("address"),
                            store.getDouble("lat"),
                            store.getDouble("lng"),
                            store.getString("biz_hours_desc"),
                            store.getString("tel"),
                            store.getString("parking"),
                            store.getString("trans"),
                            store.getString("content"),
                            store.getString("is_qms_device")
                            );

                    storeList.add(storeInfo);
                }

                DataHolder.getInstance().setStoreInfoList(storeList);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The store is matched by the "storeno" extra. If nothing matches, or the saved list could
        // not be read, the name, address and telephone stay null and the label keeps its layout
        // text.
        for (int i = 0; DataHolder.getInstance().getStoreInfoList() != null && i < DataHolder.getInstance().getStoreInfoList().size(); ++i) {
            // The list is read again from DataHolder on every step, and the loop stops at the
            // first store whose ID equals the extra, so a later store with the same ID is never
            // used.
            if (DataHolder.getInstance().getStoreInfoList().get(i).getID()
                    .equals(getIntent().getStringExtra("storeno"))) {
                storeName = DataHolder.getInstance().getStoreInfoList().get(i).getName();
                storeAddress = DataHolder.getInstance().getStoreInfoList().get(i).getAddress();
                storeTelephone = DataHolder.getInstance().getStoreInfoList().get(i).getTelephone();
                tv.setText(storeName);
                break;
            }
        }

        // The same TextView variable is reused, first for the type label and then for the channel
        // label.
        tv = findViewById(R.id.text_type);
        tv.setVisibility(View.VISIBLE);
        // Only the two known order types set any text; any other type leaves the label visible
        // with its layout text.
        if (getIntent().getStringExtra("type").equals(OrderInfo.ORDER_TYPE_TOGO)) {
            tv.setText("外帶");
            // INVISIBLE hides the label but keeps its space in the layout, unlike GONE.
            if (AppConfig.HideStayInTypeInOrderMenu) {
                tv.setVisibility(View.INVISIBLE);
            }
        }
        else if (getIntent().getStringExtra("type").equals(OrderInfo.ORDER_TYPE_DINEIN)) {
            // The counts are joined here as the raw extra strings; initOrderInfo parses them as
            // integers later.
            tv.setText("內用-" + getIntent().getStringExtra("adultcount") + "大" +
                    getIntent().getStringExtra("childcount") + "小");

            tv = findViewById(R.id.text_channel);
            tv.setVisibility(View.VISIBLE);
            // Only "1" and "2" set text; any other channel leaves the now visible label with its
            // layout text. initOrderInfo maps the same two values to the single and big channels.
            if (getIntent().getStringExtra("channelno").equals("1")) {
                tv.setText("個人鍋");
            }
            else if (getIntent().getStringExtra("channelno").equals("2")) {
                tv.setText("一大鍋");
            }
        }

        // Called last so that storeName, storeAddress and storeTelephone are already set when its
        // success callback calls initOrderInfo.
        getMenu();
    }

    /**
     * Sends the system back key through the title bar's back button, so both paths end in the same
     * finish(). It relies on initTitleBar having installed the custom view that holds btn_back.
     */
    @Override
    public void onBackPressed() {
        Button btn = (Button)(getSupportActionBar().getCustomView().findViewById(R.id.btn_back));
        btn.performClick();
    }

    /**
     * Replaces the default action bar title with the titlebar layout and wires its buttons: back
     * finishes the activity, info is hidden, and the reload button becomes the next-step button
     * that checks the order and picks the next screen.
     */
    private void initTitleBar() {
        ActionBar actionBar =  getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(R.layout.titlebar);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        // The custom view's parent is taken as a Toolbar, and its content insets are set to zero
        // so the custom layout is not indented from either edge.
        View v = getSupportActionBar().getCustomView();
        Toolbar parent = (Toolbar) v.getParent();
        parent.setContentInsetsAbsolute(0, 0);

        TextView tv = v.findViewById(R.id.text_toolbar_title);
        // Only the two known order types change the title; any other type leaves the layout text.
        if (getIntent().getStringExtra("type").equals(OrderInfo.ORDER_TYPE_TOGO)) {
            tv.setText("外帶點餐");
        }
        else if (getIntent().getStringExtra("type").equals(OrderInfo.ORDER_TYPE_DINEIN)) {
            tv.setText("內用預點");
        }
        tv.setBackground(null);

        Button btn = v.findViewById(R.id.btn_back);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OrderMenuActivity.this.finish();
            }
        });
        btn = v.findViewById(R.id.btn_info);
        btn.setVisibility(View.GONE);

        // The reload button is reused as the next-step button. Its new LayoutParams pin it to the
        // parent's end, centred vertically, 50dp wide with a 20dp right margin. applyDimension
        // converts these with the screen density, so at a density of 2.0 they become 100 and 40
        // pixels, truncated by the int cast.
        btn = v.findViewById(R.id.btn_reload);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
        params.rightMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        btn.setLayoutParams(params);
        btn.setBackground(null);
        btn.setText("下一步");
        // All routing reads the shared OrderInfo and OrderMenu from DataHolder, so it reflects
        // whatever counts are held there at click time.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each combo needs one main course and one side dish, so the two counts must match
                // before anything else is checked. For example, 2 main courses and 1 side dish
                // shows the reminder with both numbers and the click ends without navigating,
                // while 0 and 0 passes.
                int sidecount = DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getSideDishCount();
                if (DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getMainCourseCount() != sidecount) {
                    MessageDialog.showMessage(OrderMenuActivity.this,
                            "貼心提醒",
                            "您已點了\n﹝主餐﹞" + DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getMainCourseCount() + "份\n﹝副食﹞" + sidecount + "份\n數量不符，請重新選擇！\n1份套餐需點﹝主餐﹞﹝副食﹞各1份");
                    return;
                }

                if (DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getMainCourseCount() > 0) {
                    String stockNo;
                    Map<String, Map<String, Integer>> mainCourseMap = DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getMainCourseList();
                    for (Iterator<String> it = mainCourseMap.keySet().iterator(); it.hasNext(); ) {
                        stockNo = it.next();

                        if (DataHolder.getInstance().getOrderInfo().getType().equals(OrderInfo.ORDER_TYPE_DINEIN) &&
                                DataHolder.getInstance().getOrderInfo().getChannelName().equals(OrderInfo.CHANNEL_NAME_BIG)){
                            for (int j = 0; j < DataHolder.getInstance().getOrderMenu().getMulti_combo().getStocks().size(); ++j) {
                                if (stockNo.equals(DataHolder.getInstance().getOrderMenu().getMulti_combo().getStocks().get(j).getNo())) {

                                    OrderMenu.Stock stock = DataHolder.getInstance().getOrderMenu().getMulti_combo().getStocks().get(j);

                                    break;
                                }
                            }
                        }
                        else {
                            for (int j = 0; j < DataHolder.getInstance().getOrderMenu().getSingle_combo().getStocks().size(); ++j) {
                                if (stockNo.equals(DataHolder.getInstance().getOrderMenu().getSingle_combo().getStocks().get(j).getNo())) {

                                    OrderMenu.Stock stock = DataHolder.getInstance().getOrderMenu().getSingle_combo().getStocks().get(j);

                                    break;
                                }
                            }
                        }

                    }
                }

                // Stays null when the order type or channel matches none of the branches below,
                // and then the click does nothing.
                Intent intent = null;

                // The value from getAlacartePrice is the only amount compared with 218 in the
                // branches below.
                double totalPrice = DataHolder.getInstance().getOrderInfo().getAlacartePrice();
                // For take-out, any main course leads to the drink screen. Without one, a total of
                // at least 218 sets the add-stock count to 1 and opens the stock screen, and a
                // lower total goes straight to the confirm screen, so take-out never stops on the
                // total.
                if (DataHolder.getInstance().getOrderInfo().getType().equals(OrderInfo.ORDER_TYPE_TOGO)) {
                    if (DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getMainCourseCount() > 0) {
                        intent = new Intent(OrderMenuActivity.this, OrderDrinkActivity.class);
                    }
                    else {
                        if (totalPrice >= 218) {
                            DataHolder.getInstance().getOrderInfo().setAddStockCount(1);
                            intent = new Intent(OrderMenuActivity.this, OrderStockActivity.class);
                        }
                        else {
                            intent = new Intent(OrderMenuActivity.this, OrderConfirmActivity.class);
                        }
                    }
                }
                else if (DataHolder.getInstance().getOrderInfo().getType().equals(OrderInfo.ORDER_TYPE_DINEIN)) {
                    // Dine-in on the CHANNEL_NAME_BIG channel follows the take-out rule, except
                    // that a total under 218 with no main course shows a reminder and stops
                    // instead of confirming.
                    if (DataHolder.getInstance().getOrderInfo().getChannelName().equals(OrderInfo.CHANNEL_NAME_BIG)) {
                        if (DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getMainCourseCount() > 0) {
                            intent = new Intent(OrderMenuActivity.this, OrderDrinkActivity.class);
                        }
                        else {
                            if (totalPrice >= 218) {
                                DataHolder.getInstance().getOrderInfo().setAddStockCount(1);
                                intent = new Intent(OrderMenuActivity.this, OrderStockActivity.class);
                            }
                            else {
                                MessageDialog.showMessage(OrderMenuActivity.this,
                                        "貼心提醒",
                                        "如未選擇套餐，單點至少須滿218元才可送出訂單！");
                                return;
                            }
                        }
                    }
                    else if (DataHolder.getInstance().getOrderInfo().getChannelName().equals(OrderInfo.CHANNEL_NAME_SINGLE)) {
                        // On the single channel, reaching the maximum number of main courses goes
                        // straight to drinks. Otherwise each full 218 of the total earns one extra
                        // stock, capped at the number of main courses still open.
                        if (DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getMainCourseCount() ==
                                DataHolder.getInstance().getOrderInfo().getMaxMainCourseCount()) {
                            intent = new Intent(OrderMenuActivity.this, OrderDrinkActivity.class);
                        }
                        else {
                            if (totalPrice >= 218) {
                                // The division and the int cast truncate: a total of 700 gives 700
                                // / 218 = 3.21, so 3. With a maximum of 4 and 2 main courses
                                // chosen, 2 remain, so the count becomes 2; a total of 300 gives 1
                                // and stays 1.
                                int count = (int)(totalPrice / 218);

                                // It is positive here because the equal case was routed to drinks
                                // just above.
                                int remainingMainCourseCount = DataHolder.getInstance().getOrderInfo().getMaxMainCourseCount() -
                                        DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getMainCourseCount();
                                if (count > remainingMainCourseCount)
                                    count = remainingMainCourseCount;

                                DataHolder.getInstance().getOrderInfo().setAddStockCount(count);
                                intent = new Intent(OrderMenuActivity.this, OrderStockActivity.class);
                            }
                            else {
                                // Below the threshold the order can still go on to drinks when at
                                // least one main course is chosen; with none it stops with the
                                // same reminder as the big channel.
                                if (DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getMainCourseCount() == 0) {
                                    MessageDialog.showMessage(OrderMenuActivity.this,
                                            "貼心提醒",
                                            "如未選擇套餐，單點至少須滿218元才可送出訂單！");
                                    return;
                                }
                                intent = new Intent(OrderMenuActivity.this, OrderDrinkActivity.class);
                            }
                        }
                    }
                }

                // Every branch that returns early has already shown its dialog, so a null here
                // only means that no branch matched.
                if (intent != null) {
                    startActivity(intent);
                }
            }
        });
    }

    public void onClick(View view) {
        view.getId();
    }

    /**
     * Loads the store's menu. The request body is a JSON object holding the "storeno" extra under
     * "store_no". A loading dialog is shown before the request starts and is dismissed first thing
     * in both callbacks.
     */
    private void getMenu() {
        JSONObject postData = new JSONObject();

        try {
            postData.put("store_no", getIntent().getStringExtra("storeno"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.show();

        // The request is only built here; execute at the end of the method sends it, and the
        // Result callbacks handle the reply.
        RestClient restClient = new RestClient(this, API.POST, APICode.GetProduct, API.GetProduct, postData.toString(),
                new RestClient.Result() {
                    @Override
                    public void Success(String response) {
                        loadingDialog.dismiss();

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Success is checked at two levels. The top-level "code" must equal
                            // HTTP_Status_OK as text, and then data.status decides between the
                            // menu, a logged-out session and a server message.
                            if (API.HTTP_Status_OK.equals(jsonObject.get("code").toString())) {
                                JSONObject json = jsonObject.getJSONObject("data");
                                String status = json.getString("status");
                                if (API.API_Status_SUCCESS.equals(status)) {
                                    JSONObject result = json.getJSONObject("result");

                                    // Each section parser catches its own JSONException and
                                    // returns what it read. A missing key in "result", such as
                                    // "multi_combo" or "drinks", throws here instead and lands in
                                    // the catch below, which shows the exception text and leaves
                                    // the menu unset.
                                    OrderMenu.Combo multi_combo = initCombo(result.getJSONObject("multi_combo"));
                                    OrderMenu.Combo single_combo = initCombo(result.getJSONObject("single_combo"));

                                    List<OrderMenu.ItemWithDescription> drinks = initDrinks(result.getJSONArray("drinks"));

                                    List<OrderMenu.Alacarte> alacarte = initAlacarte(result.getJSONArray("alacarte"));

                                    List<OrderMenu.Item> alacarteStock = initAlacarteStock(result.getJSONArray("alacarte_stock"));

                                    List<OrderMenu.Discount> discounts = initDiscount(result.getJSONArray("discount"));

                                    orderMenu = new OrderMenu(multi_combo,
                                            single_combo,
                                            drinks,
                                            alacarte,
                                            alacarteStock,
                                            discounts);

                                    // Published before initOrderInfo because that method reads the
                                    // menu back through DataHolder, not through the field.
                                    DataHolder.getInstance().setOrderMenu(orderMenu);

                                    initOrderInfo();

                                    // The tabs and pager are attached only after both the menu and
                                    // the order exist; on every other path they stay empty.
                                    TabLayout tabs = findViewById(R.id.tabs);
                                    viewPager = findViewById(R.id.pager);
                                    viewPager.setAdapter(new OrderTabsPagerAdapter(getSupportFragmentManager()));
                                    tabs.setupWithViewPager(viewPager);
                                } else if (API.API_Status_NONLOGIN.equals(status)) {
                                    CommonDialog dialog = new CommonDialog(OrderMenuActivity.this, "系統通知",
                                            "非登入狀態或已於其他裝置登入");
                                    dialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // The token and member info are blanked. MainActivity
                                            // then starts with NEW_TASK and CLEAR_TASK, which
                                            // together clear the existing task, so back does not
                                            // return here.
                                            PreferenceManager.setMemberToken(OrderMenuActivity.this, "");
                                            PreferenceManager.setMemberInfo(OrderMenuActivity.this, "");
                                            Intent intent = new Intent(OrderMenuActivity.this, MainActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                        }
                                    });
                                    dialog.show();
                                } else {
                                    // Any other status shows the server's "message" text.
                                    MessageDialog.showMessage(OrderMenuActivity.this, "系統通知", json.getString("message"));
                                }
                            } else {
                                // A code other than OK shows the top-level "error" value instead.
                                MessageDialog.showMessage(OrderMenuActivity.this, "系統通知", jsonObject.get("error").toString());
                            }
                        } catch (JSONException e) {
                            // A parse failure shows the exception text itself.
                            MessageDialog.showMessage(OrderMenuActivity.this, "系統通知", e.toString());
                        }
                    }

                    @Override
                    public void Fail(String error) {
                        // The loading dialog is dismissed first. The network dialog is posted with
                        // runOnUiThread so that it is shown on the main thread.
                        loadingDialog.dismiss();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                NetworkDialog.show(OrderMenuActivity.this,
                                        "連線異常",
                                        "您沒有連接網路或網路發生異常，請連上網路後重新再試！");
                            }
                        });
                    }
                });

        restClient.execute();
    }

    /**
     * Any missing or mistyped key in any stock, main course or side dish throws JSONException. The
     * combo then holds the stocks and side dishes read before it, as the list parsers below do.
     */
    private OrderMenu.Combo initCombo(JSONObject jsonObject) {
        // Both the normal path and the catch assign a Combo, so a JSONException never makes this
        // return null. The lists are declared outside the try so that the catch can wrap whatever
        // was read.
        OrderMenu.Combo combo = null;
        List<OrderMenu.Stock> stockList = new ArrayList<>();
        List<OrderMenu.ItemWithDescription> sideList = new ArrayList<>();
        try {
            // Both arrays are required: if either key is missing, no stock or side dish is read
            // and the combo is empty.
            JSONArray stockArray = jsonObject.getJSONArray("stock");
            JSONArray comboSideArray = jsonObject.getJSONArray("side_dish");

            for (int i = 0; i < stockArray.length(); ++i) {
                JSONObject combo_stock = stockArray.getJSONObject(i);

                JSONArray main_courseArray = combo_stock.getJSONArray("main_course");
                List<OrderMenu.ItemWithDescription> main_course = new ArrayList<>();
                OrderMenu.ItemWithDescription addl_stock = null;

                // isNull is true for a missing key or an explicit JSON null, so either case leaves
                // addl_stock null. When it is present, every field except product_desc is
                // required.
                if (!combo_stock.isNull("addl_stock")) {
                    JSONObject addl_stockObject = combo_stock.getJSONObject("addl_stock");
                    OrderMenu.Item item = new OrderMenu.Item(
                            addl_stockObject.getString("no"),
                            addl_stockObject.getString("name"),
                            addl_stockObject.getDouble("price"),
                            addl_stockObject.getString("unit"),
                            addl_stockObject.getBoolean("is_price_add"),
                            addl_stockObject.getInt("sequence"));
                    OrderMenu.Description description = new OrderMenu.Description(
                            addl_stockObject.getString("tag_type"),
                            addl_stockObject.isNull("product_desc") ? "" : addl_stockObject.getString("product_desc"),
                            addl_stockObject.getString("image_url"));

                    addl_stock = new OrderMenu.ItemWithDescription(item, description);
                }

                // Main courses keep their array order. A failure partway through drops this whole
                // stock, because the Stock is only added after all of them parse.
                for (int j = 0; j < main_courseArray.length(); ++j) {
                    JSONObject main_courseObj = main_courseArray.getJSONObject(j);
                    OrderMenu.Item item = new OrderMenu.Item(
                            main_courseObj.getString("no"),
                            main_courseObj.getString("name"),
                            main_courseObj.getDouble("price"),
                            main_courseObj.getString("unit"),
                            main_courseObj.getBoolean("is_price_add"),
                            main_courseObj.getInt("sequence"));
                    OrderMenu.Description description = new OrderMenu.Description(
                            main_courseObj.getString("tag_type"),
                            main_courseObj.isNull("product_desc") ? "" : main_courseObj.getString("product_desc"),
                            main_courseObj.getString("image_url"));

                    OrderMenu.ItemWithDescription mainCourse = new OrderMenu.ItemWithDescription(item, description);

                    main_course.add(mainCourse);
                }


                OrderMenu.Description description = new OrderMenu.Description(
                        combo_stock.getString("tag_type"),
                        combo_stock.isNull("product_desc") ? "" : combo_stock.getString("product_desc"),
                        combo_stock.getString("image_url"));

                // The stock price is read with getInt, while item prices use getDouble.
                // special_desc falls back to an empty string in the same way as product_desc.
                OrderMenu.Stock stock = new OrderMenu.Stock(
                        combo_stock.getString("no"),
                        combo_stock.getString("name"),
                        combo_stock.getInt("price"),
                        addl_stock,
                        combo_stock.getInt("addl_stock_min"),
                        main_course,
                        combo_stock.getInt("main_course_min"),
                        combo_stock.isNull("special_desc") ? "" : combo_stock.getString("special_desc"),
                        description);

                stockList.add(stock);
            }

            // Side dishes are parsed only after all stocks, so a failing stock also leaves the
            // side dish list empty.
            for (int i = 0; i < comboSideArray.length(); ++i) {
                JSONObject side = comboSideArray.getJSONObject(i);
                OrderMenu.Item item = new OrderMenu.Item(
                        side.getString("no"),
                        side.getString("name"),
                        side.getDouble("price"),
                        side.getString("unit"),
                        side.getBoolean("is_price_add"),
                        side.getInt("sequence"));
                OrderMenu.Description description = new OrderMenu.Description(
                        side.getString("tag_type"),
                        side.isNull("product_desc") ? "" : side.getString("product_desc"),
                        side.getString("image_url"));

                OrderMenu.ItemWithDescription itemWithDescription = new OrderMenu.ItemWithDescription(item, description);

                sideList.add(itemWithDescription);
            }

            combo = new OrderMenu.Combo(
                    stockList,
                    sideList);

        } catch (JSONException e) {
            e.printStackTrace();
            combo = new OrderMenu.Combo(stockList, sideList);
        }

        return combo;
    }

    /**
     * Parses each drink into an item with its description. The list is never null: an empty array
     * gives an empty list, and a bad entry stops the loop, keeping only the drinks before it.
     */
    private List<OrderMenu.ItemWithDescription> initDrinks(JSONArray array) {
        List<OrderMenu.ItemWithDescription> drinkList = new ArrayList<>();

        try {
            for (int i = 0; i < array.length(); ++i) {
                JSONObject drink = array.getJSONObject(i);

                OrderMenu.Item item = new OrderMenu.Item(
                        drink.getString("no"),
                        drink.getString("name"),
                        drink.getDouble("price"),
                        drink.getString("unit"),
                        drink.getBoolean("is_price_add"),
                        drink.getInt("sequence"));
                OrderMenu.Description description = new OrderMenu.Description(
                        drink.getString("tag_type"),
                        drink.isNull("product_desc") ? "" : drink.getString("product_desc"),
                        drink.getString("image_url"));

                OrderMenu.ItemWithDescription itemWithDescription = new OrderMenu.ItemWithDescription(item, description);

                drinkList.add(itemWithDescription);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return drinkList;
    }

    /**
     * Builds à la carte groups keyed by "gfs_guid", each holding its items in array order. A group
     * is added only after all its items and its own fields parse, so a bad item drops that group
     * and every group after it.
     */
    private List<OrderMenu.Alacarte> initAlacarte(JSONArray array) {
        List<OrderMenu.Alacarte> alacarteList = new ArrayList<>();

        try {
            for (int i = 0; i < array.length(); ++i) {
                JSONObject alacarte = array.getJSONObject(i);

                JSONArray itemArray = alacarte.getJSONArray("items");
                List<OrderMenu.ItemWithDescription> itemList = new ArrayList<>();

                for (int j = 0; j < itemArray.length(); ++j) {
                    JSONObject item_object = itemArray.getJSONObject(j);

                    OrderMenu.Item item = new OrderMenu.Item(
                            item_object.getString("no"),
                            item_object.getString("name"),
                            item_object.getDouble("price"),
                            item_object.getString("unit"),
                            item_object.getBoolean("is_price_add"),
                            item_object.getInt("sequence"));

                    OrderMenu.Description description = new OrderMenu.Description(
                            item_object.getString("tag_type"),
                            item_object.isNull("product_desc") ? "" : item_object.getString("product_desc"),
                            item_object.getString("image_url"));

                    OrderMenu.ItemWithDescription itemWithDescription = new OrderMenu.ItemWithDescription(item, description);

                    itemList.add(itemWithDescription);
                }

                OrderMenu.Alacarte alacarteGroup = new OrderMenu.Alacarte(
                        alacarte.getString("gfs_guid"),
                        alacarte.getString("name"),
                        alacarte.getInt("sequence"),
                        itemList);

                alacarteList.add(alacarteGroup);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return alacarteList;
    }

    /**
     * Unlike the other lists, these entries are plain Items with no description, so tag_type,
     * product_desc and image_url are not read.
     */
    private List<OrderMenu.Item> initAlacarteStock(JSONArray array) {
        List<OrderMenu.Item> alacarteStockList = new ArrayList<>();

        try {
            for (int i = 0; i < array.length(); ++i) {
                JSONObject alacarteStock = array.getJSONObject(i);

                OrderMenu.Item stock = new OrderMenu.Item(
                        alacarteStock.getString("no"),
                        alacarteStock.getString("name"),
                        alacarteStock.getDouble("price"),
                        alacarteStock.getString("unit"),
                        alacarteStock.getBoolean("is_price_add"),
                        alacarteStock.getInt("sequence"));

                alacarteStockList.add(stock);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return alacarteStockList;
    }

    /**
     * Each "source" element is turned into text with toString, so a number becomes its decimal
     * text. The start and end dates are kept as unparsed strings, and a bad discount keeps only
     * the discounts before it.
     */
    private List<OrderMenu.Discount> initDiscount(JSONArray array) {
        List<OrderMenu.Discount> discountList = new ArrayList<>();

        try {
            for (int i = 0; i < array.length(); ++i) {
                JSONObject discount_object = array.getJSONObject(i);

                List<String> sources = new ArrayList<>();
                JSONArray sourceArray = discount_object.getJSONArray("source");
                for (int j = 0; j < sourceArray.length(); ++j) {
                    sources.add(sourceArray.get(j).toString());
                }

                OrderMenu.Discount discount = new OrderMenu.Discount(
                        discount_object.getString("dcm_no"),
                        discount_object.getString("dcm_name"),
                        discount_object.getBoolean("is_circle"),
                        discount_object.getString("product_no"),
                        discount_object.getDouble("product_price"),
                        sources,
                        discount_object.getString("start_date"),
                        discount_object.getString("end_date"));

                discountList.add(discount);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return discountList;
    }

    /**
     * Builds a fresh OrderInfo for the loaded menu and stores it in DataHolder, replacing any
     * earlier one. It must run after setOrderMenu, since every list comes from DataHolder's menu,
     * and after the store lookup in onCreate, which supplies the store fields.
     */
    private void initOrderInfo() {
        List<String> drinkList = new ArrayList<>();
        List<String> sideDishList = new ArrayList<>();
        // Drink numbers are de-duplicated with contains, so the list keeps first appearances in
        // menu order; for example, the numbers A, B, A give [A, B].
        for (int i = 0; i < DataHolder.getInstance().getOrderMenu().getDrinks().size(); ++i) {
            if (!drinkList.contains(DataHolder.getInstance().getOrderMenu().getDrinks().get(i).getItem().getNo())) {
                drinkList.add(DataHolder.getInstance().getOrderMenu().getDrinks().get(i).getItem().getNo());
            }
        }

        // Side dishes from both combos are merged into one list, multi-combo first, and a number
        // that appears in both is listed once.
        for (int i = 0; i < DataHolder.getInstance().getOrderMenu().getMulti_combo().getSide_dish().size(); ++i) {
            if (!sideDishList.contains(DataHolder.getInstance().getOrderMenu().getMulti_combo().getSide_dish().get(i).getItem().getNo())) {
                sideDishList.add(DataHolder.getInstance().getOrderMenu().getMulti_combo().getSide_dish().get(i).getItem().getNo());
            }
        }
        for (int i = 0; i < DataHolder.getInstance().getOrderMenu().getSingle_combo().getSide_dish().size(); ++i) {
            if (!sideDishList.contains(DataHolder.getInstance().getOrderMenu().getSingle_combo().getSide_dish().get(i).getItem().getNo())) {
                sideDishList.add(DataHolder.getInstance().getOrderMenu().getSingle_combo().getSide_dish().get(i).getItem().getNo());
            }
        }

        // These defaults stay for take-out: an empty channel name and zero adults and children.
        String channelName = "";
        int adultcount = 0, childcount = 0;
        Map<String, Map<String, Integer>> mainCourseList = new HashMap<>();
        Map<String, Integer> itemCounts;
        // Each map entry goes from a stock number to a map of its main course numbers, all
        // starting at 0. Channel "1" uses the single combo and "2" the multi combo; any other
        // channel leaves both the name and the map empty. A repeated stock number keeps only the
        // last stock's inner map.
        if (getIntent().getStringExtra("type").equals(OrderInfo.ORDER_TYPE_DINEIN)) {
            if (getIntent().getStringExtra("channelno").equals("1")) {
                channelName = OrderInfo.CHANNEL_NAME_SINGLE;

                for (int i = 0; i < DataHolder.getInstance().getOrderMenu().getSingle_combo().getStocks().size(); ++i) {
                    itemCounts = new HashMap<>();
                    for (int j = 0; j < DataHolder.getInstance().getOrderMenu().getSingle_combo().getStocks().get(i).getMain_course().size(); ++j) {
                        itemCounts.put(DataHolder.getInstance().getOrderMenu().getSingle_combo().getStocks().get(i).getMain_course().get(j).getItem().getNo(), 0);
                    }
                    mainCourseList.put(DataHolder.getInstance().getOrderMenu().getSingle_combo().getStocks().get(i).getNo(), itemCounts);
                }
            }
            else if (getIntent().getStringExtra("channelno").equals("2")) {
                channelName = OrderInfo.CHANNEL_NAME_BIG;

                for (int i = 0; i < DataHolder.getInstance().getOrderMenu().getMulti_combo().getStocks().size(); ++i) {
                    itemCounts = new HashMap<>();
                    for (int j = 0; j < DataHolder.getInstance().getOrderMenu().getMulti_combo().getStocks().get(i).getMain_course().size(); ++j) {
                        itemCounts.put(DataHolder.getInstance().getOrderMenu().getMulti_combo().getStocks().get(i).getMain_course().get(j).getItem().getNo(), 0);
                    }
                    mainCourseList.put(DataHolder.getInstance().getOrderMenu().getMulti_combo().getStocks().get(i).getNo(), itemCounts);
                }
            }

            // parseInt throws NumberFormatException for text that is not a decimal integer, such
            // as an empty string. The JSONException catch in the calling callback does not catch
            // it.
            adultcount = Integer.parseInt(getIntent().getStringExtra("adultcount"));
            childcount = Integer.parseInt(getIntent().getStringExtra("childcount"));
        }
        else if (getIntent().getStringExtra("type").equals(OrderInfo.ORDER_TYPE_TOGO)) {
            // Take-out always takes its main courses from the single combo.
            for (int i = 0; i < DataHolder.getInstance().getOrderMenu().getSingle_combo().getStocks().size(); ++i) {
                itemCounts = new HashMap<>();
                for (int j = 0; j < DataHolder.getInstance().getOrderMenu().getSingle_combo().getStocks().get(i).getMain_course().size(); ++j) {
                    itemCounts.put(DataHolder.getInstance().getOrderMenu().getSingle_combo().getStocks().get(i).getMain_course().get(j).getItem().getNo(), 0);
                }
                mainCourseList.put(DataHolder.getInstance().getOrderMenu().getSingle_combo().getStocks().get(i).getNo(), itemCounts);
            }
        }

        // À la carte counts are keyed by group "gfs_guid" and then by item number, all starting at
        // 0, for both order types.
        Map<String, Map<String, Integer>> alacarteItemList = new HashMap<>();
        for (int i = 0; i < DataHolder.getInstance().getOrderMenu().getAlacarte().size(); ++i) {
            itemCounts = new HashMap<>();
            for (int j = 0; j < DataHolder.getInstance().getOrderMenu().getAlacarte().get(i).getItems().size(); ++j) {
                itemCounts.put(DataHolder.getInstance().getOrderMenu().getAlacarte().get(i).getItems().get(j).getItem().getNo(), 0);
            }
            alacarteItemList.put(DataHolder.getInstance().getOrderMenu().getAlacarte().get(i).getGfs_guid(), itemCounts);
        }

        OrderInfo orderInfo = new OrderInfo(
                getIntent().getStringExtra("storeno"),
                storeName,
                storeAddress,
                storeTelephone,
                getIntent().getStringExtra("type"),
                channelName,
                adultcount,
                childcount,
                drinkList,
                sideDishList,
                mainCourseList,
                alacarteItemList);

        // The ticket number and code are copied only for dine-in; for take-out they are not set
        // here.
        if (getIntent().getStringExtra("type").equals(OrderInfo.ORDER_TYPE_DINEIN)) {
            orderInfo.setTicketNo(getIntent().getStringExtra("ticket_no"));
            orderInfo.setTicketCode(getIntent().getStringExtra("ticket_code"));
        }

        DataHolder.getInstance().setOrderInfo(orderInfo);
    }
}
