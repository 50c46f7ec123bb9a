/*
 * Shows the details of one order. The order arrives as a JSON string in the intent's "order_info"
 * extra and fills the store, number, price, time and type fields. The same order's item lines come
 * from a list kept by PreferenceManager: the entry with matching take and store numbers is put
 * into DataHolder. getMenu then fetches that store's menu, turns it into an OrderMenu and, once
 * DataHolder holds it, setOrderDetail looks up each ordered item number in the menu to build the
 * rows. cancelOrder sends a delete request for the same store and take numbers after the user
 * confirms.
 */
package com.galvivia.hotpot12.ec;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.lang.reflect.Type;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the raw order JSON is kept in a field. The matched order and the menu live in DataHolder,
 * so the type check in onCreate, getMenu and setOrderDetail all read them from there rather than
 * from this class.
 */
public class OrderInfoActivity extends AppCompatActivity {

    private static final String TAG = "OrderInfoActivity";
    /**
     * This flag gates only the log of the raw stored list below; the warn-level log of the
     * DataHolder order runs whatever its value.
     */
    private static final Boolean DEBUG = true;

    /**
     * Raw order JSON from the intent. onCreate reads the visible fields from it and cancelOrder
     * reads store_no and take_no from it. It stays null if parsing fails.
     */
    JSONObject orderInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_info);

        // The title bar is set up before the try block, so the back button and onBackPressed,
        // which clicks it, still work when the order JSON cannot be read.
        initTitleBar();

        // Any exception in this block, such as a missing key in the order JSON, stops the rest of
        // the setup after printing the stack trace. Fields filled before that point stay filled,
        // and getMenu is never called, so no item rows appear.
        try {

            orderInfo = new JSONObject(getIntent().getStringExtra("order_info"));

            // OrderInfo is registered with OrderInfoConverter, so OrderInfo values in the stored
            // list go through that converter rather than Gson's default field mapping.
            Gson gson = new GsonBuilder().registerTypeAdapter(OrderInfo.class, new OrderInfoConverter()).create();
            // The anonymous TypeToken subclass captures the full generic type List<OrderInfo>,
            // which a plain Class object cannot carry after erasure.
            Type orderInfoListType = new TypeToken<List<OrderInfo>>() {
            }.getType();
            List<OrderInfo> orderInfoList = new ArrayList<>();

            String order_info_list = PreferenceManager.getOrderInfoList(OrderInfoActivity.this);
            // An empty stored string leaves the list empty, so the loop below finds nothing and
            // DataHolder keeps the placeholder order.
            if (!order_info_list.isEmpty()) {
                orderInfoList = gson.fromJson(order_info_list, orderInfoListType);
            }

            if (DEBUG) {
                Log.i(TAG, "Get getOrderInfoList from PreferenceManager = " + order_info_list);
            }

            // Only an entry matching both take_no and store_no is copied into DataHolder. There is
            // no break, so if several entries match, the last one wins. If none match, DataHolder
            // holds an order of this type and store with no lines, not the order held before.
            OrderInfo unmatched = new OrderInfo();
            unmatched.setType(orderInfo.getString("order_type"));
            unmatched.setStoreNo(orderInfo.getString("store_no"));
            DataHolder.getInstance().setOrderInfo(unmatched);
            for (OrderInfo temp: orderInfoList) {
                // Both numbers must agree with the intent JSON. For example, a stored entry with
                // take_no "15" and store_no "3" matches only an intent order that also has take_no
                // "15" and store_no "3". The same take number at another store does not match.
                if (temp.getTakeNo().equals(orderInfo.getString("take_no")) && temp.getStoreNo().equals(orderInfo.getString("store_no"))) {
                    DataHolder.getInstance().setOrderInfo(temp);
                }
            }

            // This logs at warn level on every run, whatever the DEBUG flag says.
            Log.w(TAG, "extract DataHolder => " + gson.toJson(DataHolder.getInstance().getOrderInfo()));

            TextView tv = (TextView) findViewById(R.id.text_store_name);
            tv.setText(orderInfo.getString("store_name"));

            tv = (TextView) findViewById(R.id.text_address);
            tv.setText(orderInfo.getString("store_address"));

            tv = (TextView) findViewById(R.id.text_telephone);
            tv.setText(orderInfo.getString("store_phone"));
            // The number is copied into a final local so the click listener can use it.
            // ACTION_DIAL opens the dialer with the number filled in and leaves the user to place
            // the call.
            final String phone = orderInfo.getString("store_phone");
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                    startActivity(intent);
                }
            });

            tv = (TextView) findViewById(R.id.text_order_no);
            tv.setText(orderInfo.getString("take_no"));

            tv = (TextView) findViewById(R.id.text_price);
            // The price is read as a double and formatted with no fraction digits, using the
            // locale's grouping. The default rounding is half-even, so 1234.5 shows as "1,234" and
            // 1235.5 as "1,236", each followed by the currency unit.
            tv.setText(NumberFormat.getIntegerInstance().format(orderInfo.getDouble("total_price")) + "元");

            tv = (TextView) findViewById(R.id.text_order_time);
            tv.setText(orderInfo.getString("created_at"));

            Button btn_qecode = (Button) findViewById(R.id.btn_qecode);
            // The QR payload is the store number followed directly by the take number, with no
            // separator. For example, "S01" and "0042" give "S010042". The same text is shown
            // under the code.
            final String qrCodeText = orderInfo.getString("store_no") + orderInfo.getString("take_no");
            btn_qecode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(OrderInfoActivity.this);
                    builder.setView(R.layout.dialog_qrcode);
                    final Dialog dialog = builder.create();
                    // show() comes before the lookups below because the AlertDialog installs its
                    // content view when it is first shown. Before that, findViewById on the dialog
                    // would not find the views from dialog_qrcode.
                    dialog.show();
                    dialog.setCanceledOnTouchOutside(false);
                    // A transparent window background lets the dialog layout's own shape show
                    // instead of the default dialog frame.
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    ImageView image = (ImageView) dialog.findViewById(R.id.image_qrcode);
                    Bitmap bitmap = null;
                    BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                    try {
                        // The code is a square of 240dp converted to pixels, with the float result
                        // truncated. On a screen of density 3.0 that is 720 by 720 pixels.
                        bitmap = barcodeEncoder.encodeBitmap(qrCodeText, BarcodeFormat.QR_CODE,
                                (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, getResources().getDisplayMetrics()),
                                (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, getResources().getDisplayMetrics()));
                    } catch (WriterException e) {
                        e.printStackTrace();
                    }
                    // If encoding threw, bitmap is still null here, so the image view is cleared
                    // while the text line and close button still work.
                    image.setImageBitmap(bitmap);
                    TextView tv = (TextView) dialog.findViewById(R.id.text_qrcode);
                    tv.setText(qrCodeText);

                    Button btn = (Button) dialog.findViewById(R.id.btn_close);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                }
            });

            tv = (TextView) findViewById(R.id.text_order_type);
            // The type comes from the DataHolder order, which is either the matched stored entry
            // or the placeholder built from the intent's order_type. If it is neither dine-in nor
            // takeaway, the label and the people, channel and take-time rows stay as the layout
            // defines them.
            if (DataHolder.getInstance().getOrderInfo().getType().equals(OrderInfo.ORDER_TYPE_DINEIN)) {
                tv.setText("內用");
                tv = (TextView) findViewById(R.id.text_number_of_people);
                // The people count is built from two intent fields. For example, adult_num "2" and
                // child_num "1" show as "2大1小".
                tv.setText(orderInfo.getString("adult_num") + "大" + orderInfo.getString("child_num") + "小");
                tv = (TextView) findViewById(R.id.text_channel);
                tv.setText(orderInfo.getString("table_type"));
            } else if (DataHolder.getInstance().getOrderInfo().getType().equals(OrderInfo.ORDER_TYPE_TOGO)) {
                tv.setText("外帶");
                // Takeaway orders have no party size or seating channel, so those rows are hidden.
                // The take-time row is shown in their place with the intent's take_time.
                LinearLayout layout = (LinearLayout) findViewById(R.id.layout_people);
                layout.setVisibility(View.GONE);
                LinearLayout channelLayout = (LinearLayout) findViewById(R.id.layout_channel);
                channelLayout.setVisibility(View.GONE);
                LinearLayout takeTimeLayout = (LinearLayout) findViewById(R.id.layout_take_time);
                takeTimeLayout.setVisibility(View.VISIBLE);
                tv = (TextView) findViewById(R.id.text_take_time);
                tv.setText(orderInfo.getString("take_time"));
            }

            Button btn = (Button) findViewById(R.id.btn_cancel);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancelling asks first. The negative button has an empty handler, and only
                    // the positive button calls cancelOrder.
                    CommonDialog dialog = new CommonDialog(OrderInfoActivity.this, "取消訂單", "您確定要取消此筆訂單？");
                    dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    dialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelOrder();
                        }
                    });
                    dialog.show();
                }
            });

            tv = (TextView) findViewById(R.id.text_order_detail);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap flips the detail panel between shown and gone. The header
                    // background is swapped to match, so the two always change together, starting
                    // from whatever visibility the layout gives the panel.
                    RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_order_detail);
                    if (layout.getVisibility() == View.VISIBLE) {
                        layout.setVisibility(View.GONE);
                        v.setBackgroundResource(R.drawable.bg_total_order_close);
                    } else {
                        layout.setVisibility(View.VISIBLE);
                        v.setBackgroundResource(R.drawable.bg_total_order);
                    }
                }
            });


            // The menu held may be another store's, so it is dropped and this order's store menu
            // is fetched; getMenu's Success callback calls setOrderDetail once DataHolder holds it.
            DataHolder.getInstance().setOrderMenu(null);
            // This call must follow the DataHolder setup above, because getMenu reads the store
            // number from the DataHolder order rather than from the intent JSON.
            getMenu();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {

        // Back is routed through the title bar's back button so both paths open the same screen
        // and finish this one.
        Button btn = (Button) getSupportActionBar().getCustomView().findViewById(R.id.btn_back);
        // performClick runs the back button's listener, which opens the next screen and finishes
        // this one. super.onBackPressed is not called, so the default back handling does not run.
        btn.performClick();
    }

    /**
     * Fetches the menu for the stored order's store and caches it in DataHolder. setOrderDetail
     * runs once the menu is held, after a "1000" answer.
     */
    private void getMenu() {
        // The request body carries only the store number, for example {"store_no":"3"}.
        JSONObject postData = new JSONObject();
        try {
            postData.put("store_no",DataHolder.getInstance().getOrderInfo().getStoreNo());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The loading dialog is shown before the request starts, and each callback dismisses it
        // first, whether the answer is a success, an error or a failure.
        final LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        RestClient client = new RestClient(this, API.POST, APICode.GetProduct, API.GetProduct, postData.toString(), new RestClient.Result() {
            @Override
            public void Success(String data) {
                loadingDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(data);
                    // The answer is read in two layers. An outer "code" is compared as a string
                    // with the OK value, and then data.status picks success, not-logged-in or a
                    // server message. A missing key at either layer throws JSONException, which
                    // the catch below shows as a message.
                    if (API.HTTP_Status_OK.equals(json.get("code").toString())) {
                        JSONObject result_data = json.getJSONObject("data");
                        String status = result_data.getString("status");
                        if (API.API_Status_SUCCESS.equals(status)) {
                            JSONObject result = result_data.getJSONObject("result");
                            // Each section is read from result directly, so a missing section
                            // throws before any OrderMenu is made. In that case the catch runs and
                            // setOrderDetail does not. Inside a section, the init helpers keep
                            // whatever entries parsed.
                            OrderMenu.Combo multi_combo = initCombo(result.getJSONObject("multi_combo"));
                            OrderMenu.Combo single_combo = initCombo(result.getJSONObject("single_combo"));
                            List<OrderMenu.ItemWithDescription> drinksList = initDrinks(result.getJSONArray("drinks"));
                            List<OrderMenu.Alacarte> alacarteList = initAlacarte(result.getJSONArray("alacarte"));
                            List<OrderMenu.Item> alacarteStockList = initAlacarteStock(result.getJSONArray("alacarte_stock"));
                            List<OrderMenu.Discount> discountList = initDiscount(result.getJSONArray("discount"));
                            OrderMenu orderMenu = new OrderMenu(multi_combo, single_combo, drinksList, alacarteList, alacarteStockList, discountList);
                            // This is the only place the menu is stored. setOrderDetail's check
                            // below depends on it being null at this point whenever parsing did
                            // not reach here.
                            DataHolder.getInstance().setOrderMenu(orderMenu);

                        } else if (API.API_Status_NONLOGIN.equals(status)) {
                            CommonDialog dialog = new CommonDialog(OrderInfoActivity.this, "系統通知", "非登入狀態或已於其他裝置登入");
                            dialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The member token and info are cleared before MainActivity is
                                    // started with NEW_TASK and CLEAR_TASK. Those flags clear the
                                    // back stack, so this screen is removed along with it.
                                    PreferenceManager.setMemberToken(OrderInfoActivity.this, "");
                                    PreferenceManager.setMemberInfo(OrderInfoActivity.this, "");
                                    Intent intent = new Intent(OrderInfoActivity.this, MainActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                }
                            });
                            dialog.show();
                        } else {
                            MessageDialog.showMessage(OrderInfoActivity.this, "系統通知", result_data.getString("message"));
                        }
                    } else {
                        // A non-OK outer code carries its text in the "error" field instead of
                        // data.message.
                        MessageDialog.showMessage(OrderInfoActivity.this, "系統通知", json.get("error").toString());
                    }
                    // After an error answer there is no menu, and so no lines to show.
                    if (DataHolder.getInstance().getOrderMenu() != null) {
                        setOrderDetail();
                    }
                } catch (JSONException e) {
                    // The JSON exception text itself is what the user sees in the dialog.
                    MessageDialog.showMessage(OrderInfoActivity.this, "系統通知", e.toString());
                }
            }

            @Override
            public void Fail(String error) {
                loadingDialog.dismiss();
                // The network dialog goes through runOnUiThread, so it is shown on the main thread
                // whichever thread calls Fail.
                OrderInfoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NetworkDialog.show(OrderInfoActivity.this, "連線異常", "您沒有連接網路或網路發生異常，請連上網路後重新再試！");
                    }
                });
            }
        });
        // execute starts the request. Nothing else happens in getMenu after this; the rest of the
        // work runs in the callbacks above.
        client.execute();
    }

    /**
     * Builds one combo from its "stock" and "side_dish" arrays. At a missing or mistyped field the
     * combo keeps the entries that had already parsed, as initDrinks and the others do.
     */
    private OrderMenu.Combo initCombo(JSONObject comboObj) {
        // Every path through this method assigns combo before returning, so the caller gets a
        // combo object, possibly with empty lists, unless an exception other than JSONException is
        // thrown.
        OrderMenu.Combo combo = null;
        List<OrderMenu.Stock> stockList = new ArrayList<>();
        List<OrderMenu.ItemWithDescription> sideDishList = new ArrayList<>();

        try {
            JSONArray stockArray = comboObj.getJSONArray("stock");
            JSONArray sideDishArray = comboObj.getJSONArray("side_dish");

            for (int i = 0; i < stockArray.length(); i++) {
                JSONObject stockObj = stockArray.getJSONObject(i);

                JSONArray mainCourseArray = stockObj.getJSONArray("main_course");
                List<OrderMenu.ItemWithDescription> mainCourseList = new ArrayList<>();
                OrderMenu.ItemWithDescription addlStock = null;

                //餐別指定加購
                if (!stockObj.getString("addl_stock").equals("null")) {
                    JSONObject addlStockObj = stockObj.getJSONObject("addl_stock");
                    OrderMenu.Item item = new OrderMenu.Item(addlStockObj.getString("no"),
                            addlStockObj.getString("name"),
                            addlStockObj.getDouble("price"),
                            addlStockObj.getString("unit"),
                            addlStockObj.getBoolean("is_price_add"),
                            addlStockObj.getInt("sequence"));

                    OrderMenu.Description description = new OrderMenu.Description(addlStockObj.getString("tag_type"),
                            addlStockObj.getString("product_desc"),
                            addlStockObj.getString("image_url"));

                    addlStock = new OrderMenu.ItemWithDescription(item, description);
                }

                for (int j = 0; j < mainCourseArray.length(); j++) {
                    JSONObject mainCourseObj = mainCourseArray.getJSONObject(j);
                    OrderMenu.Item item = new OrderMenu.Item(mainCourseObj.getString("no"),
                            mainCourseObj.getString("name"),
                            mainCourseObj.getDouble("price"),
                            mainCourseObj.getString("unit"),
                            mainCourseObj.getBoolean("is_price_add"),
                            mainCourseObj.getInt("sequence"));
                    OrderMenu.Description description = new OrderMenu.Description(mainCourseObj.getString("tag_type"),
                            mainCourseObj.getString("product_desc"),
                            mainCourseObj.getString("image_url"));
                    OrderMenu.ItemWithDescription itemWithDescription = new OrderMenu.ItemWithDescription(item, description);
                    mainCourseList.add(itemWithDescription);
                }

                OrderMenu.Description description = new OrderMenu.Description(stockObj.getString("tag_type"),
                        stockObj.getString("product_desc"),
                        stockObj.getString("image_url"));

                // The stock price is read with getInt, which truncates a fractional value: 399.9
                // becomes 399. Item prices elsewhere are read with getDouble.
                OrderMenu.Stock stock = new OrderMenu.Stock(stockObj.getString("no"),
                        stockObj.getString("name"),
                        stockObj.getInt("price"),
                        addlStock,
                        stockObj.getInt("addl_stock_min"),
                        mainCourseList,
                        stockObj.getInt("main_course_min"),
                        stockObj.getString("special_desc"),
                        description);
                // A stock is added only after all its fields parse. A failure part way through
                // drops that stock and every later one. It also skips the side-dish loop entirely,
                // since that loop runs after this one.
                stockList.add(stock);
            }

            for (int i = 0; i < sideDishArray.length(); i++) {
                JSONObject sideDishObj = sideDishArray.getJSONObject(i);
                OrderMenu.Item item = new OrderMenu.Item(sideDishObj.getString("no"),
                        sideDishObj.getString("name"),
                        sideDishObj.getDouble("price"),
                        sideDishObj.getString("unit"),
                        sideDishObj.getBoolean("is_price_add"),
                        sideDishObj.getInt("sequence"));

                OrderMenu.Description description = new OrderMenu.Description(sideDishObj.getString("tag_type"),
                        sideDishObj.getString("product_desc"),
                        sideDishObj.getString("image_url"));

                OrderMenu.ItemWithDescription itemWithDescription = new OrderMenu.ItemWithDescription(item, description);
                sideDishList.add(itemWithDescription);
            }

            combo = new OrderMenu.Combo(stockList, sideDishList);

        } catch (JSONException e) {
            e.printStackTrace();
            // Whatever was built before the failure is kept. For example, if the third of five
            // stocks lacks "main_course_min", the combo holds two stocks and no side dishes.
            combo = new OrderMenu.Combo(stockList, sideDishList);
        }
        return combo;
    }

    /**
     * Each drink needs all nine fields. The first entry that fails ends the loop and keeps the
     * earlier ones, so if the third of five drinks lacks "image_url", two are returned.
     */
    private List<OrderMenu.ItemWithDescription> initDrinks(JSONArray drinksArray) {
        List<OrderMenu.ItemWithDescription> drinksList = new ArrayList<>();

        try {
            for (int i = 0; i < drinksArray.length(); i++) {
                JSONObject drinkObj = drinksArray.getJSONObject(i);

                OrderMenu.Item item = new OrderMenu.Item(drinkObj.getString("no"),
                        drinkObj.getString("name"),
                        drinkObj.getDouble("price"),
                        drinkObj.getString("unit"),
                        drinkObj.getBoolean("is_price_add"),
                        drinkObj.getInt("sequence"));

                OrderMenu.Description description = new OrderMenu.Description(drinkObj.getString("tag_type"),
                        drinkObj.getString("product_desc"),
                        drinkObj.getString("image_url"));

                OrderMenu.ItemWithDescription itemWithDescription = new OrderMenu.ItemWithDescription(item, description);

                drinksList.add(itemWithDescription);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return drinksList;
    }

    /**
     * A group's item list is parsed first. The group is added only after its own gfs_guid, name
     * and sequence are read too, so a bad item drops its whole group and all later groups.
     */
    private List<OrderMenu.Alacarte> initAlacarte(JSONArray alacarteArray) {
        List<OrderMenu.Alacarte> alacarteList = new ArrayList<>();
        try {
            for (int i = 0; i < alacarteArray.length(); i++) {
                JSONObject alacarteObj = alacarteArray.getJSONObject(i);
                JSONArray itemArray = alacarteObj.getJSONArray("items");

                List<OrderMenu.ItemWithDescription> itemList = new ArrayList<>();
                for (int j = 0; j < itemArray.length(); j++) {
                    JSONObject itemObj = itemArray.getJSONObject(j);
                    OrderMenu.Item item = new OrderMenu.Item(itemObj.getString("no"),
                            itemObj.getString("name"),
                            itemObj.getDouble("price"),
                            itemObj.getString("unit"),
                            itemObj.getBoolean("is_price_add"),
                            itemObj.getInt("sequence")
                    );
                    OrderMenu.Description description = new OrderMenu.Description(itemObj.getString("tag_type"),
                            itemObj.getString("product_desc"),
                            itemObj.getString("image_url"));

                    OrderMenu.ItemWithDescription itemWithDescription = new OrderMenu.ItemWithDescription(item, description);
                    itemList.add(itemWithDescription);
                }

                OrderMenu.Alacarte alacarte = new OrderMenu.Alacarte(alacarteObj.getString("gfs_guid"),
                        alacarteObj.getString("name"),
                        alacarteObj.getInt("sequence"),
                        itemList);
                alacarteList.add(alacarte);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return alacarteList;
    }

    /**
     * These entries are plain items without descriptions, since no tag, description or image
     * fields are read for them. setOrderDetail matches them by number for stocks ordered outside a
     * combo.
     */
    private List<OrderMenu.Item> initAlacarteStock(JSONArray alacarteStockArray) {
        List<OrderMenu.Item> alacarteStockList = new ArrayList<>();
        try {
            for (int i = 0; i < alacarteStockArray.length(); i++) {
                JSONObject alacarteStockObj = alacarteStockArray.getJSONObject(i);
                OrderMenu.Item alacarteStock = new OrderMenu.Item(alacarteStockObj.getString("no"),
                        alacarteStockObj.getString("name"),
                        alacarteStockObj.getDouble("price"),
                        alacarteStockObj.getString("unit"),
                        alacarteStockObj.getBoolean("is_price_add"),
                        alacarteStockObj.getInt("sequence"));
                alacarteStockList.add(alacarteStock);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return alacarteStockList;
    }


    /**
     * Discount entries are read whole or not at all, and the first failing entry ends the list.
     */
    private List<OrderMenu.Discount> initDiscount(JSONArray discountArray) {
        List<OrderMenu.Discount> discountList = new ArrayList<>();
        try {
            for (int i = 0; i < discountArray.length(); i++) {
                JSONObject discountObj = discountArray.getJSONObject(i);
                List<String> sourceList = new ArrayList<>();

                JSONArray sourceArray = discountObj.getJSONArray("source");
                for (int j = 0; j < sourceArray.length(); j++) {
                    // Each source value is converted with toString, so a number such as 5 is
                    // stored as the text "5". The start and end dates below are kept as unparsed
                    // strings.
                    sourceList.add(sourceArray.get(j).toString());
                }

                OrderMenu.Discount discount = new OrderMenu.Discount(discountObj.getString("dcm_no"),
                        discountObj.getString("dcm_name"),
                        discountObj.getBoolean("is_circle"),
                        discountObj.getString("product_no"),
                        discountObj.getDouble("product_price"),
                        sourceList,
                        discountObj.getString("start_date"),
                        discountObj.getString("end_date"));
                discountList.add(discount);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return discountList;
    }


    /**
     * Replaces the default action bar title with the shared titlebar layout. It sets the title
     * text and wires the back button that onBackPressed also uses.
     */
    private void initTitleBar() {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayShowHomeEnabled(false);
            bar.setDisplayShowTitleEnabled(false);
            bar.setCustomView(R.layout.titlebar);
            bar.setDisplayShowCustomEnabled(true);
        }
        View v = getSupportActionBar().getCustomView();
        Toolbar parent = (Toolbar) v.getParent();
        // Zero content insets let the custom view fill the toolbar's full width instead of
        // starting after the default start inset.
        parent.setContentInsetsAbsolute(0, 0);

        TextView tv = (TextView) v.findViewById(R.id.text_toolbar_title);
        tv.setText("餐點明細");
        tv.setBackground(null);

        Button btn = (Button) v.findViewById(R.id.btn_back);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;
                // A missing new_order extra counts as false. A freshly placed order goes back to
                // MainActivity, and any other order goes back to the order list.
                if (getIntent().getBooleanExtra("new_order", false)) {
                    intent = new Intent(OrderInfoActivity.this, MainActivity.class);
                } else {
                    intent = new Intent(OrderInfoActivity.this, OrderListActivity.class);
                }
                startActivity(intent);
                // The screen finishes after starting the next one, so it is not left under it in
                // the back stack.
                finish();
            }
        });
        Button btnInfo = (Button) v.findViewById(R.id.btn_info);
        // The info and reload buttons in the shared title bar have no use here, so they are
        // hidden.
        btnInfo.setVisibility(View.GONE);
        Button btnReload = (Button) v.findViewById(R.id.btn_reload);
        btnReload.setVisibility(View.GONE);
    }

    /**
     * Runs only after the menu is in DataHolder. Each section is shown only when the stored order
     * has entries for it, and every row is built by finding an item number in the menu. A number
     * the menu lacks gets an inflated row that is never added, so it does not appear. Rows are
     * appended to the grids without clearing them, so this is meant to run once per screen.
     */
    private void setOrderDetail() {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_add_price);
        // The add-price section is only shown or hidden here, based on whether the order has
        // discount entries. No rows are filled for it.
        if (DataHolder.getInstance().getOrderInfo().getDiscountOrderList().size() > 0) {
            layout.setVisibility(View.VISIBLE);
        } else {
            layout.setVisibility(View.GONE);
        }
        layout = (LinearLayout) findViewById(R.id.layout_combo);
        // The combo section appears when there are combo main courses or stocks ordered outside a
        // combo.
        if (DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getMainCourseList().size() > 0 || DataHolder.getInstance().getOrderInfo().getAlacarteStockOrderList().size() > 0) {
            layout.setVisibility(View.VISIBLE);
            //級別套餐
            Map<String, Map<String, Integer>> stockMap = DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getMainCourseList();
            Map<String, Integer> stockOrderMap = null;
            //單點級別餐別套餐
            Map<String, Integer> alacarteStockOrderMap = DataHolder.getInstance().getOrderInfo().getAlacarteStockOrderList();
            OrderMenu.Stock stock = null;
            // Each stock number is looked up in multi_combo first and then in single_combo, and
            // the first match wins. A number found in neither combo produces no rows at all for
            // that stock.
            for (String key : stockMap.keySet()) {
                stock = null;
                int count = 0;
                for (int i = 0; i < DataHolder.getInstance().getOrderMenu().getMulti_combo().getStocks().size(); i++) {
                    if (key.equals(DataHolder.getInstance().getOrderMenu().getMulti_combo().getStocks().get(i).getNo())) {
                        stock = DataHolder.getInstance().getOrderMenu().getMulti_combo().getStocks().get(i);
                        break;
                    }
                }
                if (stock == null) {
                    for (int i = 0; i < DataHolder.getInstance().getOrderMenu().getSingle_combo().getStocks().size(); i++) {
                        if (key.equals(DataHolder.getInstance().getOrderMenu().getSingle_combo().getStocks().get(i).getNo())) {
                            stock = DataHolder.getInstance().getOrderMenu().getSingle_combo().getStocks().get(i);
                            break;
                        }
                    }
                }
                if (stock != null) { //main_course
                    TextView tv;
                    stockOrderMap = stockMap.get(key);
                    GridLayout grid = (GridLayout) findViewById(R.id.grid_main_course);
                    for (String key2 : stockOrderMap.keySet()) {
                        View gridView = inflater.inflate(R.layout.order_item, null);
                        tv = (TextView) gridView.findViewById(R.id.text_count);
                        tv.setText(String.valueOf(stockOrderMap.get(key2)));
                        for (int i = 0; i < stock.getMain_course().size(); i++) {
                            if (key2.equals(stock.getMain_course().get(i).getItem().getNo())) {
                                tv = (TextView) gridView.findViewById(R.id.text_name);
                                tv.setText(stock.getMain_course().get(i).getItem().getName());
                                tv = (TextView) gridView.findViewById(R.id.text_price);
                                tv.setText(String.valueOf((int) stock.getMain_course().get(i).getItem().getPrice()));
                                grid.addView(gridView);
                                break;
                            }
                        }
                        // The count is added for every main course, including ones whose row was
                        // not added because the menu lacks them.
                        count = count + stockOrderMap.get(key2);
                    }
                    if (alacarteStockOrderMap.get(stock.getNo()) != null) {
                        // A stock that also appears in the stand-alone stock list has that
                        // quantity added. For example, main courses {A: 2, B: 1} plus 1
                        // stand-alone gives a count of 4.
                        count = count + alacarteStockOrderMap.get(stock.getNo());
                    }
                    GridLayout stockGrid = (GridLayout) findViewById(R.id.grid_stock);
                    View gridView = inflater.inflate(R.layout.order_item, null);
                    tv = (TextView) gridView.findViewById(R.id.text_count);
                    // For the big channel, the stock row always shows 1, whatever the summed count
                    // is.
                    if (DataHolder.getInstance().getOrderInfo().getChannelName().equals(OrderInfo.CHANNEL_NAME_BIG)) {
                        tv.setText("1");
                    }else {
                        tv.setText(String.valueOf(count));
                    }
                    TextView tv1 = (TextView) gridView.findViewById(R.id.text_name);
                    tv1.setText(stock.getName());
                    tv = (TextView) gridView.findViewById(R.id.text_price);
                    tv.setText(String.valueOf((int) stock.getPrice()));
                    stockGrid.addView(gridView);
                }
            }
            // Stand-alone stock numbers that are also combo stocks were counted in the loop above
            // and are skipped here. The rest are looked up in the menu's stand-alone stock list
            // and shown with their own quantity.
            for (String key : alacarteStockOrderMap.keySet()) { //一餐多套
                if (stockMap.containsKey(key)) {
                    continue;
                } else {
                    OrderMenu.Item item = null;

                    for (int i = 0; i < DataHolder.getInstance().getOrderMenu().getAlacarteStock().size(); i++) {
                        if (key.equals(DataHolder.getInstance().getOrderMenu().getAlacarteStock().get(i).getNo())) {
                            item = DataHolder.getInstance().getOrderMenu().getAlacarteStock().get(i);
                            GridLayout grid = (GridLayout) findViewById(R.id.grid_stock);
                            View gridView = inflater.inflate(R.layout.order_item, null);
                            TextView tv = (TextView) gridView.findViewById(R.id.text_count);
                            tv.setText(String.valueOf(alacarteStockOrderMap.get(key)));
                            TextView tv1 = (TextView) gridView.findViewById(R.id.text_name);
                            tv1.setText(item.getName());
                            tv = (TextView) gridView.findViewById(R.id.text_price);
                            tv.setText(String.valueOf((int) item.getPrice()));
                            grid.addView(gridView);
                            break;
                        }
                    }
                }
            }
            // Side dishes are checked only inside the combo branch. When the combo section is
            // hidden, this section's visibility is left as the layout sets it.
            layout = (LinearLayout) findViewById(R.id.layout_side_dish);
            if (DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getSideDishList().size() > 0) {
                layout.setVisibility(View.VISIBLE);

                Map<String, Integer> sideDishList = DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getSideDishList();
                for (String key : sideDishList.keySet()) {
                    GridLayout grid = (GridLayout) findViewById(R.id.grid_side_dish);
                    View gridView = inflater.inflate(R.layout.order_item, null);
                    TextView tv = (TextView) gridView.findViewById(R.id.text_count);
                    tv.setText(String.valueOf(sideDishList.get(key)));

                    // Names and prices come only from multi_combo's side dishes, so a side-dish
                    // number that exists only in single_combo gets no row.
                    for (int i = 0; i < DataHolder.getInstance().getOrderMenu().getMulti_combo().getSide_dish().size(); i++) {
                        if (key.equals(DataHolder.getInstance().getOrderMenu().getMulti_combo().getSide_dish().get(i).getItem().getNo())) {
                            TextView tv1 = (TextView) gridView.findViewById(R.id.text_name);
                            tv1.setText(DataHolder.getInstance().getOrderMenu().getMulti_combo().getSide_dish().get(i).getItem().getName());
                            TextView tv2 = (TextView) gridView.findViewById(R.id.text_price);
                            tv2.setText(String.valueOf((int) DataHolder.getInstance().getOrderMenu().getMulti_combo().getSide_dish().get(i).getItem().getPrice()));
                            grid.addView(gridView);
                            break;
                        }
                    }
                }
            } else {
                layout.setVisibility(View.GONE);
            }
        } else {
            layout.setVisibility(View.GONE);
        }
        layout = (LinearLayout) findViewById(R.id.layout_alacarte);
        if (DataHolder.getInstance().getOrderInfo().getAlacarteOrderList().size() > 0) {
            layout.setVisibility(View.VISIBLE);
            GridLayout grid = (GridLayout) findViewById(R.id.grid_alacarte);
            Map<String, Integer> alacarteOrderList = DataHolder.getInstance().getOrderInfo().getAlacarteOrderList();
            // The label lets a match deep in the group and item loops move straight on to the next
            // ordered key. The first group containing the number wins.
            nextItem:
            for (String key : alacarteOrderList.keySet()) {
                View gridView = inflater.inflate(R.layout.order_item, null);
                TextView tv = (TextView) gridView.findViewById(R.id.text_count);
                tv.setText(String.valueOf(alacarteOrderList.get(key)));

                for (int i = 0; i < DataHolder.getInstance().getOrderMenu().getAlacarte().size(); i++) {
                    for (int j = 0; j < DataHolder.getInstance().getOrderMenu().getAlacarte().get(i).getItems().size(); j++) {
                        if (key.equals(DataHolder.getInstance().getOrderMenu().getAlacarte().get(i).getItems().get(j).getItem().getNo())) {
                            TextView tv1 = (TextView) gridView.findViewById(R.id.text_name);
                            tv1.setText(DataHolder.getInstance().getOrderMenu().getAlacarte().get(i).getItems().get(j).getItem().getName());
                            TextView tv2 = (TextView) gridView.findViewById(R.id.text_price);
                            tv2.setText(String.valueOf((int) DataHolder.getInstance().getOrderMenu().getAlacarte().get(i).getItems().get(j).getItem().getPrice()));
                            grid.addView(gridView);
                            continue nextItem;
                        }
                    }
                }
            }
        } else {
            layout.setVisibility(View.GONE);
        }
        layout = (LinearLayout) findViewById(R.id.layout_drink);
        // The drink section appears for drinks that came with a combo and for drinks ordered on
        // their own. The two kinds fill the same grid in that order.
        if (DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getDrinkList().size() > 0 || DataHolder.getInstance().getOrderInfo().getDrinkOrderList().size() > 0) {
            layout.setVisibility(View.VISIBLE);
            GridLayout grid = (GridLayout) findViewById(R.id.grid_drink);
            Map<String, Integer> drinkList = DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getDrinkList();
            for (String key : drinkList.keySet()) {
                View gridView = inflater.inflate(R.layout.order_item, null);
                TextView tv = (TextView) gridView.findViewById(R.id.text_count);
                tv.setText(String.valueOf(drinkList.get(key)));

                for (int i = 0; i < DataHolder.getInstance().getOrderMenu().getDrinks().size(); i++) {
                    if (key.equals(DataHolder.getInstance().getOrderMenu().getDrinks().get(i).getItem().getNo())) {
                        TextView tv1 = (TextView) gridView.findViewById(R.id.text_name);
                        tv1.setText(DataHolder.getInstance().getOrderMenu().getDrinks().get(i).getItem().getName());

                        TextView tv2 = (TextView) gridView.findViewById(R.id.text_price);
                        // Drinks that came with a combo show a price of 0, not their menu price.
                        tv2.setText("0");
                        grid.addView(gridView);
                        break;
                    }
                }
            }
            drinkList = DataHolder.getInstance().getOrderInfo().getDrinkOrderList();
            for (String key : drinkList.keySet()) {
                View gridView = inflater.inflate(R.layout.order_item, null);
                TextView tv = (TextView) gridView.findViewById(R.id.text_count);
                tv.setText(String.valueOf(drinkList.get(key)));

                for (int i = 0; i < DataHolder.getInstance().getOrderMenu().getDrinks().size(); i++) {
                    if (key.equals(DataHolder.getInstance().getOrderMenu().getDrinks().get(i).getItem().getNo())) {
                        TextView tv1 = (TextView) gridView.findViewById(R.id.text_name);
                        tv1.setText(DataHolder.getInstance().getOrderMenu().getDrinks().get(i).getItem().getName());
                        TextView tv2 = (TextView) gridView.findViewById(R.id.text_price);
                        // Drinks ordered on their own show the menu price, truncated to a whole
                        // number by the int cast.
                        tv2.setText(String.valueOf((int) DataHolder.getInstance().getOrderMenu().getDrinks().get(i).getItem().getPrice()));

                        grid.addView(gridView);
                        break;
                    }
                }
            }
        } else {
            layout.setVisibility(View.GONE);
        }
        layout = (LinearLayout) findViewById(R.id.layout_coupon);
        // Unlike the other lists, the coupon map is checked for null first. Each coupon becomes
        // one row with count 1 and price 0 and is not matched against the menu.
        if (DataHolder.getInstance().getOrderInfo().getUseCouponList() != null && DataHolder.getInstance().getOrderInfo().getUseCouponList().size() > 0) {
            layout.setVisibility(View.VISIBLE);
            GridLayout gridLayout = (GridLayout) findViewById(R.id.grid_coupon);
            for (String key : DataHolder.getInstance().getOrderInfo().getUseCouponList().keySet()) {
                OrderInfo.UseCoupon useCoupon = DataHolder.getInstance().getOrderInfo().getUseCouponList().get(key);
                View gridView = inflater.inflate(R.layout.order_item, null);
                TextView tv = (TextView) gridView.findViewById(R.id.text_count);
                tv.setText("1");
                TextView tv1 = (TextView) gridView.findViewById(R.id.text_name);
                tv1.setText(useCoupon.getName());
                TextView tv2 = (TextView) gridView.findViewById(R.id.text_price);
                tv2.setText("0");
                gridLayout.addView(gridView);
            }
        } else {
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Reads its numbers from the intent JSON, not from DataHolder, and sends them as a GET query.
     * The loading dialog is closed in both callbacks, as in getMenu.
     */
    private void cancelOrder() {
        final LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.show();

        String store_no = "";
        String take_no = "";
        try {
            // If either key is missing, the value stays an empty string and the request is still
            // sent, with that parameter empty.
            store_no = orderInfo.getString("store_no");
            take_no = orderInfo.getString("take_no");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The store and take numbers are appended to the delete URL as query parameters with no
        // request body, for example "store_no=3&take_no=15".
        RestClient client = new RestClient(this, API.GET, APICode.DeleteOrder, API.DeleteOrder + "store_no=" + store_no + "&take_no=" + take_no, "", new RestClient.Result() {
            @Override
            public void Success(String data) {
                loadingDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(data);
                    if (API.HTTP_Status_OK.equals(json.get("code").toString())) {
                        JSONObject result_data = json.getJSONObject("data");
                        String status = result_data.getString("status");
                        if (API.API_Status_SUCCESS.equals(status)) {
                            // On success the order list is opened. A not-logged-in status clears
                            // the stored login as in getMenu, and any other status shows the
                            // server's message.
                            Intent intent = new Intent(OrderInfoActivity.this, OrderListActivity.class);
                            startActivity(intent);
                        } else if (API.API_Status_NONLOGIN.equals(status)) {
                            CommonDialog dialog = new CommonDialog(OrderInfoActivity.this, "系統通知", "非登入狀態或已於其他裝置登入");
                            dialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PreferenceManager.setMemberToken(OrderInfoActivity.this, "");
                                    PreferenceManager.setMemberInfo(OrderInfoActivity.this, "");
                                    Intent intent = new Intent(OrderInfoActivity.this, MainActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                }
                            });
                            dialog.show();
                        } else {
                            MessageDialog.showMessage(OrderInfoActivity.this, "系統通知", result_data.getString("message"));
                        }
                    } else {
                        MessageDialog.showMessage(OrderInfoActivity.this, "系統通知", json.get("error").toString());
                    }
                } catch (JSONException e) {
                    MessageDialog.showMessage(OrderInfoActivity.this, "系統通知", e.toString());
                }
            }

            @Override
            public void Fail(String error) {
                loadingDialog.dismiss();
                OrderInfoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NetworkDialog.show(OrderInfoActivity.this, "連線異常", "您沒有連接網路或網路發生異常，請連上網路後重新再試！");
                    }
                });
            }
        });
        client.execute();
    }
}
