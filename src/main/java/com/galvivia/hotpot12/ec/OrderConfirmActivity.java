/*
 * Shows the customer the order held in the DataHolder singleton before it is sent, and then
 * submits it. onCreate fills the store and order-type labels, builds the add-on purchase list in
 * setDiscount, and lists every ordered line in setOrderDetail while adding up totalPrice, which is
 * then saved into OrderInfo. onResume redraws the coupons chosen in CouponListActivity each time
 * the screen comes back. When the send button is pressed, sendOrder walks the same OrderInfo maps
 * against the OrderMenu catalogue again and builds two JSON documents: a request that RestClient
 * posts to the server, and a receipt. On success the receipt is added to the stored order list and
 * a matching stored ticket is tagged with the take number. The stored OrderInfo list is rewritten
 * through Gson, and OrderInfoActivity is opened.
 */
package com.galvivia.hotpot12.ec;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads from and writes to the shared OrderInfo in DataHolder rather than keeping its own copy of
 * the order, so other screens that change that object change what this one renders on the next
 * onCreate or onResume.
 */
public class OrderConfirmActivity  extends AppCompatActivity {
    /**
     * Log tag for the debug dumps of the stored order lists in the success callback of sendOrder.
     */
    private static final String TAG = "OrderConfirm";
    /**
     * Gates the two Log.i calls in the success callback; while false, neither list is logged.
     */
    private static final Boolean DEBUG = false;
    /**
     * Shown just before the POST starts and dismissed first thing in both the Success and Fail
     * callbacks, so it covers exactly the time the request is in flight.
     */
    LoadingDialog loadingDialog = new LoadingDialog(this);
    /**
     * Running sum filled by setOrderDetail; onCreate zeroes it first and setOrderDetail copies the
     * final value into OrderInfo, where sendOrder and updateTotalPrice read it.
     */
    double totalPrice;
    /**
     * Built from scratch by setDiscount on every onCreate; sendOrder looks up add-on purchases in
     * it by dcm_no, so it must be filled before the send button can be pressed.
     */
    List<DiscountAdapter.DiscountOrder> discountOrderList;//待結帳的加價購列表
    /**
     * Assigned in onCreate; sendOrder declares a local JSONObject with the same name, so the name
     * postData inside sendOrder refers to that local and not to this field.
     */
    OrderPostData postData;

    /**
     * Activity 啟動的時候會被呼叫
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout has to be inflated before any findViewById below, or every lookup would
        // return null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_confirm);
        // Installs the custom title bar first; onBackPressed later finds its back button through
        // the action bar's custom view.
        initTitleBar();

        // The store name comes straight from OrderInfo, and nothing here checks it for null.
        TextView textStoreName = (TextView) this.findViewById(R.id.text_store_name);
        textStoreName.setText(DataHolder.getInstance().getOrderInfo().getStoreName());
        TextView textType = (TextView) this.findViewById(R.id.text_type);
        // Must be zeroed before setOrderDetail runs, because that method only adds to the field;
        // without the reset, a recreated activity would start from the previous sum.
        totalPrice = 0.00;
        // Compares the order type with the OrderInfo constants by equals; a type that matches
        // neither constant leaves text_type with whatever the layout gives it.
        if (DataHolder.getInstance().getOrderInfo().getType().equals(OrderInfo.ORDER_TYPE_TOGO)){
            textType.setText("外帶");
        }
        else if (DataHolder.getInstance().getOrderInfo().getType().equals(OrderInfo.ORDER_TYPE_DINEIN)){
            // Dine-in label built from the counts. For example, 2 adults and 1 child give
            // "內用-2大1小".
            textType.setText("內用-" + DataHolder.getInstance().getOrderInfo().getAdultCount() + "大" + DataHolder.getInstance().getOrderInfo().getChildCount() + "小");

            TextView textChannel = (TextView) this.findViewById(R.id.text_channel);
            // The channel label is made visible only on the dine-in branch; for take-away it keeps
            // the visibility set in the layout.
            textChannel.setVisibility(View.VISIBLE);
            textChannel.setText(DataHolder.getInstance().getOrderInfo().getChannelName());
        }

        postData = new OrderPostData();

        // setDiscount adds nothing to totalPrice, so its place before setOrderDetail does not
        // change the total; it only has to run before sendOrder, which reads discountOrderList.
        setDiscount();
        // Renders every section and sets the total; the coupon rows are not drawn here but in
        // onResume, which follows onCreate.
        setOrderDetail();
    }

    /** 從其他 Activity回到這邊的時候,在 OnCreate 之後會執行
     * 這邊要顯示使用者使用的優惠券
     */
    @Override
    protected void onResume() {
        // Runs after onCreate on first display and again each time CouponListActivity returns, so
        // the coupon grid is rebuilt from OrderInfo every time rather than updated incrementally.
        super.onResume();
        // A null coupon map leaves the coupon section exactly as it was; only a non-null map shows
        // or hides it.
        if (DataHolder.getInstance().getOrderInfo().getUseCouponList() != null ){
            if (DataHolder.getInstance().getOrderInfo().getUseCouponList().size() > 0 ) {
                //取得產生物件的 Inflater,這樣才可以動態的加入 item
                LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                //有使用優惠券，要顯示優惠券內容
                LinearLayout layout_coupon = (LinearLayout) this.findViewById(R.id.layout_used_coupon);
                // Coupons do not change totalPrice here; each one is listed as a separate line
                // with a fixed count and price.
                layout_coupon.setVisibility(View.VISIBLE);
                GridLayout layout_grid = (GridLayout) this.findViewById(R.id.grid_coupon);
                // Clears the rows from the previous resume before adding, otherwise each return
                // from the coupon list would append the same coupons again.
                layout_grid.removeAllViews();
                // One row per map entry. The key is used only to fetch the coupon, and the name
                // shown comes from the UseCoupon object.
                for (String key : DataHolder.getInstance().getOrderInfo().getUseCouponList().keySet()) {
                    OrderInfo.UseCoupon coupon = DataHolder.getInstance().getOrderInfo().getUseCouponList().get(key);
                    // Inflating with a null parent means the layout parameters declared on the
                    // root of order_item are not applied; the GridLayout gives the view its own
                    // defaults when it is added.
                    View v = inflater.inflate(R.layout.order_item, null);

                    TextView tv_count = (TextView) v.findViewById(R.id.text_count);
                    // Each coupon is shown as a quantity of one at price zero, whatever the
                    // coupon's own price is; its value reaches the server through sendOrder.
                    tv_count.setText("1");
                    TextView tv_name = (TextView) v.findViewById(R.id.text_name);
                    tv_name.setText(coupon.getName());
                    TextView tv_price = (TextView) v.findViewById(R.id.text_price);
                    tv_price.setText("0");
                    layout_grid.addView(v);
                }
            }
            else {
                // An empty but non-null map hides the section and removes rows left from an
                // earlier resume in which coupons were still selected.
                LinearLayout layout_coupon = (LinearLayout) this.findViewById(R.id.layout_used_coupon);
                layout_coupon.setVisibility(View.GONE);
                GridLayout layout_grid = (GridLayout) this.findViewById(R.id.grid_coupon);
                layout_grid.removeAllViews();
            }
        }
    }
    //覆寫此方法,會在使用者按下實體 back的時候執行
    @Override
    public void onBackPressed() {
        // Routes the hardware back key through the title bar's back button, so both paths run the
        // same listener set in initTitleBar, which calls finish.
        Button btn = (Button) this.getSupportActionBar().getCustomView().findViewById(R.id.btn_back);
        // performClick invokes the OnClickListener synchronously, so the activity is finishing by
        // the time this method returns.
        btn.performClick();
    }

    /**
     * 客製化 ActionBar
     */
    private void initTitleBar(){
        // The null check covers the calls that configure the bar; the getSupportActionBar call
        // below is not guarded and relies on the theme providing an action bar.
        ActionBar bar = this.getSupportActionBar();
        if (bar != null){
            bar.setDisplayShowHomeEnabled(false);
            bar.setDisplayShowTitleEnabled(false);
            // The custom view must be set before getCustomView below is called; until then there
            // is no titlebar view to search.
            bar.setCustomView(R.layout.titlebar);
            bar.setDisplayShowCustomEnabled(true);
        }
        final View v = this.getSupportActionBar().getCustomView();
        Toolbar parent =(Toolbar) v.getParent();
        // Clears the Toolbar's left and right content insets so the custom title view can span the
        // full width without the default start gap.
        parent.setContentInsetsAbsolute(0,0);

        TextView tv_title = (TextView)v.findViewById(R.id.text_toolbar_title);
        tv_title.setText("確認點餐內容");
        // Removing the background leaves the title drawn over the toolbar's own background.
        tv_title.setBackground(null);

        Button btn_back = (Button)v.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only closes this screen; the order in DataHolder is left untouched, so the
                // previous screen still sees it.
                finish();
            }
        });
        Button btn_info = (Button) v.findViewById( R.id.btn_info);
        // The info and reload buttons from the shared titlebar layout are not used on this screen,
        // so both are hidden.
        btn_info.setVisibility(View.GONE);

        Button btn_refresh = (Button) v.findViewById(R.id.btn_reload);
        btn_refresh.setVisibility(View.GONE);
    }

    /* *****************************************************
     * Event Function
     ***************************************************** */
    public void onClick(View v){
        // Dispatches on the clicked view's id; any id not listed falls to default and does
        // nothing.
        switch (v.getId()){
            /**
             * 結帳按鈕的函式
             */
            case R.id.btn_send:
                // Builds and posts the order; when JSON building fails, sendOrder shows a message
                // and returns without contacting the server.
                sendOrder();
                break;
            /**
             * 啟動優惠券選單
             */
            case R.id.btn_coupon:
            {
                // Opens the coupon picker with "from" set to "Order"; when it closes, onResume
                // redraws the chosen coupons from OrderInfo.
                Intent couponintent = new Intent(this, CouponListActivity.class);
                couponintent.putExtra("from", "Order");
                this.startActivity(couponintent);
            }
            break;
            /**
             * 離開按鈕
             */
            case R.id.btn_drop:
            {
                // Confirmation dialog before abandoning the order; the negative button does
                // nothing except let the dialog close.
                CommonDialog dialog = new CommonDialog(this,"標題：確定要離開點餐？", "點餐流程尚未完成，確定要離開？按下「確定」將不會保留目前點餐內容！");
                dialog.setNegativeButton("取消", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //simple cancel button
                    }
                });
                dialog.setPositiveButton("確定", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // NEW_TASK together with CLEAR_TASK clears the whole back stack, so
                        // MainActivity becomes the only activity and back cannot return to the
                        // ordering screens.
                        Intent intent = new Intent(OrderConfirmActivity.this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        OrderConfirmActivity.this.startActivity(intent);
                    }
                });
                dialog.show();
            }
            break;
            default:
                break;
        }
    }
    /* *************************************************************
     * Class function area
     ************************************************************* */

    /**
     *取得該類別可用的加價購清單
     */
    private void setDiscount(){
        // For each discount on the menu, the six loops below each add at most one DiscountOrder,
        // one per order category, because every loop breaks at its first match. For example, a
        // discount whose source contains both an ordered main course A and an ordered combo drink
        // D yields two entries, with sources A and D.
        discountOrderList = new ArrayList<DiscountAdapter.DiscountOrder>();
        // Holds the add-on purchase list; its visibility is decided after the loop and then
        // overridden at the end of the method.
        LinearLayout add_price_layout = (LinearLayout) this.findViewById(R.id.layout_add_price);
        // 確認地有幾個加價購可以使用
        for (int a = 0 ; a < DataHolder.getInstance().getOrderMenu().getDiscount().size(); a++){
            // 檢查主餐是否有加價
            for (String stock_no : DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getMainCourseList().keySet()){
                // Lets a match found in the inner loop also stop the outer stock loop, because
                // Java's plain break leaves only the innermost loop.
                boolean added = false;
                for (String maincourse_no : DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getMainCourseList().get(stock_no).keySet()){
                    // The first main course of a stock that appears in the discount's source wins;
                    // the others in the same stock are not checked for this discount.
                    if (DataHolder.getInstance().getOrderMenu().getDiscount().get(a).getSource().contains(maincourse_no)){
                        DiscountAdapter.DiscountOrder order = new DiscountAdapter.DiscountOrder(DataHolder.getInstance().getOrderMenu().getDiscount().get(a), maincourse_no);
                        discountOrderList.add(order);
                        added = true;
                        break;
                    }
                }
                // Once a main course has matched, the stock loop ends, so the main-course check
                // adds no more than one entry for this discount.
                if (added){
                    break;
                }
                else if (DataHolder.getInstance().getOrderMenu().getDiscount().get(a).getSource().contains(stock_no)){
                    DiscountAdapter.DiscountOrder order = new DiscountAdapter.DiscountOrder(DataHolder.getInstance().getOrderMenu().getDiscount().get(a), stock_no);
                    discountOrderList.add(order);
                    break;
                }
            }
            // 檢查清粥小菜是否有加價
            for (String sd_no : DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getSideDishList().keySet()){
                // Side dish numbers are matched against the same source; the first hit adds one
                // entry and stops this category.
                if (DataHolder.getInstance().getOrderMenu().getDiscount().get(a).getSource().contains(sd_no)){
                    DiscountAdapter.DiscountOrder order = new DiscountAdapter.DiscountOrder(DataHolder.getInstance().getOrderMenu().getDiscount().get(a), sd_no);
                    discountOrderList.add(order);
                    break;
                }
            }
            // 檢查飲料是否有加價
            for (String drink_no : DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getDrinkList().keySet()){
                // Combo drinks are checked in map iteration order; the first drink number in the
                // source becomes the entry's source.
                if (DataHolder.getInstance().getOrderMenu().getDiscount().get(a).getSource().contains(drink_no)){
                    DiscountAdapter.DiscountOrder order = new DiscountAdapter.DiscountOrder(DataHolder.getInstance().getOrderMenu().getDiscount().get(a), drink_no);
                    discountOrderList.add(order);
                    break;
                }
            }
            // 檢查單點是否有加價
            for (String item_no : DataHolder.getInstance().getOrderInfo().getAlacarteOrderList().keySet()){
                // Same check over the à-la-carte order map.
                if (DataHolder.getInstance().getOrderMenu().getDiscount().get(a).getSource().contains(item_no)){
                    DiscountAdapter.DiscountOrder order = new DiscountAdapter.DiscountOrder(DataHolder.getInstance().getOrderMenu().getDiscount().get(a), item_no);
                    discountOrderList.add(order);
                    break;
                }
            }
            // 檢查單點加價是否有加價
            for (String add_item_no : DataHolder.getInstance().getOrderInfo().getAlacarteStockOrderList().keySet()){
                // Same check over the à-la-carte add-on stock map.
                if (DataHolder.getInstance().getOrderMenu().getDiscount().get(a).getSource().contains(add_item_no)){
                    DiscountAdapter.DiscountOrder order = new DiscountAdapter.DiscountOrder(DataHolder.getInstance().getOrderMenu().getDiscount().get(a), add_item_no);
                    discountOrderList.add(order);
                    break;
                }
            }
            // 檢查飲料單點是否有加價
            for (String drink_item_no : DataHolder.getInstance().getOrderInfo().getDrinkOrderList().keySet()){
                // Same check over the stand-alone drink order map.
                if (DataHolder.getInstance().getOrderMenu().getDiscount().get(a).getSource().contains(drink_item_no)){
                    DiscountAdapter.DiscountOrder order = new DiscountAdapter.DiscountOrder(DataHolder.getInstance().getOrderMenu().getDiscount().get(a), drink_item_no);
                    discountOrderList.add(order);
                    break;
                }
            }
        }
        // With no matching discount the list stays empty and the section is hidden; the adapter is
        // created only when there is at least one entry.
        if (discountOrderList.size() == 0) {
            add_price_layout.setVisibility(View.GONE);
        }
        else {
            add_price_layout.setVisibility(View.VISIBLE);
            final ListView add_price_list = (ListView) this.findViewById(R.id.list_add_price);
            // The adapter receives the same list object as the field, so sendOrder sees exactly
            // the entries shown here.
            final DiscountAdapter adapter = new DiscountAdapter(this, discountOrderList);
            add_price_list.setAdapter(adapter);
            adapter.setOnDataChangeListener(new DiscountAdapter.OnDataChangeListener(){
                @Override
                public void onDataChanged() {
                    // Refreshes the displayed total from OrderInfo whenever the adapter reports a
                    // change.
                    updateTotalPrice();
                }
            });
        }
        // Runs after the branch above whatever the list size, so the section ends hidden even
        // though the adapter and discountOrderList were still built and sendOrder still uses them.
        add_price_layout.setVisibility(View.GONE);      //加價購功能隱藏
    }
    /**
     * 顯示使用者點取的餐點內容
     */
    private void setOrderDetail(){
        // Groups main courses, stocks and side dishes; it is shown when there is at least one
        // combo main course or one à-la-carte add-on stock.
        LinearLayout layout_combo = (LinearLayout) this.findViewById(R.id.layout_combo);

        //取得產生物件的 Inflater,這樣才可以動態的加入 item
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Both maps empty hides the section. The side-dish rendering sits inside the else branch,
        // so side dishes are listed only when this section is visible.
        if (DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getMainCourseList().size() <= 0 && DataHolder.getInstance().getOrderInfo().getAlacarteStockOrderList().size() <=0) {
            layout_combo.setVisibility(View.GONE);
        } else {
            layout_combo.setVisibility(View.VISIBLE);
            // With only à-la-carte stocks ordered, the section is shown but its main-course part
            // is hidden.
            if (DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getMainCourseList().size() > 0 ){
                View layout_maincourse = (View)this.findViewById(R.id.layout_main_course);
                layout_maincourse.setVisibility(View.VISIBLE);
            }
            else {
                View layout_maincourse = (View)this.findViewById(R.id.layout_main_course);
                layout_maincourse.setVisibility(View.GONE);
            }

            // Maps stock number to (main course number to quantity); single_stock maps à-la-carte
            // stock number to quantity.
            Map< String, Map<String, Integer> > stocks = DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getMainCourseList();
            Map<String, Integer> single_stock = DataHolder.getInstance().getOrderInfo().getAlacarteStockOrderList();
            for (String stock : stocks.keySet()){
                //先取得 Stock
                OrderMenu.Stock order_stock = null;
                // 顯示點了幾個主餐
                int main_course_count = 0;
                // The stock is looked up in multi_combo only for a dine-in order on the big
                // channel; every other case uses single_combo.
                if (DataHolder.getInstance().getOrderInfo().getType().equals(OrderInfo.ORDER_TYPE_DINEIN) && DataHolder.getInstance().getOrderInfo().getChannelName().equals(OrderInfo.CHANNEL_NAME_BIG)){
                    for (int c = 0 ; c < DataHolder.getInstance().getOrderMenu().getMulti_combo().getStocks().size() ; c++){
                        if (stock.equals(DataHolder.getInstance().getOrderMenu().getMulti_combo().getStocks().get(c).getNo())){
                            order_stock = DataHolder.getInstance().getOrderMenu().getMulti_combo().getStocks().get(c);
                            break;
                        }
                    }
                }
                else {
                    for (int s = 0; s < DataHolder.getInstance().getOrderMenu().getSingle_combo().getStocks().size(); s++) {
                        if (stock.equals(DataHolder.getInstance().getOrderMenu().getSingle_combo().getStocks().get(s).getNo())) {
                            order_stock = DataHolder.getInstance().getOrderMenu().getSingle_combo().getStocks().get(s);
                            break;
                        }
                    }
                }
                //再取得 Main Course
                if (order_stock != null) {
                    Map<String, Integer> main_courses = stocks.get(stock);
                    GridLayout layout_grid = (GridLayout) this.findViewById(R.id.grid_main_course);
                    for (String main_course : main_courses.keySet()){
                        View v = inflater.inflate(R.layout.order_item, null);

                        TextView tv_count = (TextView) v.findViewById(R.id.text_count);
                        // The count cell is filled before the menu lookup; if the main course is
                        // not found, the inflated view is never added to the grid.
                        tv_count.setText(String.valueOf(main_courses.get(main_course)));
                        for (int m = 0; m < order_stock.getMain_course().size(); m++) {
                            if (main_course.equals(order_stock.getMain_course().get(m).getItem().getNo())) {
                                TextView tv_name = (TextView) v.findViewById(R.id.text_name);
                                tv_name.setText(order_stock.getMain_course().get(m).getItem().getName());
                                TextView tv_price = (TextView) v.findViewById(R.id.text_price);
                                double price = 0.00;
                                // Only items flagged as price-add carry their price; other main
                                // courses are included in the set and count as zero.
                                if (order_stock.getMain_course().get(m).getItem().getIsPriceAdd()) {
                                    price = order_stock.getMain_course().get(m).getItem().getPrice();
                                }
                                // The displayed line total is cast to int, which truncates, while
                                // totalPrice keeps the exact double. For example, 12.5 × 3 shows
                                // "37", but 37.5 is added.
                                tv_price.setText(String.valueOf((int) (price * main_courses.get(main_course))));
                                layout_grid.addView(v);

                                totalPrice += (main_courses.get(main_course) * price);
                                break;
                            }
                        }
                        // Adds the quantity whether or not the main course was found on the menu,
                        // because this line sits outside the search loop; the stock row below uses
                        // this sum.
                        main_course_count += main_courses.get(main_course);
                    }

                    //再取得 Stock
                    GridLayout layout_stock = (GridLayout) this.findViewById(R.id.grid_stock);
                    // One row per stock in the stock grid, drawn after its main courses.
                    View v = inflater.inflate(R.layout.order_item, null);

                    TextView tv_count = (TextView) v.findViewById(R.id.text_count);
                    // Decided by channel name alone, without the dine-in check used in the lookup
                    // above. On the big channel the stock counts once; otherwise its count is the
                    // summed main-course quantity.
                    if (DataHolder.getInstance().getOrderInfo().getChannelName().equals(OrderInfo.CHANNEL_NAME_BIG)){
                        // 如果是一大鍋要把數量改回一
                        tv_count.setText("1");
                    }else {
                        tv_count.setText(String.valueOf(main_course_count));
                    }
                    TextView tv_name = (TextView) v.findViewById(R.id.text_name);
                    tv_name.setText(order_stock.getName());

                    TextView tv_price = (TextView) v.findViewById(R.id.text_price);
                    if (DataHolder.getInstance().getOrderInfo().getChannelName().equals(OrderInfo.CHANNEL_NAME_BIG)) {
                        // Big channel adds the stock price once. For example, a 299 stock adds 299
                        // whatever the main-course count is.
                        tv_price.setText(String.valueOf((int) (order_stock.getPrice())));
                        totalPrice += order_stock.getPrice();
                    } else {
                        // Other channels multiply by the main-course count. For example, main
                        // courses of 2 and 1 with a 299 stock give count 3, show "897" and add
                        // 897.
                        tv_price.setText(String.valueOf((int)(order_stock.getPrice() * main_course_count)));
                        totalPrice += order_stock.getPrice() * main_course_count;
                    }
                    layout_stock.addView(v);
                }
            }
            //加入單點的加價品道
            for (String key: single_stock.keySet()){
                OrderMenu.Item item = null;
                for (int s = 0 ; s < DataHolder.getInstance().getOrderMenu().getAlacarteStock().size() ; s++){
                    // Only a key found in the menu produces a row; an unknown key is passed over
                    // silently and adds nothing.
                    if (key.equals(DataHolder.getInstance().getOrderMenu().getAlacarteStock().get(s).getNo())){
                        item = DataHolder.getInstance().getOrderMenu().getAlacarteStock().get(s);
                        GridLayout layout_stock = (GridLayout) this.findViewById(R.id.grid_stock);
                        View v = inflater.inflate(R.layout.order_item, null);

                        TextView tv_count = (TextView) v.findViewById(R.id.text_count);
                        tv_count.setText(String.valueOf(single_stock.get(key)));
                        TextView tv_name = (TextView) v.findViewById(R.id.text_name);
                        tv_name.setText(item.getName());
                        double price = 0.00;
                        // Same price-add rule as main courses: an item without the flag shows 0
                        // and adds nothing.
                        if (item.getIsPriceAdd()) {
                            price = item.getPrice();
                        }
                        TextView tv_price = (TextView) v.findViewById(R.id.text_price);
                        tv_price.setText(String.valueOf((int) (single_stock.get(key) * price)));
                        layout_stock.addView(v);
                        totalPrice += single_stock.get(key) * price;
                        break;
                    }
                }
            }

            /*
             * 清粥小菜的清單
             */
            LinearLayout layout_side_dish = (LinearLayout) this.findViewById(R.id.layout_side_dish);
            // Side dishes use the same combo choice as stocks, multi_combo for dine-in on the big
            // channel and single_combo otherwise, so a side dish number missing from that combo is
            // not shown.
            if (DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getSideDishList().size() > 0) {
                layout_side_dish.setVisibility(View.VISIBLE);
                Map<String, Integer> sd_items = DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getSideDishList();
                for (String key : sd_items.keySet()) {
                    GridLayout layout_grid = (GridLayout) this.findViewById(R.id.grid_side_dish);
                    View v = inflater.inflate(R.layout.order_item, null);

                    TextView tv_count = (TextView) v.findViewById(R.id.text_count);
                    tv_count.setText(String.valueOf(sd_items.get(key)));
                    // The choice is repeated for every side dish key; it depends only on order
                    // type and channel, so every key in one call takes the same branch.
                    if (DataHolder.getInstance().getOrderInfo().getType().equals(OrderInfo.ORDER_TYPE_DINEIN) && DataHolder.getInstance().getOrderInfo().getChannelName().equals(OrderInfo.CHANNEL_NAME_BIG)) {
                        for (int s = 0; s < DataHolder.getInstance().getOrderMenu().getMulti_combo().getSide_dish().size(); s++) {
                            if (key.equals(DataHolder.getInstance().getOrderMenu().getMulti_combo().getSide_dish().get(s).getItem().getNo())) {
                                TextView tv_name = (TextView) v.findViewById(R.id.text_name);
                                tv_name.setText(DataHolder.getInstance().getOrderMenu().getMulti_combo().getSide_dish().get(s).getItem().getName());
                                TextView tv_price = (TextView) v.findViewById(R.id.text_price);
                                double price = 0.00;
                                if (DataHolder.getInstance().getOrderMenu().getMulti_combo().getSide_dish().get(s).getItem().getIsPriceAdd()) {
                                    price = DataHolder.getInstance().getOrderMenu().getMulti_combo().getSide_dish().get(s).getItem().getPrice();
                                }
                                // Same truncating display and exact total as the other line items.
                                tv_price.setText(String.valueOf((int) (sd_items.get(key) * price)));
                                layout_grid.addView(v);
                                totalPrice += (sd_items.get(key) * price);
                                break;
                            }
                        }
                    } else {
                        // Non-big path: identical to the branch above but searching single_combo's
                        // side dishes.
                        for (int s = 0; s < DataHolder.getInstance().getOrderMenu().getSingle_combo().getSide_dish().size(); s++) {
                            if (key.equals(DataHolder.getInstance().getOrderMenu().getSingle_combo().getSide_dish().get(s).getItem().getNo())) {
                                TextView tv_name = (TextView) v.findViewById(R.id.text_name);
                                tv_name.setText(DataHolder.getInstance().getOrderMenu().getSingle_combo().getSide_dish().get(s).getItem().getName());
                                TextView tv_price = (TextView) v.findViewById(R.id.text_price);
                                double price = 0.00;
                                if (DataHolder.getInstance().getOrderMenu().getSingle_combo().getSide_dish().get(s).getItem().getIsPriceAdd()) {
                                    price = DataHolder.getInstance().getOrderMenu().getSingle_combo().getSide_dish().get(s).getItem().getPrice();
                                }
                                tv_price.setText(String.valueOf((int) (sd_items.get(key) * price)));
                                layout_grid.addView(v);
                                totalPrice += (sd_items.get(key) * price);
                                break;
                            }
                        }
                    }
                }
            } else {
                // No side dishes hides the sub-section; rows from earlier calls are not cleared
                // here, because this method runs once per onCreate.
                layout_side_dish.setVisibility(View.GONE);
            }
        }

        /*
         * 單點的清單
         */
        LinearLayout layout_alacarte = (LinearLayout) this.findViewById(R.id.layout_alacarte);
        // The à-la-carte section is evaluated outside the combo branch, so it shows even when no
        // combo was ordered.
        if (DataHolder.getInstance().getOrderInfo().getAlacarteOrderList().size() > 0){
            layout_alacarte.setVisibility(View.VISIBLE);
            GridLayout layout_grid = (GridLayout) this.findViewById(R.id.grid_alacarte);
            Map<String, Integer> items = DataHolder.getInstance().getOrderInfo().getAlacarteOrderList();
            // The label lets the match in the inner loop skip straight to the next ordered key,
            // stopping the search across all menu categories at the first category holding that
            // item number.
            alacarteLoop:
            for (String key : items.keySet()) {
                View v = inflater.inflate(R.layout.order_item, null);

                TextView tv_count = (TextView) v.findViewById(R.id.text_count);
                tv_count.setText(String.valueOf(items.get(key)));
                // Searches every à-la-carte category and every item in it; the cost grows with the
                // menu size for each ordered key.
                for (int a = 0; a < DataHolder.getInstance().getOrderMenu().getAlacarte().size(); a++) {
                    for (int i = 0; i < DataHolder.getInstance().getOrderMenu().getAlacarte().get(a).getItems().size(); i++) {
                        if (key.equals(DataHolder.getInstance().getOrderMenu().getAlacarte().get(a).getItems().get(i).getItem().getNo())) {
                            TextView tv_name = (TextView) v.findViewById(R.id.text_name);
                            tv_name.setText(DataHolder.getInstance().getOrderMenu().getAlacarte().get(a).getItems().get(i).getItem().getName());
                            TextView tv_price = (TextView) v.findViewById(R.id.text_price);
                            double price = 0.00;
                            if (DataHolder.getInstance().getOrderMenu().getAlacarte().get(a).getItems().get(i).getItem().getIsPriceAdd()) {
                                price = DataHolder.getInstance().getOrderMenu().getAlacarte().get(a).getItems().get(i).getItem().getPrice();
                            }
                            tv_price.setText(String.valueOf((int) (items.get(key) * price)));
                            layout_grid.addView(v);

                            // Adds quantity × price, with price zero unless the item is flagged
                            // price-add.
                            totalPrice += (items.get(key)*price);
                            continue alacarteLoop;
                        }
                    }
                }
            }
        }
        else {
            layout_alacarte.setVisibility(View.GONE);
        }
        // 飲料清單
        LinearLayout layout_drink = (LinearLayout) this.findViewById(R.id.layout_drink);
        // The drink section shows when either combo drinks or stand-alone drink orders exist; both
        // kinds share grid_drink.
        if (DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getDrinkList().size() > 0 || DataHolder.getInstance().getOrderInfo().getDrinkOrderList().size() > 0){
            layout_drink.setVisibility(View.VISIBLE);
            GridLayout layout_grid = (GridLayout) this.findViewById(R.id.grid_drink);
            // Combo drinks are looked up in the menu's drinks list.
            Map<String, Integer> drinks = DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getDrinkList();
            for (String key: drinks.keySet()) {
                View v = inflater.inflate(R.layout.order_item, null);

                // 顯示飲料數量
                TextView tv_count = (TextView) v.findViewById(R.id.text_count);
                tv_count.setText(String.valueOf(drinks.get(key)));
                // 搜尋指定的飲料
                for (int i = 0; i < DataHolder.getInstance().getOrderMenu().getDrinks().size(); i++) {
                    if (key.equals( DataHolder.getInstance().getOrderMenu().getDrinks().get(i).getItem().getNo())) {
                        //顯示飲料名稱
                        TextView tv_name = (TextView) v.findViewById(R.id.text_name);
                        tv_name.setText(DataHolder.getInstance().getOrderMenu().getDrinks().get(i).getItem().getName());
                        //顯示價格
                        TextView tv_price = (TextView) v.findViewById(R.id.text_price);
                        double price = 0.00;
                        if (DataHolder.getInstance().getOrderMenu().getDrinks().get(i).getItem().getIsPriceAdd()) {
                            price = DataHolder.getInstance().getOrderMenu().getDrinks().get(i).getItem().getPrice();
                        }
                        tv_price.setText(String.valueOf((int) (drinks.get(key) * price)));
                        layout_grid.addView(v);
                        totalPrice += (drinks.get(key) *  price);
                        break;
                    }
                }
            }
            // Stand-alone drink orders are looked up in the à-la-carte categories instead of the
            // drinks list, the same place sendOrder searches for them.
            drinks = DataHolder.getInstance().getOrderInfo().getDrinkOrderList();
            // 搜尋飲料單點所有飲料
            drinkOrderLoop:
            for (String key : drinks.keySet()){
                View v = inflater.inflate(R.layout.order_item, null);

                TextView tv_count = (TextView) v.findViewById(R.id.text_count);
                tv_count.setText(String.valueOf(drinks.get(key)));
                for (int a = 0; a < DataHolder.getInstance().getOrderMenu().getAlacarte().size(); a++) {
                    for (int i = 0; i < DataHolder.getInstance().getOrderMenu().getAlacarte().get(a).getItems().size(); i++) {
                        if (key.equals(DataHolder.getInstance().getOrderMenu().getAlacarte().get(a).getItems().get(i).getItem().getNo())) {
                            TextView tv_name = (TextView) v.findViewById(R.id.text_name);
                            tv_name.setText(DataHolder.getInstance().getOrderMenu().getAlacarte().get(a).getItems().get(i).getItem().getName());
                            double price = 0.00;
                            if (DataHolder.getInstance().getOrderMenu().getAlacarte().get(a).getItems().get(i).getItem().getIsPriceAdd()) {
                                price = DataHolder.getInstance().getOrderMenu().getAlacarte().get(a).getItems().get(i).getItem().getPrice();
                            }
                            TextView tv_price = (TextView) v.findViewById(R.id.text_price);
                            tv_price.setText(String.valueOf((int) (drinks.get(key) * price)));
                            layout_grid.addView(v);
                            totalPrice += (drinks.get(key) * price);
                            continue drinkOrderLoop;
                        }
                    }
                }
            }
        }
        else{
            // No drinks of either kind hides the section.
            layout_drink.setVisibility(View.GONE);
        }

        // 顯示總金額
        TextView tv = (TextView) this.findViewById(R.id.text_estimate_price);
        // The integer formatter rounds half-even and uses the default locale's grouping. For
        // example, 1234.5 becomes "1,234" in a locale that groups with commas.
        tv.setText("$"+ NumberFormat.getIntegerInstance().format(totalPrice) +"元");
        // Stores the computed sum in the shared OrderInfo; sendOrder posts this value as
        // total_price and updateTotalPrice redisplays it.
        DataHolder.getInstance().getOrderInfo().setTotalPrice(totalPrice);
    }

    /**
     * 加價購扣掉價格之後要更新總金額
     */
    private void updateTotalPrice(){
        // Reads the total stored in OrderInfo, not the totalPrice field, so it shows whatever
        // value OrderInfo holds at the moment the adapter reports a change.
        TextView tv = (TextView) this.findViewById(R.id.text_estimate_price);
        tv.setText("$"+ NumberFormat.getIntegerInstance().format(DataHolder.getInstance().getOrderInfo().getTotalPrice()) +"元");
    }

    /**
     * 發送點餐資料
     */
    private void sendOrder(){
        // postData is the request posted to the server; orderInfo is a receipt that is stored
        // locally and shown by OrderInfoActivity. Most items are written to both, with unit prices
        // in the request and line totals in the receipt.
        JSONObject postData = new JSONObject();
        JSONObject orderInfo = new JSONObject();
        try {
            // Parses the member JSON saved in preferences; a missing uid or cellphone throws
            // JSONException, which ends in the catch below, so nothing is posted.
            JSONObject memberInfo = new JSONObject(PreferenceManager.getMemberInfo(this));
            orderInfo.put("uid", memberInfo.getString("uid"));
            orderInfo.put("store_name", DataHolder.getInstance().getOrderInfo().getStoreName());
            orderInfo.put("store_no", DataHolder.getInstance().getOrderInfo().getStoreNo());
            orderInfo.put("store_address", DataHolder.getInstance().getOrderInfo().getStoreAddress());
            orderInfo.put("store_phone", DataHolder.getInstance().getOrderInfo().getStoreTelephone());
            // Posts the total saved by setOrderDetail, not a value recomputed here.
            orderInfo.put("total_price", DataHolder.getInstance().getOrderInfo().getTotalPrice());

            postData.put("store_no", DataHolder.getInstance().getOrderInfo().getStoreNo());
            // Take-away posts order_type "AT" with table_type 0, while the receipt keeps the
            // OrderInfo constant and an empty table type.
            if (DataHolder.getInstance().getOrderInfo().getType().equals(OrderInfo.ORDER_TYPE_TOGO)){
                orderInfo.put("order_type", OrderInfo.ORDER_TYPE_TOGO);
                orderInfo.put("table_type", "");

                postData.put("order_type", "AT");
                postData.put("table_type", 0);
            }
            else if (DataHolder.getInstance().getOrderInfo().getType().equals(OrderInfo.ORDER_TYPE_DINEIN)) {
                orderInfo.put("order_type", OrderInfo.ORDER_TYPE_DINEIN);
                orderInfo.put("table_type", DataHolder.getInstance().getOrderInfo().getChannelName());
                // Dine-in posts "AS"; table_type is 0 for the single channel and 1 for the big
                // channel, and any other channel name leaves table_type out of the request.
                postData.put("order_type", "AS");
                if (DataHolder.getInstance().getOrderInfo().getChannelName().equals(OrderInfo.CHANNEL_NAME_SINGLE)) {
                    postData.put("table_type", 0);
                } else if (DataHolder.getInstance().getOrderInfo().getChannelName().equals(OrderInfo.CHANNEL_NAME_BIG)) {
                    postData.put("table_type", 1);
                }
            }
            postData.put("customer_phone", memberInfo.getString("cellphone"));
            postData.put("adult_num", DataHolder.getInstance().getOrderInfo().getAdultCount());
            postData.put("child_num", DataHolder.getInstance().getOrderInfo().getChildCount());
            orderInfo.put("adult_num", DataHolder.getInstance().getOrderInfo().getAdultCount());
            orderInfo.put("child_num", DataHolder.getInstance().getOrderInfo().getChildCount());

            // The device id from preferences goes out as uuid alongside the member's phone number.
            postData.put("uuid", PreferenceManager.getDeviceID(this));

            // Arrays without the orderInfo prefix go into the request; the orderInfo arrays go
            // into the receipt. Note which receipt array each item lands in, because they do not
            // mirror the request's grouping.
            JSONArray orderInfoDrinkArray = new JSONArray();
            JSONArray combos = new JSONArray();
            JSONArray side_dishes = new JSONArray();
            JSONArray drinks = new JSONArray();
            JSONArray orderInfoStockArray = new JSONArray();
            JSONArray orderInfoMainCourseArray = new JSONArray();
            JSONArray orderInfoSideDishArray = new JSONArray();

            //有點取套餐主餐
            if (DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getMainCourseList().size() > 0){
                Map<String, Map<String, Integer> > stock_list = DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getMainCourseList();
                for (String stock_no :stock_list.keySet()){
                    // The combo object is appended at the end of the loop even when the stock is
                    // not found on the menu, in which case it stays empty.
                    JSONObject combo = new JSONObject();
                    // 確認選取到正確的 Combo
                    OrderMenu.Stock stock = null;
                    // Same combo choice as setOrderDetail: multi_combo for dine-in on the big
                    // channel, single_combo otherwise.
                    if (DataHolder.getInstance().getOrderInfo().getType().equals(OrderInfo.ORDER_TYPE_DINEIN) && DataHolder.getInstance().getOrderInfo().getChannelName().equals(OrderInfo.CHANNEL_NAME_BIG)) {
                        for (int i = 0; i < DataHolder.getInstance().getOrderMenu().getMulti_combo().getStocks().size(); i++) {
                            if (stock_no.equals(DataHolder.getInstance().getOrderMenu().getMulti_combo().getStocks().get(i).getNo())) {
                                stock = DataHolder.getInstance().getOrderMenu().getMulti_combo().getStocks().get(i);
                                break;
                            }
                        }
                    } else {
                        for (int i = 0; i < DataHolder.getInstance().getOrderMenu().getSingle_combo().getStocks().size(); i++) {
                            if (stock_no.equals(DataHolder.getInstance().getOrderMenu().getSingle_combo().getStocks().get(i).getNo())) {
                                stock = DataHolder.getInstance().getOrderMenu().getSingle_combo().getStocks().get(i);
                                break;
                            }
                        }
                    }
                    // 準備 POST的 JSONObject
                    if (stock != null) {
                        JSONObject _stock = new JSONObject();
                        JSONObject orderinfoStockObj = new JSONObject();
                        _stock.put("ProductNo", stock.getNo());
                        // The request carries the stock's unit price; the quantity it is
                        // multiplied by is decided below.
                        _stock.put("Price", stock.getPrice());
                        orderinfoStockObj.put("Name", stock.getName());

                        //該主餐有幾個Main Course,
                        Map<String, Integer> main_courses = stock_list.get(stock_no);
                        JSONArray _main_courses = new JSONArray();
                        // Counts every ordered main-course quantity under this stock, found on the
                        // menu or not, mirroring main_course_count in setOrderDetail.
                        int maincourseCount = 0;

                        //該主餐取出的 Main Course
                        for (String course_no : main_courses.keySet()) {
                            // 尋找點取的餐點
                            for (int m = 0; m < stock.getMain_course().size(); m++) {
                                if (course_no.equals(stock.getMain_course().get(m).getItem().getNo())) {
                                    // 將點餐加到主餐清單
                                    JSONObject main_course = new JSONObject();
                                    JSONObject orderInfoMainCourseObj = new JSONObject();
                                    main_course.put("ProductNo", stock.getMain_course().get(m).getItem().getNo());
                                    // The request gets quantity and unit price; the price is zero
                                    // unless the item is flagged price-add.
                                    main_course.put("Quantity", main_courses.get(course_no));
                                    double price = 0.00;
                                    if (stock.getMain_course().get(m).getItem().getIsPriceAdd()) {
                                        price = stock.getMain_course().get(m).getItem().getPrice();
                                    }
                                    main_course.put("Price", price);
                                    _main_courses.put(main_course);

                                    // 加入主餐資訊
                                    orderInfoMainCourseObj.put("Name", stock.getMain_course().get(m).getItem().getName());
                                    orderInfoMainCourseObj.put("Quantity", main_courses.get(course_no));
                                    // The receipt gets the line total. For example, unit price 50
                                    // with quantity 2 posts Price 50 but records 100 here.
                                    orderInfoMainCourseObj.put("Price", (main_courses.get(course_no) * price));
                                    orderInfoMainCourseArray.put(orderInfoMainCourseObj);

                                    break;
                                }
                            }
                            // Summed outside the menu search, so an unknown main course still
                            // raises the stock quantity.
                            maincourseCount += main_courses.get(course_no);
                        }
                        // For the "一大鍋" channel the server gets a stock Quantity of 1. Every other
                        // channel gets the summed main course count. The receipt entry below
                        // takes the same Quantity, and price × Quantity.
                        if (DataHolder.getInstance().getOrderInfo().getChannelName().equals(OrderInfo.CHANNEL_NAME_BIG)){
                            // 如果是一大鍋要把數量改回一
                            _stock.put("Quantity", 1);
                        }else {
                            _stock.put("Quantity", maincourseCount);
                        }
                        orderinfoStockObj.put("Quantity", _stock.getInt("Quantity"));
                        // With a 299 stock and three main courses, the receipt shows Quantity 3
                        // and Price 897; on the big channel it shows 1 and 299.
                        double stock_price = stock.getPrice() * _stock.getInt("Quantity");
                        orderinfoStockObj.put("Price", stock_price);
                        orderInfoStockArray.put(orderinfoStockObj);

                        // 加入加價品消息
                        JSONObject addl_stock = new JSONObject();
                        // The add-on stock map is keyed by stock number; a null entry means none
                        // was ordered, and an empty addl_stock object is still put into the combo.
                        if (DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getAddlStockList().get(stock_no) != null){
                            JSONObject orderinfoAddlStockObj = new JSONObject();
                            addl_stock.put("ProductNo", stock.getAddl_stock().getItem().getNo());
                            addl_stock.put("Quantity", DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getAddlStockList().get(stock_no));
                            // Unlike main courses, the add-on stock price is sent without checking
                            // the price-add flag.
                            addl_stock.put("Price", stock.getAddl_stock().getItem().getPrice());

                            orderinfoAddlStockObj.put("Name", stock.getAddl_stock().getItem().getName());
                            orderinfoAddlStockObj.put("Quantity", DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getAddlStockList().get(stock_no));
                            orderinfoAddlStockObj.put("Price", stock.getAddl_stock().getItem().getPrice() * DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getAddlStockList().get(stock_no));
                            // The add-on stock's receipt entry goes into the main-course array,
                            // not the stock array, with price × quantity.
                            orderInfoMainCourseArray.put(orderinfoAddlStockObj);
                        }

                        // All three keys are put together, only when the stock was found; an
                        // unknown stock contributes an empty combo.
                        combo.put("stock", _stock);
                        combo.put("addl_stock", addl_stock);
                        combo.put("main_course", _main_courses);
                    }

                    // 將該主餐的內容加入 Combo
                    combos.put(combo);
                }

                // 將清粥小菜加入
                if(DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getSideDishList().size() > 0) {
                    Map<String, Integer> sdList = DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getSideDishList();
                    // The combo is chosen once for all side dishes instead of once per key.
                    OrderMenu.Combo choose_combo = null;
                    if (DataHolder.getInstance().getOrderInfo().getType().equals(OrderInfo.ORDER_TYPE_DINEIN) && DataHolder.getInstance().getOrderInfo().getChannelName().equals(OrderInfo.CHANNEL_NAME_BIG)){
                        choose_combo = DataHolder.getInstance().getOrderMenu().getMulti_combo();
                    }else {
                        choose_combo = DataHolder.getInstance().getOrderMenu().getSingle_combo();
                    }
                    for (String sd_no : sdList.keySet()) {
                        int s = 0;
                        // A side dish number absent from the chosen combo is skipped in both the
                        // request and the receipt.
                        for (s = 0; s < choose_combo.getSide_dish().size(); s++) {
                            if (sd_no.equals(choose_combo.getSide_dish().get(s).getItem().getNo())) {
                                // 將點餐加到清粥小菜
                                JSONObject sdObj = new JSONObject();
                                JSONObject orderInfoSideDishObj = new JSONObject();
                                sdObj.put("ProductNo", choose_combo.getSide_dish().get(s).getItem().getNo());
                                sdObj.put("Quantity", sdList.get(sd_no));
                                double price = 0.00;
                                if (choose_combo.getSide_dish().get(s).getItem().getIsPriceAdd()) {
                                    price = choose_combo.getSide_dish().get(s).getItem().getPrice();
                                }
                                sdObj.put("Price", price);
                                side_dishes.put(sdObj);

                                // 加入清粥小菜資訊
                                orderInfoSideDishObj.put("Name", choose_combo.getSide_dish().get(s).getItem().getName());
                                orderInfoSideDishObj.put("Quantity", sdList.get(sd_no));
                                // Receipt line total, quantity × price, in the same form as the
                                // main courses.
                                orderInfoSideDishObj.put("Price", (sdList.get(sd_no) * price));
                                orderInfoSideDishArray.put(orderInfoSideDishObj);
                                break;
                            }
                        }
                    }
                }

                // 將飲料加入
                if (DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getDrinkList().size() > 0 ){
                    Map<String, Integer> drinkList = DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getDrinkList();

                    for (String d_no : drinkList.keySet()){
                        for (int i = 0 ; i < DataHolder.getInstance().getOrderMenu().getDrinks().size() ; i++){
                            if (d_no.equals(DataHolder.getInstance().getOrderMenu().getDrinks().get(i).getItem().getNo())){
                                JSONObject drinkObj = new JSONObject();
                                JSONObject orderInfoDrinkObj = new JSONObject();
                                drinkObj.put("ProductNo", DataHolder.getInstance().getOrderMenu().getDrinks().get(i).getItem().getNo());
                                drinkObj.put("Quantity", drinkList.get(d_no));
                                double price = 0.00;
                                if (DataHolder.getInstance().getOrderMenu().getDrinks().get(i).getItem().getIsPriceAdd()){
                                    price = DataHolder.getInstance().getOrderMenu().getDrinks().get(i).getItem().getPrice();
                                }
                                drinkObj.put("Price", price);
                                drinks.put(drinkObj);

                                // 加入飲料資訊
                                orderInfoDrinkObj.put("Name", DataHolder.getInstance().getOrderMenu().getDrinks().get(i).getItem().getName());
                                orderInfoDrinkObj.put("Quantity", drinkList.get(d_no));
                                // The request's drinks array holds combo drinks only; stand-alone
                                // drink orders are posted under alacarte further down.
                                orderInfoDrinkObj.put("Price", (drinkList.get(d_no) * price));
                                orderInfoDrinkArray.put(orderInfoDrinkObj);
                                break;
                            }
                        }
                    }
                }
            }
            //end: 所有的 combo設定完成了
            postData.put("combos", combos);
            postData.put("side_dish", side_dishes);
            postData.put("drinks", drinks);
            // The main-course receipt array is complete here, including any add-on stock entries
            // added in the combo loop.
            orderInfo.put("main_course", orderInfoMainCourseArray);
            orderInfo.put("side_dish", orderInfoSideDishArray);

            //單點的字串準備
            JSONArray alacartes = new JSONArray();
            JSONArray orderInfoAlacarteArray = new JSONArray();
            // À-la-carte items and stand-alone drinks both go into the request's alacarte array,
            // but their receipt entries go to different arrays.
            if (DataHolder.getInstance().getOrderInfo().getAlacarteOrderList().size() > 0 || DataHolder.getInstance().getOrderInfo().getDrinkOrderList().size() > 0){
                //單點內容加到 alacarte
                if (DataHolder.getInstance().getOrderInfo().getAlacarteOrderList().size() > 0 ) {
                    Map<String, Integer> alacarte_list = DataHolder.getInstance().getOrderInfo().getAlacarteOrderList();
                    // 搜尋單點內容
                    alacarteLoop:
                    for (String key : alacarte_list.keySet()) {
                        for (int a = 0; a < DataHolder.getInstance().getOrderMenu().getAlacarte().size(); a++) {
                            for (int i = 0; i < DataHolder.getInstance().getOrderMenu().getAlacarte().get(a).getItems().size(); i++) {
                                if (key.equals(DataHolder.getInstance().getOrderMenu().getAlacarte().get(a).getItems().get(i).getItem().getNo())) {
                                    JSONObject alacarteObj = new JSONObject();
                                    JSONObject orderInfoAlacarteObj = new JSONObject();
                                    alacarteObj.put("ProductNo", DataHolder.getInstance().getOrderMenu().getAlacarte().get(a).getItems().get(i).getItem().getNo());
                                    alacarteObj.put("Quantity", alacarte_list.get(key));
                                    double price = 0.00;
                                    if (DataHolder.getInstance().getOrderMenu().getAlacarte().get(a).getItems().get(i).getItem().getIsPriceAdd()) {
                                        price = DataHolder.getInstance().getOrderMenu().getAlacarte().get(a).getItems().get(i).getItem().getPrice();
                                    }
                                    alacarteObj.put("Price", price);
                                    alacartes.put(alacarteObj);

                                    // 顯示點餐資訊
                                    orderInfoAlacarteObj.put("Name", DataHolder.getInstance().getOrderMenu().getAlacarte().get(a).getItems().get(i).getItem().getName());
                                    orderInfoAlacarteObj.put("Quantity", alacarte_list.get(key));
                                    orderInfoAlacarteObj.put("Price", (alacarte_list.get(key) * price));
                                    orderInfoAlacarteArray.put(orderInfoAlacarteObj);
                                    // Skips the rest of the categories once found, so a number
                                    // listed in two categories is sent only once.
                                    continue alacarteLoop;
                                }
                            }
                        }
                    }
                }
                if (DataHolder.getInstance().getOrderInfo().getDrinkOrderList().size() > 0){

                    // 搜索飲料單點清單
                    Map<String, Integer> drinkOrders = DataHolder.getInstance().getOrderInfo().getDrinkOrderList();
                    // Stand-alone drinks are searched in the à-la-carte categories, the same place
                    // setOrderDetail found them.
                    drinkOrderLoop:
                    for (String key : drinkOrders.keySet()){
                        for (int a = 0; a < DataHolder.getInstance().getOrderMenu().getAlacarte().size(); a++) {
                            for (int i = 0; i < DataHolder.getInstance().getOrderMenu().getAlacarte().get(a).getItems().size(); i++) {
                                if (key.equals(DataHolder.getInstance().getOrderMenu().getAlacarte().get(a).getItems().get(i).getItem().getNo())) {
                                    JSONObject alacarteObj = new JSONObject();
                                    JSONObject orderInfoAlacarteObj = new JSONObject();
                                    alacarteObj.put("ProductNo", DataHolder.getInstance().getOrderMenu().getAlacarte().get(a).getItems().get(i).getItem().getNo());
                                    alacarteObj.put("Quantity", drinkOrders.get(key));
                                    double price = 0.00;
                                    if (DataHolder.getInstance().getOrderMenu().getAlacarte().get(a).getItems().get(i).getItem().getIsPriceAdd()) {
                                        price = DataHolder.getInstance().getOrderMenu().getAlacarte().get(a).getItems().get(i).getItem().getPrice();
                                    }
                                    alacarteObj.put("Price", price);
                                    alacartes.put(alacarteObj);
                                    //顯示點餐內容
                                    orderInfoAlacarteObj.put("Name", DataHolder.getInstance().getOrderMenu().getAlacarte().get(a).getItems().get(i).getItem().getName());
                                    orderInfoAlacarteObj.put("Quantity", drinkOrders.get(key));
                                    orderInfoAlacarteObj.put("Price", (drinkOrders.get(key) * price));
                                    // The receipt entry goes to the drink array, next to the combo
                                    // drinks, while the request entry went to alacarte.
                                    orderInfoDrinkArray.put(orderInfoAlacarteObj);
                                    continue drinkOrderLoop;
                                }
                            }
                        }
                    }
                }
            }
            postData.put("alacarte", alacartes);
            orderInfo.put("alacarte", orderInfoAlacarteArray);
            // Put after both loops so the drink receipt array holds combo drinks and stand-alone
            // drinks together.
            orderInfo.put("drink", orderInfoDrinkArray);

            // 單點加價品
            JSONArray alacarteStocks = new JSONArray();
            // À-la-carte add-on stocks are matched in the menu's alacarteStock list by their own
            // number.
            if (DataHolder.getInstance().getOrderInfo().getAlacarteStockOrderList().size() > 0 ){
                Map<String, Integer> alacarteStocks_list = DataHolder.getInstance().getOrderInfo().getAlacarteStockOrderList();
                // 搜尋單點加價內容
                for (String key : alacarteStocks_list.keySet()) {
                    for (int i = 0; i < DataHolder.getInstance().getOrderMenu().getAlacarteStock().size(); i++) {
                        if (key.equals(DataHolder.getInstance().getOrderMenu().getAlacarteStock().get(i).getNo())) {
                            JSONObject alacarteAddObj = new JSONObject();
                            JSONObject orderInfoAlacarteAddObj = new JSONObject();
                            alacarteAddObj.put("ProductNo", DataHolder.getInstance().getOrderMenu().getAlacarteStock().get(i).getNo());
                            alacarteAddObj.put("Quantity", alacarteStocks_list.get(key));
                            double price = 0.00;
                            // The price-add flag is read from the stock item itself, since these
                            // entries have no item wrapper.
                            if (DataHolder.getInstance().getOrderMenu().getAlacarteStock().get(i).getIsPriceAdd()) {
                                price = DataHolder.getInstance().getOrderMenu().getAlacarteStock().get(i).getPrice();
                            }
                            alacarteAddObj.put("Price", price);
                            alacarteStocks.put(alacarteAddObj);

                            // 加入訂單顯示
                            orderInfoAlacarteAddObj.put("Name", DataHolder.getInstance().getOrderMenu().getAlacarteStock().get(i).getName());
                            orderInfoAlacarteAddObj.put("Quantity", alacarteStocks_list.get(key));
                            orderInfoAlacarteAddObj.put("Price", (alacarteStocks_list.get(key) * price));
                            // Receipt entries share the stock array with the combo stocks, so the
                            // receipt lists both kinds under "stock".
                            orderInfoStockArray.put(orderInfoAlacarteAddObj);
                            break;
                        }
                    }
                }
            }
            // Written only after the à-la-carte stocks are appended, so the receipt includes them.
            orderInfo.put("stock", orderInfoStockArray);
            postData.put("alacarte_stock", alacarteStocks);

            // 準備好使用者用的優惠券資訊
            JSONArray discounts = new JSONArray();
            JSONArray orderCoupons = new JSONArray();
            // Used coupons and add-on purchases are both posted in the single discount array;
            // coupons carry their own project code and id.
            if (DataHolder.getInstance().getOrderInfo().getUseCouponList() != null && DataHolder.getInstance().getOrderInfo().getUseCouponList().size() > 0 ) {
                Map<String, OrderInfo.UseCoupon> coupon_list = DataHolder.getInstance().getOrderInfo().getUseCouponList();
                for (String key : coupon_list.keySet()) {
                    JSONObject couponObj = new JSONObject();
                    JSONObject orderCouponObj = new JSONObject();
                    OrderInfo.UseCoupon use_coupon = coupon_list.get(key);
                    couponObj.put("dcm_no", use_coupon.getDcmNo());
                    couponObj.put("project_code", use_coupon.getProjectCode());
                    // source and product_no are both set to the coupon's product number.
                    couponObj.put("source", use_coupon.getProductNo());
                    couponObj.put("product_no", use_coupon.getProductNo());
                    couponObj.put("product_price", use_coupon.getPrice());
                    couponObj.put("coupon", use_coupon.getID());
                    discounts.put(couponObj);

                    orderCouponObj.put("Name", use_coupon.getName());
                    // The receipt records only name and price for a coupon, with no quantity.
                    orderCouponObj.put("Price", use_coupon.getPrice());
                    orderCoupons.put(orderCouponObj);
                }
            }
            orderInfo.put("coupon", orderCoupons);

            // 加入準備好加價購資訊
            JSONArray orderDiscounts = new JSONArray();
            // The map holds dcm_no → ordered count; each key is matched against the entries
            // setDiscount built.
            if(DataHolder.getInstance().getOrderInfo().getDiscountOrderList().size() > 0 ) {
                Map<String, Integer> discountMap = DataHolder.getInstance().getOrderInfo().getDiscountOrderList();
                for (String key : discountMap.keySet()) {
                    for (int i = 0; i < discountOrderList.size(); i++) {
                        // The first entry with this dcm_no supplies the source; other entries
                        // sharing the dcm_no are not used, and a key with no entry adds nothing.
                        if ((discountOrderList.get(i).getDiscount().getDcm_no()).equals(key)) {
                            JSONObject discountObj = new JSONObject();
                            JSONObject orderDiscountObj = new JSONObject();
                            discountObj.put("dcm_no", discountOrderList.get(i).getDiscount().getDcm_no());
                            // Add-on purchases have no project code or coupon id, so both fields
                            // are sent empty.
                            discountObj.put("project_code", "");
                            discountObj.put("source", discountOrderList.get(i).getSource());
                            discountObj.put("product_no", discountOrderList.get(i).getDiscount().getProduct_no());
                            discountObj.put("product_price", discountOrderList.get(i).getDiscount().getProduct_price());
                            discountObj.put("coupon", "");
                            int count = discountMap.get(key);
                            orderDiscountObj.put("Name", discountOrderList.get(i).getDiscount().getDcm_name());
                            orderDiscountObj.put("Quantity", count);
                            // The receipt holds a single line with quantity and total. For
                            // example, count 3 at price 20 records Quantity 3 and Price 60.
                            orderDiscountObj.put("Price", discountOrderList.get(i).getDiscount().getProduct_price() * count);
                            orderDiscounts.put(orderDiscountObj);

                            // The request instead repeats the same discount object count times. A
                            // count of 3 appends three identical entries, and 0 appends none while
                            // the receipt line above is still added.
                            for (; count > 0; count--) {
                                discounts.put(discountObj);
                            }
                            break;
                        }
                    }
                }
            }
            postData.put("discount", discounts);
            orderInfo.put("add_price", orderDiscounts);

        } catch (JSONException e) {
            // An order that could not be built in full (member info missing a field) is not sent.
            MessageDialog.showMessage(this, "系統通知", e.toString());
            // Returns before the loading dialog appears, so the screen stays usable after the
            // message.
            return;
        }
        // 準備POST上傳資料
        loadingDialog.show();
        // Posts the request JSON as a string; execute at the end of this statement starts the
        // call, and the result arrives in Success or Fail.
        new RestClient(this, API.POST, APICode.Order, API.Order, postData.toString(), new RestClient.Result() {
            @Override
            public void Success(final String data) {
                loadingDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // The code field is read with get and toString, so a number and a string with
                    // the same digits compare the same against the OK constant.
                    String code = jsonObject.get("code").toString();
                    if (API.HTTP_Status_OK.equals(code)) {
                        JSONObject result_data = jsonObject.getJSONObject("data");
                        String status = result_data.getString("status");
                        // Only a success status stores the order; the login-failure and other
                        // statuses below leave local storage untouched.
                        if (API.API_Status_SUCCESS.equals(status)) {
                            JSONObject result = result_data.getJSONObject("result");

                            // orderInfo is the receipt object built above, captured by this
                            // callback; the server's take number is added to it before it is
                            // stored.
                            orderInfo.put("take_no", result.getString("take_no")); //訂單號碼
                            // Server times arrive in the first pattern and are stored in the
                            // second, with slashes and no seconds.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                            SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
                            try {
                                // If parsing created_at fails, status and take_time are not set
                                // either, because the stack trace is printed and the rest of the
                                // try block is skipped.
                                orderInfo.put("created_at", displayFormat.format( sdf.parse(result.getString("created_at")) ));
                                orderInfo.put("status", "已點餐");
                                orderInfo.put("take_time", displayFormat.format( sdf.parse(result.getString("take_time")) ));    // 取餐時間
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            JSONArray orderArray;
                            // An empty preference string means no receipts are stored yet;
                            // otherwise the stored array is parsed and this receipt is appended at
                            // the end.
                            if (PreferenceManager.getOrderList(OrderConfirmActivity.this).equals("")) {
                                orderArray = new JSONArray();
                            } else {
                                orderArray = new JSONArray(PreferenceManager.getOrderList(OrderConfirmActivity.this));
                            }
                            orderArray.put(orderInfo);
                            if (DEBUG) Log.i(TAG, "order array length=" + orderArray.length() + "\tdata:\n" + orderArray.toString());
                            PreferenceManager.setOrderList(OrderConfirmActivity.this, orderArray.toString());

                            // 按完訂單後, 去找出現在是否有正確的 ticket, 有的話把 order_no加進去
                            if ( DataHolder.getInstance().getOrderInfo().getType().equals(OrderInfo.ORDER_TYPE_DINEIN) && ! PreferenceManager.getTicketList(OrderConfirmActivity.this).equals("")){
                                JSONArray ticketArray = new JSONArray(PreferenceManager.getTicketList(OrderConfirmActivity.this));
                                for (int i = 0 ; i < ticketArray.length() ; i++){
                                    JSONObject obj = ticketArray.getJSONObject(i);
                                    String createTime = obj.getString("create_time");

                                    // Ticket times use a 'T' separator, unlike the server's order
                                    // times, so they need their own pattern.
                                    SimpleDateFormat ticketTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                                    try {
                                        Date d = ticketTimeFormat.parse(createTime);

                                        // A ticket matches when it was created today in device
                                        // time and has the same store, ticket number and ticket
                                        // code; the first match gets the take number, the list is
                                        // saved, and the loop stops.
                                        if (DateUtils.isToday(d.getTime())
                                                && obj.getString("store_no").equals(DataHolder.getInstance().getOrderInfo().getStoreNo())
                                                && obj.getString("ticket_no").equals(DataHolder.getInstance().getOrderInfo().getTicketNo())
                                                && obj.getString("ticket_code").equals(DataHolder.getInstance().getOrderInfo().getTicketCode())){
                                            obj.put("order_no", result.getString("take_no"));
                                            PreferenceManager.setTicketList(OrderConfirmActivity.this, ticketArray.toString());
                                            break;
                                        }
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            //先抓出那邊有沒有多的 Order Info,要移除的
                            Gson gson = new GsonBuilder()
                                    .registerTypeAdapter(OrderInfo.class, new OrderInfoConverter())
                                    .create();
                            Type listType = new TypeToken<List<OrderInfo>>(){}.getType();
                            List<OrderInfo> order_info_list = new ArrayList<OrderInfo>();
                            String storedOrderInfoList = PreferenceManager.getOrderInfoList(OrderConfirmActivity.this);
                            // An empty stored string keeps the empty list created above instead of
                            // passing it to Gson.
                            if (!storedOrderInfoList.isEmpty()){
                                order_info_list = gson.fromJson(storedOrderInfoList, listType);
                            }
                            Iterator<OrderInfo> iter_info = order_info_list.iterator();
                            while (iter_info.hasNext()){
                                OrderInfo temp = iter_info.next();
                                // Drops stored entries with the same store, take number and type.
                                // This runs before setTakeNo below, so it compares against the
                                // take number OrderInfo held before this response; moving it after
                                // that call would compare against the new number.
                                if (DataHolder.getInstance().getOrderInfo().getStoreNo().equals(temp.getStoreNo()) &&
                                        DataHolder.getInstance().getOrderInfo().getTakeNo().equals(temp.getTakeNo()) &&
                                        DataHolder.getInstance().getOrderInfo().getType().equals(temp.getType())){
                                    iter_info.remove();
                                }
                            }

                            // 記錄第一次建立日期時間
                            DataHolder.getInstance().getOrderInfo().setTakeNo(orderInfo.getString("take_no"));
                            DataHolder.getInstance().getOrderInfo().setCreatedAt(orderInfo.getString("created_at"));
                            DataHolder.getInstance().getOrderInfo().setTakeTime(orderInfo.getString("take_time"));
                            //將目前的order info紀錄
                            order_info_list.add(DataHolder.getInstance().getOrderInfo());
                            if (DEBUG) Log.i(TAG, "json = "+ gson.toJson(order_info_list, listType));
                            PreferenceManager.setOrderInfoList(OrderConfirmActivity.this, gson.toJson(order_info_list, listType));

                            // 顯示訂單狀態
                            Intent intent = new Intent(OrderConfirmActivity.this, OrderInfoActivity.class);
                            // The receipt string and the new_order flag are what OrderInfoActivity
                            // receives; this screen is not finished here.
                            intent.putExtra("order_info", orderInfo.toString());
                            intent.putExtra("new_order", true);
                            OrderConfirmActivity.this.startActivity(intent);
                        } else if (API.API_Status_NONLOGIN.equals(status)) {
                            final CommonDialog dialog = new CommonDialog(OrderConfirmActivity.this, "系統通知", "非登入狀態或已於其他裝置登入");
                            dialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    PreferenceManager.setMemberToken(OrderConfirmActivity.this, "");
                                    PreferenceManager.setMemberInfo(OrderConfirmActivity.this, "");
                                    Intent intent = new Intent(OrderConfirmActivity.this, MainActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    OrderConfirmActivity.this.startActivity(intent);
                                }
                            });
                            dialog.show();
                        } else {
                            // Any other status shows the server's own message and leaves the order
                            // unsent locally, so the user can press send again.
                            MessageDialog.showMessage(OrderConfirmActivity.this, "系統通知", result_data.getString("message"));
                        }
                    } else {
                        // A non-OK code shows the response's error field.
                        MessageDialog.showMessage(OrderConfirmActivity.this, "系統通知", jsonObject.get("error").toString());
                    }
                } catch (JSONException e) {
                    // A malformed response, or a missing field read by getString, ends here with
                    // the exception text.
                    MessageDialog.showMessage(OrderConfirmActivity.this, "系統通知", e.toString());
                }
            }
            @Override
            public void Fail(final String error){
                // Network failure dismisses the loading dialog, then shows the network dialog on
                // the UI thread; no order or ticket data is changed.
                loadingDialog.dismiss();
                OrderConfirmActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NetworkDialog.show(OrderConfirmActivity.this, "連線異常", "您沒有連接網路或網路發生異常，請連上網路後重新再試！");
                    }
                });
            }
        }).execute();
    }
}
