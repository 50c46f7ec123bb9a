/*
 * Shows the signed-in member's orders from today, read from a JSON array kept in
 * PreferenceManager, and refreshes their status from the server. onCreate and the reload button
 * call getData(true), and pull-to-refresh calls getData(false). That flag decides whether a
 * LoadingDialog or the SwipeRefreshLayout spinner is shown and later cleared. getData prunes the
 * stored array and filters it into orderInfoList. It then either calls getOrderStatus when a
 * network is up or binds the list directly with setUpListView. getOrderStatus writes each returned
 * status into both orderInfoList and the stored array before rebinding.
 */
package com.galvivia.hotpot12.ec;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderListActivity extends AppCompatActivity {
    /**
     * Rebuilt from scratch on each getData call, with the last stored order first; getOrderStatus
     * and setUpListView both read it after getData fills it.
     */
    private List<OrderAdapter.OrderInfo> orderInfoList;
    /**
     * The spinner is stopped only on calls with showLoading false, and its refresh listener is
     * attached in setUpListView, not in onCreate.
     */
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        initTitleBar();
        // Loads before the order button's visibility is set from AppConfig; the button is set
        // hidden or visible on every create.
        getData(true);

        if(AppConfig.HideOrderButtonInOrderList)
            findViewById(R.id.btn_order).setVisibility(View.GONE);
        else
            findViewById(R.id.btn_order).setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Routes Back through the title bar's back button, so it starts MainActivity with
        // startActivity instead of finishing this activity.
        Button btn = getSupportActionBar().getCustomView().findViewById(R.id.btn_back);
        btn.performClick();
    }

    /**
     * Replaces the action bar content with the titlebar layout and zeroes the Toolbar's content
     * insets so the custom view starts at the edge. It then sets the title, hides the info button
     * and wires the back and reload buttons.
     */
    private void initTitleBar(){
        ActionBar bar = getSupportActionBar();
        if(bar != null){
            bar.setDisplayShowHomeEnabled(false);
            bar.setDisplayShowTitleEnabled(false);
            bar.setCustomView(R.layout.titlebar);
            bar.setDisplayShowCustomEnabled(true);
        }
        View v = getSupportActionBar().getCustomView();
        Toolbar parent = (Toolbar)v.getParent();
        parent.setContentInsetsAbsolute(0, 0);

        TextView tv = v.findViewById(R.id.text_toolbar_title);
        tv.setText("點餐紀錄");
        tv.setBackground(null);

        Button btn = v.findViewById(R.id.btn_back);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(OrderListActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });
        btn = v.findViewById(R.id.btn_info);
        btn.setVisibility(View.GONE);
        btn = v.findViewById(R.id.btn_reload);
        btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Reload acts like the first load, with the blocking LoadingDialog rather than the
                // swipe spinner.
                getData(true);
            }
        });
    }

    /**
     * Only btn_order is handled; any other view id falls through the switch and does nothing.
     */
    public void onClick(View view){
        Intent intent;
        switch(view.getId()) {
            case R.id.btn_order:{
                intent = new Intent(this, OrderStoreActivity.class);
                startActivity(intent);
                break;
            }
        }
    }

    /**
     * True only when an active network exists, is connected and reports itself available; no
     * active network gives false.
     */
    private boolean isInternetAvailable(){
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();

        if (info != null && info.isConnected()) {
            return info.isAvailable();
        } else{
            return false;
        }
    }

    /**
     * showLoading true means a LoadingDialog covers the request. False means the call came from
     * the swipe gesture, so the spinner must be stopped on every path that ends here or in a
     * callback. An empty stored string skips parsing and goes straight to the no-order layout.
     */
    private void getData(final boolean showLoading){
        orderInfoList = new ArrayList<>();
        Log.i("LIST","list= " + PreferenceManager.getOrderList(this));
        if(!PreferenceManager.getOrderList(this).equals(""))
        {
            try {
                JSONArray orderArray = new JSONArray(PreferenceManager.getOrderList(this));
                JSONObject orderObj;
                int size = orderArray.length();
                int i = 0;
                while (i < size) {
                    // created_at must match yyyy/MM/dd HH:mm in the default locale. A value that
                    // does not match throws ParseException, which ends the loop for all later
                    // entries.
                    String createdTime = orderArray.getJSONObject(i).getString("created_at");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
                    // orders not created today are dropped; the index stays on the next element
                    if(!DateUtils.isToday(sdf.parse(createdTime).getTime())) {
                        orderArray.remove(i);
                        size --;
                        continue;
                    }
                    orderObj = orderArray.getJSONObject(i);
                    // Member info is parsed again for each kept entry. Only entries whose uid
                    // equals the member's uid reach the list, yet other members' entries from
                    // today stay in the stored array.
                    JSONObject memberInfo = new JSONObject(PreferenceManager.getMemberInfo(this));
                    if (orderObj.getString("uid").equals(memberInfo.getString("uid"))) {
                        OrderAdapter.OrderInfo orderInfo = new OrderAdapter.OrderInfo(orderObj.getString("store_name"),
                                orderObj.getString("store_no"),
                                orderObj.getString("take_no"),
                                orderObj.getString("order_type"),
                                String.valueOf(orderObj.getInt("total_price")),
                                orderObj.getString("created_at"),
                                "已點餐");
                        // Inserting at index 0 reverses the stored order. Example: stored [A
                        // today, B yesterday, C today] leaves the array as [A, C] and the list as
                        // [C, A].
                        orderInfoList.add(0, orderInfo);
                    }
                    i++;
                }
                // Saving the pruned array removes past days' orders from storage. An empty array
                // is stored as an empty string, which the check above reads as no orders.
                if (orderArray.length() == 0) {
                    PreferenceManager.setOrderList(this, "");
                } else {
                    PreferenceManager.setOrderList(this, orderArray.toString());
                }
            } catch (JSONException | ParseException e) {
                // On a parse failure the pruned array is not saved, and orderInfoList keeps only
                // the entries added before the failure.
                e.printStackTrace();
            }
        }

        if (orderInfoList.size() > 0) {
            ((RelativeLayout) findViewById(R.id.layout_order_list)).setVisibility(View.VISIBLE);
            if (isInternetAvailable()) {
                ((LinearLayout) findViewById(R.id.layout_alert)).setVisibility(View.GONE);
                // On this path the loading dialog or the spinner is cleared in the request
                // callbacks, not here.
                getOrderStatus(showLoading);
            }
            else {
                // Offline, the list is bound with the initial status text each OrderInfo was given
                // above, with no server query.
                if (!showLoading) swipeRefreshLayout.setRefreshing(false);
                setUpListView();
            }
        } else {
            // With no orders only the spinner is stopped. setUpListView is not called, so the
            // swipe listener exists only if an earlier call bound the list.
            if (!showLoading) swipeRefreshLayout.setRefreshing(false);
            ((RelativeLayout) findViewById(R.id.layout_no_order)).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts the store_no and take_no of each listed order, in list order, as
     * {"querystatus":[...]}, where take_no comes from getOrderNo.
     */
    private void getOrderStatus(final boolean showLoading){

        final LoadingDialog loadingDialog = new LoadingDialog(this);
        if (showLoading) loadingDialog.show();

        JSONObject postData = new JSONObject();
        JSONArray postArray = new JSONArray();
        try{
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

        RestClient restClient = new RestClient(this, API.POST, APICode.GetOrderStatus, API.GetOrderStatus,
                postData.toString(), new RestClient.Result(){
            @Override
            public void Success(String result) {
                try{
                    JSONObject json = new JSONObject(result);
                    // The response's code must equal API.HTTP_Status_OK; otherwise its error field
                    // is shown to the user.
                    if(API.HTTP_Status_OK.equals(json.get("code").toString())){
                        JSONObject result_data = json.getJSONObject("data");
                        String status = result_data.getString("status");

                        if(API.API_Status_SUCCESS.equals(status)) {
                            JSONArray result_array = result_data.getJSONArray("result");
                            // Each returned entry is matched on the pair of take_no and store_no.
                            // Only the first match is updated, and an entry with no match changes
                            // nothing.
                            for (int i = 0; i < result_array.length(); i++) {
                                JSONObject jsonObject = result_array.getJSONObject(i);
                                int j = 0;
                                for (j = 0; j < orderInfoList.size(); j++) {
                                    if (orderInfoList.get(j).getOrderNo().equals(jsonObject.getString("take_no")) &&
                                            orderInfoList.get(j).getStoreNo().equals(jsonObject.getString("store_no"))) {
                                        orderInfoList.get(j).setStatus(jsonObject.getString("order_status"));
                                        break;
                                    }
                                }

                                // The stored array is reloaded and rewritten once per returned
                                // entry, so its status field follows the list. getData saved the
                                // pruned array just before this request.
                                JSONArray orderArray = new JSONArray(PreferenceManager.getOrderList(OrderListActivity.this));
                                for (j = 0; j < orderArray.length(); j++) {
                                    if (orderArray.getJSONObject(j).getString("take_no").equals(jsonObject.getString("take_no")) &&
                                            orderArray.getJSONObject(j).getString("store_no").equals(jsonObject.getString("store_no"))) {
                                        orderArray.getJSONObject(j).put("status", jsonObject.getString("order_status"));
                                        break;
                                    }
                                }
                                PreferenceManager.setOrderList(OrderListActivity.this, orderArray.toString());
                            }
                        }
                        else if(API.API_Status_NONLOGIN.equals(status)){
                            // Session no longer valid: confirming clears the stored token and
                            // member info, then restarts MainActivity in a new, cleared task.
                            CommonDialog dialog = new CommonDialog(OrderListActivity.this, "系統通知",
                                    "非登入狀態或已於其他裝置登入");
                            dialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    PreferenceManager.setMemberToken(OrderListActivity.this, "");
                                    PreferenceManager.setMemberInfo(OrderListActivity.this, "");
                                    Intent intent = new Intent(OrderListActivity.this, MainActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                }
                            });
                            dialog.show();
                        }
                        else{
                            MessageDialog.showMessage(OrderListActivity.this, "系統通知", result_data.getString("message"));
                        }
                    }
                    else {
                        MessageDialog.showMessage(OrderListActivity.this, "系統通知", json.get("error").toString());
                    }
                }
                catch(JSONException e){
                    MessageDialog.showMessage(OrderListActivity.this, "系統通知", e.toString());
                }

                // Reached after each Success branch above, including server errors and JSON
                // failures, so the list is rebound with whatever statuses were set.
                if (showLoading) loadingDialog.dismiss();
                else swipeRefreshLayout.setRefreshing(false);

                setUpListView();
            }

            @Override
            public void Fail(String error) {
                // Fail does not call setUpListView, so the list stays as last bound. The network
                // dialog is posted to the UI thread.
                if (showLoading) loadingDialog.dismiss();
                else swipeRefreshLayout.setRefreshing(false);

                OrderListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NetworkDialog.show(OrderListActivity.this, "連線異常", "您沒有連接網路或網路發生異常，請連上網路後重新再試！");
                    }
                });
            }
        });
        restClient.execute();
    }

    /**
     * Builds a new OrderAdapter over orderInfoList on each call and attaches the swipe listener
     * again; that listener reloads through getData(false).
     */
    private void setUpListView(){
        ListView listView = findViewById(R.id.order_list);
        OrderAdapter adapter = new OrderAdapter(this, orderInfoList);
        listView.setAdapter(adapter);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData(false);
            }
        });
    }
}
