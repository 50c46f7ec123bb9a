/*
 * Shows an ordering screen where the user first picks a city and then a store for a to-go order,
 * above a banner carousel of ads. onCreate loads the ads, then the store list: both the success
 * and failure paths of the ad request call getStoreList. The store list is cached in preferences,
 * copied into DataHolder, grouped by city in storeMap and fed to a single spinner. The spinner
 * switches between a city list and a store list, and its prompt text records which one it holds.
 * Pressing the order button checks recent to-go orders, locally and then on the server, before
 * opening the menu for the selected store.
 */
package com.galvivia.hotpot12.ec;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderStoreActivity extends AppCompatActivity {

    /**
     * Shared progress dialog, shown before each network request in getNewItemAdv and getStoreList
     * and dismissed in both of their result callbacks.
     */
    private LoadingDialog loadingDialog;
    private LoopViewPager viewPager;
    private Spinner spinner;
    /**
     * One JSON string per ad, with "url" and "image" keys, passed as-is to LoopViewPagerAdapter.
     * It stays null until an ad response parses successfully, so onResume and onPause check for
     * null and for more than one entry before touching the timer.
     */
    private List<String> activityList;
    private List<StoreInfo> storeInfoList;
    /**
     * Maps a city name to the stores in that city. initSpinner builds it, and the touch and
     * selection listeners read it to rebuild the city list or to list the stores of the chosen
     * city.
     */
    private Map<String, List<StoreInfo>> storeMap;
    /**
     * handler and update are created only in setActivities. The timer methods may run only after
     * that, which the size checks in onResume and onPause ensure.
     */
    private Handler handler;
    private Runnable update;

    /**
     * The spinner starts with only the placeholder item, so the order button is rejected until
     * initSpinner replaces the adapter with real data. getNewItemAdv starts the chain that also
     * loads the stores.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_store);
        initTitleBar();
        loadingDialog = new LoadingDialog(this);
        spinner = (Spinner) findViewById(R.id.spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_store);
        adapter.add("外帶店鋪");
        spinner.setAdapter(adapter);
        getNewItemAdv();
    }

    /**
     * Delegates to the title bar's back button, so the system back key follows the same path: it
     * starts MainActivity.
     */
    @Override
    public void onBackPressed() {
        Button btn = (Button) getSupportActionBar().getCustomView().findViewById(R.id.btn_back);
        btn.performClick();
    }

    /**
     * The carousel auto-advances only when it has more than one ad, so the timer is resumed only
     * in that case, matching the condition setActivities uses to start it.
     */
    @Override
    public void onResume() {
        if (activityList != null && activityList.size() > 1) {
            startTimer();
        }
        super.onResume();
    }

    /**
     * Removes the pending slide callback so the carousel does not keep posting to the handler
     * while the screen is paused.
     */
    @Override
    public void onPause() {
        if (activityList != null && activityList.size() > 1) {
            stopTimer();
        }
        super.onPause();
    }

    /**
     * Replaces the action bar with the custom titlebar layout, sets the title and hides the info
     * and reload buttons. The content insets are cleared so the custom view spans the whole
     * toolbar.
     */
    private void initTitleBar() {
        ActionBar bar = this.getSupportActionBar();
        if (bar != null) {
            bar.setDisplayShowHomeEnabled(false);
            bar.setDisplayShowTitleEnabled(false);
            bar.setCustomView(R.layout.titlebar);
            bar.setDisplayShowCustomEnabled(true);
        }
        View v = this.getSupportActionBar().getCustomView();
        Toolbar parent = (Toolbar) v.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        TextView tv = (TextView) v.findViewById(R.id.text_toolbar_title);
        tv.setText("我要點餐");
        tv.setBackground(null);
        Button btn = (Button) v.findViewById(R.id.btn_back);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(OrderStoreActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });
        Button btnInfo = (Button) v.findViewById(R.id.btn_info);
        btnInfo.setVisibility(View.GONE);
        Button btnReload = (Button) v.findViewById(R.id.btn_reload);
        btnReload.setVisibility(View.GONE);
    }

    /**
     * Order button handler. While the selected item still reads as the placeholder label, no store
     * has been picked, so a reminder is shown instead of checking orders.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_order:
                if (spinner.getSelectedItem().toString().equals("外帶店鋪")) {
                    MessageDialog.showMessage(this, "貼心提醒", "尚未選擇外帶店鋪唷！請重新選擇！");
                } else
                    checkOrderList();
                break;
        }
    }

    /**
     * Fetches the ad banners with a GET request. Whatever the outcome (success, error status, bad
     * JSON or network failure), getStoreList is called next, so the store list always loads, and
     * only after the ad request has finished.
     */
    private void getNewItemAdv() {
        loadingDialog.show();
        new RestClient(this, API.GET, APICode.GetNewItemAdv, API.GetNewItemAdv, "", new RestClient.Result() {
            @Override
            public void Success(String data) {
                loadingDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(data);
                    // The response is checked at two levels: the HTTP-style "code" field, then
                    // "status" inside "data". A failure at either level shows the server's "error"
                    // or "message" text.
                    if (API.HTTP_Status_OK.equals(json.get("code").toString())) {
                        JSONObject result_data = json.getJSONObject("data");
                        String status = result_data.getString("status");
                        if (API.API_Status_SUCCESS.equals(status)) {
                            JSONArray activities = result_data.getJSONArray("result");
                            activityList = new ArrayList<>();
                            for (int i = 0; i < activities.length(); i++) {
                                // Each ad is reduced to its link and image URL under the keys the
                                // pager adapter reads. A missing key throws JSONException, and the
                                // catch below then skips setActivities.
                                JSONObject activity = new JSONObject();
                                activity.put("url", activities.getJSONObject(i).getString("link"));
                                activity.put("image", activities.getJSONObject(i).getString("img_url"));
                                activityList.add(activity.toString());
                            }
                            setActivities();
                        } else {
                            MessageDialog.showMessage(OrderStoreActivity.this, "系統通知", result_data.getString("message"));
                        }
                    } else {
                        MessageDialog.showMessage(OrderStoreActivity.this, "系統通知", json.get("error").toString());
                    }
                } catch (JSONException e) {
                    MessageDialog.showMessage(OrderStoreActivity.this, "系統通知", e.toString());
                }
                getStoreList();
            }
            @Override
            public void Fail(String error) {
                loadingDialog.dismiss();
                getStoreList();
                runOnUiThread(new Runnable() {
                    public void run() {
                        NetworkDialog.show(OrderStoreActivity.this, "連線異常", "您沒有連接網路或網路發生異常，請連上網路後重新再試！");
                    }
                });
            }
        }).execute();
    }

    /**
     * Requests stores changed since the last cached update_time. An empty string is sent when
     * nothing is cached yet. The cache is a JSON object holding "update_time" and "store_list".
     */
    private void getStoreList() {
        JSONObject postData = new JSONObject();
        try {
            // A cache that is non-empty but not valid JSON, or that lacks update_time, throws into
            // the catch below, and the request then goes out with no update_time key at all.
            if (PreferenceManager.getStoreList(this).equals("")) {
                postData.put("update_time", "");
            } else {
                postData.put("update_time", new JSONObject(PreferenceManager.getStoreList(this)).getString("update_time"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        loadingDialog.show();
        new RestClient(this, API.POST, APICode.GetStore, API.GetStore, postData.toString(), new RestClient.Result() {
            @Override
            public void Success(String data) {
                loadingDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(data);
                    if (API.HTTP_Status_OK.equals(json.get("code").toString())) {
                        JSONObject result_data = json.getJSONObject("data");
                        String status = result_data.getString("status");
                        if (API.API_Status_SUCCESS.equals(status)) {
                            DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
                            JSONObject storeData = new JSONObject();
                            // The cache is replaced only when the server returns at least one
                            // store, stamped with the current local time. An empty result leaves
                            // the existing cache, and its timestamp, untouched.
                            if (result_data.getJSONArray("result").length() > 0) {
                                storeData.put("update_time", dateFormat.format(new Date()));
                                storeData.put("store_list", result_data.getJSONArray("result"));
                                PreferenceManager.setStoreList(OrderStoreActivity.this, storeData.toString());
                            }

                            // The list is always rebuilt from the cache, never from the response
                            // directly. If nothing was ever cached and the result is empty, the
                            // empty string fails to parse, and the JSONException is shown as a
                            // message.
                            JSONObject cachedStoreData = new JSONObject(PreferenceManager.getStoreList(OrderStoreActivity.this));
                            JSONArray storeArray = cachedStoreData.getJSONArray("store_list");

                            List<StoreInfo> storeList = new ArrayList<>();
                            for (int i = 0; i < storeArray.length(); i++) {
                                JSONObject store = storeArray.getJSONObject(i);
                                // Every field is required: a store missing any key, or with a
                                // non-numeric lat or lng, aborts the whole parse through the catch
                                // below.
                                StoreInfo storeInfo = new StoreInfo(
                                        store.getString("storeNo"),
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
                                        store.getString("is_qms_device"));
                                storeList.add(storeInfo);
                            }
                            // Sorts by StoreInfo's own ordering before publishing to DataHolder.
                            // initSpinner reads the list back from there rather than receiving it
                            // as an argument.
                            Collections.sort(storeList);
                            DataHolder.getInstance().setStoreInfoList(storeList);
                            initSpinner();
                        } else {
                            MessageDialog.showMessage(OrderStoreActivity.this, "系統通知", result_data.getString("message"));
                        }
                    } else {
                        MessageDialog.showMessage(OrderStoreActivity.this, "系統通知", json.get("error").toString());
                    }
                } catch (JSONException e) {
                    MessageDialog.showMessage(OrderStoreActivity.this, "系統通知", e.toString());
                }
            }

            @Override
            public void Fail(String error) {
                loadingDialog.dismiss();
                runOnUiThread(new Runnable() {
                    public void run() {
                        NetworkDialog.show(OrderStoreActivity.this, "連線異常", "您沒有連接網路或網路發生異常，請連上網路後重新再試！");
                    }
                });
            }
        }).execute();
    }

    /**
     * Sets up the ad carousel according to the ad count. With 0 ads the default image is shown.
     * With 1 ad the adapter is set without the indicator and the timer stays off. With 2 or more
     * ads the indicator is attached and the slides auto-advance.
     */
    private void setActivities() {
        viewPager = (LoopViewPager) findViewById(R.id.loopPager);
        LoopViewPagerIndicator indicator = (LoopViewPagerIndicator) findViewById(R.id.pagerIndicator);
        LoopViewPagerAdapter adapter = new LoopViewPagerAdapter(OrderStoreActivity.this, activityList);
        if (activityList.size() == 0) {
            ((ImageView) findViewById(R.id.image_default_ad)).setVisibility(View.VISIBLE);
        }

        handler = new Handler();
        // Advances one page and reposts itself, so after one startTimer call the carousel moves
        // every 3000 ms until stopTimer removes the callback.
        update = new Runnable() {
            public void run() {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                handler.postDelayed(this, 3000);
            }
        };

        if (activityList.size() > 1) {
            viewPager.setAdapter(adapter, indicator);
            // Pausing on touch down and restarting on touch up keeps auto-advance from fighting a
            // manual swipe. Returning false lets the pager still receive the events and scroll.
            viewPager.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            stopTimer();
                            break;
                        case MotionEvent.ACTION_UP:
                            startTimer();
                            break;
                    }
                    return false;
                }
            });
            startTimer();
        } else {
            viewPager.setAdapter(adapter);
        }
    }

    /**
     * Fills the spinner with city names ordered by zip code, followed by a hidden placeholder. It
     * installs the listeners that switch the spinner between city mode and store mode.
     */
    private void initSpinner() {
        spinner = (Spinner) findViewById(R.id.spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_store) {
            @Override
            public int getCount() {
                // Hides the last item from the dropdown, which is always the placeholder appended
                // after the real entries. With 3 cities plus the placeholder, the adapter holds 4
                // items but reports 3.
                return super.getCount() > 0 ? super.getCount() - 1 : super.getCount();
            }
        };

        storeInfoList = DataHolder.getInstance().getStoreInfoList();
        storeMap = new HashMap<>();
        if (storeInfoList != null) {
            for (int i = 0; i < storeInfoList.size(); i++) {
                List<StoreInfo> list;
                // Groups stores by getCity(). A city seen for the first time gets a new list, and
                // later stores are appended to the same list. Because storeInfoList is already
                // sorted, each group keeps that order.
                if (storeMap.get(storeInfoList.get(i).getCity()) == null)
                    list = new ArrayList<>();
                else
                    list = storeMap.get(storeInfoList.get(i).getCity());
                list.add(storeInfoList.get(i));
                storeMap.put(storeInfoList.get(i).getCity(), list);
            }
        }

        List<CityItem> cityItemList = new ArrayList<>();
        for (Map.Entry<String, List<StoreInfo>> pair : storeMap.entrySet()) {
            // After sorting, the first store's zip code stands for the whole city, and that value
            // is the key used to order the cities.
            Collections.sort(pair.getValue());
            cityItemList.add(new CityItem(pair.getValue().get(0).getZipCode(), pair.getKey()));
        }

        // ZipCode is compared as a string, so the order is lexicographic. For example, "100" sorts
        // before "20".
        Collections.sort(cityItemList, new Comparator<CityItem>() {
            @Override
            public int compare(CityItem c1, CityItem c2) {
                return c1.ZipCode.compareTo(c2.ZipCode);
            }
        });

        for (CityItem c : cityItemList) {
            adapter.add(c.CityName);
        }

        adapter.add("外帶店鋪");
        spinner.setAdapter(adapter);
        // getCount() is one less than the number of items, so this index points at the hidden
        // placeholder. With 4 items, getCount() returns 3, and position 3 is the placeholder. The
        // spinner therefore shows the placeholder label without offering it in the list.
        spinner.setSelection(adapter.getCount(), false);
        SpannableString string = new SpannableString("選擇縣市");
        string.setSpan(new ForegroundColorSpan(Color.rgb(142, 192, 31)), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The prompt text doubles as a mode flag: this label means the spinner holds cities, and
        // onItemSelected checks it before expanding a city into its stores.
        spinner.setPrompt(string);

        // Each touch release rebuilds the city adapter and resets the prompt. This puts the
        // spinner back in city mode even after a store list was shown, so the user always starts
        // again from the city list. Returning false lets the spinner open its dropdown as usual.
        spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP:
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(OrderStoreActivity.this, R.layout.spinner_store) {
                            @Override
                            public int getCount() {
                                return super.getCount() > 0 ? super.getCount() - 1 : super.getCount();
                            }
                        };

                        Collections.sort(storeInfoList);

                        for (int i = 0; i < storeInfoList.size(); i++) {
                            // Only stores whose city is not yet a key in storeMap create a new
                            // entry. Cities already present keep their existing lists, so repeated
                            // touches do not duplicate stores.
                            if (!storeMap.containsKey(storeInfoList.get(i).getCity())) {
                                List<StoreInfo> list;
                                if (storeMap.get(storeInfoList.get(i).getCity()) == null)
                                    list = new ArrayList<>();
                                else
                                    list = storeMap.get(storeInfoList.get(i).getCity());
                                list.add(storeInfoList.get(i));
                                storeMap.put(storeInfoList.get(i).getCity(), list);
                            }
                        }

                        List<CityItem> cityItemList = new ArrayList<>();
                        for (Map.Entry<String, List<StoreInfo>> pair : storeMap.entrySet()) {
                            Collections.sort(pair.getValue());
                            cityItemList.add(new CityItem(pair.getValue().get(0).getZipCode(), pair.getKey()));
                        }

                        Collections.sort(cityItemList, new Comparator<CityItem>() {
                            @Override
                            public int compare(CityItem c1, CityItem c2) {
                                return c1.ZipCode.compareTo(c2.ZipCode);
                            }
                        });

                        for (CityItem c : cityItemList) {
                            adapter.add(c.CityName);
                        }

                        adapter.add("外帶店鋪");
                        spinner.setAdapter(adapter);
                        spinner.setSelection(adapter.getCount(), false);
                        SpannableString string = new SpannableString("選擇縣市");
                        string.setSpan(new ForegroundColorSpan(Color.rgb(142, 192, 31)), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spinner.setPrompt(string);
                        break;
                }
                return false;
            }
        });

        // In city mode, choosing a real city swaps in that city's stores, followed by a hidden
        // placeholder StoreInfo. The prompt changes so the next selection, which is a store, does
        // not pass this check and leaves the adapter alone.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Selecting the placeholder through setSelection is ignored here, so resetting the
                // spinner does not itself trigger a switch to store mode.
                if (spinner.getPrompt().toString().equals("選擇縣市") && !spinner.getSelectedItem().toString().equals("外帶店鋪")) {
                    ArrayAdapter<StoreInfo> adapter = new ArrayAdapter<StoreInfo>(OrderStoreActivity.this, R.layout.spinner_store) {
                        @Override
                        public int getCount() {
                            return super.getCount() > 0 ? super.getCount() - 1 : super.getCount();
                        }
                    };

                    for (int i = 0; i < storeMap.get(spinner.getSelectedItem().toString()).size(); i++)
                        adapter.add(storeMap.get(spinner.getSelectedItem().toString()).get(i));

                    // The placeholder is a StoreInfo with empty fields and the placeholder label
                    // as its name, because this adapter holds StoreInfo items. It sits last, and
                    // getCount() hides it.
                    adapter.add(new StoreInfo("", "外帶店鋪", "", "", "", 0.0, 0.0, "", "", "", "", "", ""));

                    spinner.setAdapter(adapter);
                    spinner.setSelection(adapter.getCount(), false);
                    SpannableString string = new SpannableString("外帶店鋪");
                    string.setSpan(new ForegroundColorSpan(Color.rgb(142, 192, 31)), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spinner.setPrompt(string);
                    // Reopens the dropdown at once so the user can pick a store from the chosen
                    // city without tapping again.
                    spinner.performClick();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Applies the to-go ordering limits for the logged-in member using the locally stored order
     * list. Two or more orders created within the last hour block ordering. Otherwise, today's
     * orders are checked on the server. With neither, the menu opens directly.
     */
    private void checkOrderList() {
        int count = 0;
        List<OrderAdapter.OrderInfo> orderInfoList = new ArrayList<>();

        if (!PreferenceManager.getOrderList(this).equals("")) {
            try {
                JSONArray orderArray = new JSONArray(PreferenceManager.getOrderList(this));
                for (int i = 0; i < orderArray.length(); i++) {
                    JSONObject orderObj = orderArray.getJSONObject(i);
                    String createdTime = orderObj.getString("created_at");

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
                    // Both times are reduced to minute precision by formatting and reparsing, so
                    // seconds are ignored. The created_at values must match the "yyyy/MM/dd HH:mm"
                    // pattern, or ParseException ends the loop.
                    long difference = sdf.parse(sdf.format(new Date())).getTime() - sdf.parse(createdTime).getTime();

                    // Only orders whose uid matches the stored member and whose type is to-go take
                    // part. The member info is reparsed for each order, and a missing or invalid
                    // member record ends the loop through JSONException.
                    JSONObject memberInfo = new JSONObject(PreferenceManager.getMemberInfo(this));
                    if (orderObj.getString("uid").equals(memberInfo.getString("uid")) && orderObj.getString("order_type").equals(OrderInfo.ORDER_TYPE_TOGO)) {
                        // Integer division truncates, so this holds while the difference is under
                        // 3,600,000 ms. Example: created 10:05, now 10:59 gives 54 minutes, which
                        // divides to 0 and is counted. At 11:05 the difference is 60 minutes,
                        // which divides to 1 and is not counted.
                        if (difference / DateUtils.HOUR_IN_MILLIS < 1) {
                            count++;
                        }
                        if (DateUtils.isToday(sdf.parse(createdTime).getTime())) {
                            OrderAdapter.OrderInfo orderInfo = new OrderAdapter.OrderInfo(
                                    orderObj.getString("store_name"),
                                    orderObj.getString("store_no"),
                                    orderObj.getString("take_no"),
                                    orderObj.getString("order_type"),
                                    String.valueOf(orderObj.getInt("total_price")),
                                    orderObj.getString("created_at"),
                                    "已點餐");

                            // Inserting at index 0 reverses the stored order, so the newest
                            // matching order comes first. Each entry starts with the status "已點餐",
                            // which is the same label checkOrderStatus looks for in the server
                            // reply.
                            orderInfoList.add(0, orderInfo);
                        }
                    }
                }
            } catch (JSONException | ParseException e) {
                e.printStackTrace();
            }
        }

        if (count >= 2) {
            CommonDialog dialog = new CommonDialog(this, "貼心提醒", "您點餐的次數已達上限！");
            dialog.setNegativeButton("返回首頁", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(OrderStoreActivity.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            });
            dialog.setPositiveButton("查看點餐紀錄", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(OrderStoreActivity.this, OrderListActivity.class);
                    startActivity(intent);
                }
            });
            dialog.show();
        } else {
            // Today's orders need a server status check before a new order is allowed. With none,
            // the menu opens directly. The cast expects the spinner to be in store mode, holding
            // StoreInfo items.
            if (orderInfoList.size() > 0) {
                checkOrderStatus(orderInfoList);
            } else {
                Intent intent = new Intent(this, OrderMenuActivity.class);
                intent.putExtra("storeno", ((StoreInfo) spinner.getSelectedItem()).getID());
                intent.putExtra("type", OrderInfo.ORDER_TYPE_TOGO);
                startActivity(intent);
            }
        }
    }

    /**
     * Sends each collected order's store_no and take_no under "querystatus". If any returned order
     * is still "已點餐", ordering is blocked with a dialog. Otherwise, the menu for the selected
     * store opens.
     */
    private void checkOrderStatus(final List<OrderAdapter.OrderInfo> orderInfoList) {
        // This local dialog shadows the field, so this request shows and dismisses its own
        // progress indicator.
        final LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.show();

        JSONObject postData = new JSONObject();
        JSONArray postArray = new JSONArray();
        try {
            for (int i = 0; i < orderInfoList.size(); i++) {
                OrderAdapter.OrderInfo orderInfo = orderInfoList.get(i);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("store_no", orderInfo.getStoreNo());
                jsonObject.put("take_no", orderInfo.getOrderNo());
                postArray.put(jsonObject);
            }
            postData.put("querystatus", postArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new RestClient(OrderStoreActivity.this, API.POST, APICode.GetOrderStatus, API.GetOrderStatus, postData.toString(), new RestClient.Result() {
            @Override
            public void Success(String data) {
                loadingDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(data);
                    if (API.HTTP_Status_OK.equals(json.get("code").toString())) {
                        JSONObject result_data = json.getJSONObject("data");
                        String status = result_data.getString("status");
                        if (API.API_Status_SUCCESS.equals(status)) {
                            JSONArray result = result_data.getJSONArray("result");
                            boolean hasUntakenOrder = false;
                            // One matching status is enough to block, so the scan stops at the
                            // first match.
                            for (int i = 0; i < result.length(); i++) {
                                if (result.getJSONObject(i).getString("order_status").equals("已點餐")) {
                                    hasUntakenOrder = true;
                                    break;
                                }
                            }

                            if (hasUntakenOrder) {
                                CommonDialog dialog = new CommonDialog(OrderStoreActivity.this, "貼心提醒", "您的第一張訂單尚未完成取餐，請取餐或取消訂單後，再重新點餐！");
                                dialog.setNegativeButton("返回首頁", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(OrderStoreActivity.this, MainActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                    }
                                });
                                dialog.setPositiveButton("查看點餐紀錄", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(OrderStoreActivity.this, OrderListActivity.class);
                                        startActivity(intent);
                                    }
                                });
                                dialog.show();
                            } else {
                                Intent intent = new Intent(OrderStoreActivity.this, OrderMenuActivity.class);
                                intent.putExtra("storeno", ((StoreInfo) spinner.getSelectedItem()).getID());
                                intent.putExtra("type", OrderInfo.ORDER_TYPE_TOGO);
                                startActivity(intent);
                            }
                        } else if (API.API_Status_NONLOGIN.equals(status)) {
                            CommonDialog dialog = new CommonDialog(OrderStoreActivity.this, "系統通知", "非登入狀態或已於其他裝置登入");
                            dialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    PreferenceManager.setMemberToken(OrderStoreActivity.this, "");
                                    PreferenceManager.setMemberInfo(OrderStoreActivity.this, "");
                                    Intent intent = new Intent(OrderStoreActivity.this, MainActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                }
                            });
                            dialog.show();
                        } else {
                            MessageDialog.showMessage(OrderStoreActivity.this, "系統通知", result_data.getString("message"));
                        }
                    } else {
                        MessageDialog.showMessage(OrderStoreActivity.this, "系統通知", json.get("error").toString());
                    }
                } catch (JSONException e) {
                    MessageDialog.showMessage(OrderStoreActivity.this, "系統通知", e.toString());
                }
            }

            @Override
            public void Fail(String error) {
                loadingDialog.dismiss();
                runOnUiThread(new Runnable() {
                    public void run() {
                        NetworkDialog.show(OrderStoreActivity.this, "連線異常", "您沒有連接網路或網路發生異常，請連上網路後重新再試！");
                    }
                });
            }
        }).execute();
    }

    /**
     * Schedules one advance after 3000 ms. After that, the runnable keeps reposting itself.
     */
    private void startTimer() {
        handler.postDelayed(update, 3000);
    }

    /**
     * Removes every pending post of update, which stops the self-reposting cycle.
     */
    private void stopTimer() {
        handler.removeCallbacks(update);
    }

    /**
     * Pairs a city name with the zip code of its first store after sorting. The zip code serves
     * only as the key that orders the city list in the spinner.
     */
    private class CityItem {
        public String ZipCode;
        public String CityName;

        public CityItem(String zipCode, String cityName) {
            ZipCode = zipCode;
            CityName = cityName;
        }
    }
}
