/*
 * Shows the queue tickets from the current day that are stored in preferences, refreshes their
 * status from the server and keeps the stored lists in step. onCreate and the reload button run
 * getData and then getOrderStatus. getData rebuilds ticketInfoList from the stored JSON and drops
 * tickets not created today. When online it calls getTicketInfo, which fetches one status per
 * ticket. getOrderStatus posts every ticket's order number in one request and updates the tickets
 * and the stored order list. Both network paths end in setUpListView, which binds the list, wires
 * pull-to-refresh and writes statuses back to storage, with ticketInfoList in reverse order of the
 * stored array.
 */
package com.galvivia.hotpot12.ec;

import android.content.Context;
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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

public class TicketListActivity extends AppCompatActivity {

    /**
     * Rebuilt as a fresh list by each getData call, with the newest stored ticket first. Callbacks
     * in getTicketInfo and getOrderStatus read and change it by index, and getOrderStatus builds
     * its request from whatever it holds when called.
     */
    List<TicketInfo> ticketInfoList;
    /**
     * Assigned only in setUpListView. The showLoading=false paths that call setRefreshing(false)
     * are reached only from the refresh listener set there, so the field is set by then.
     */
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_list);
        initTitleBar();
        // getData must run first because it fills ticketInfoList, which getOrderStatus reads to
        // build its request body. Each call shows its own loading dialog.
        getData(true);
        getOrderStatus(true);
    }

    @Override
    public void onBackPressed() {
        // Sends back presses through the title bar's back button, so both go to MainActivity
        // instead of taking the default back behaviour. This relies on initTitleBar having set the
        // custom view and its listener.
        Button btn = (Button) getSupportActionBar().getCustomView().findViewById(R.id.btn_back);
        btn.performClick();
    }

    private void initTitleBar() {
        ActionBar bar = getSupportActionBar();
        bar.setDisplayShowHomeEnabled(false);
        bar.setDisplayShowTitleEnabled(false);
        bar.setCustomView(R.layout.titlebar);
        bar.setDisplayShowCustomEnabled(true);

        View v = getSupportActionBar().getCustomView();
        Toolbar parent = (Toolbar) v.getParent();
        // Zeroes the Toolbar's start and end content insets so the custom title bar spans the full
        // width.
        parent.setContentInsetsAbsolute(0, 0);

        TextView tv = (TextView) v.findViewById(R.id.text_toolbar_title);
        tv.setText("取號查詢");
        tv.setBackground(null);

        Button btn = (Button) v.findViewById(R.id.btn_back);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TicketListActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });

        Button btnInfo = (Button) v.findViewById(R.id.btn_info);
        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TicketListActivity.this, QueueNoticeActivity.class);
                startActivity(intent);
            }
        });

        Button btnReload = (Button) v.findViewById(R.id.btn_reload);
        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs the same sequence as onCreate, with the loading dialogs shown.
                getData(true);
                getOrderStatus(true);
            }
        });
    }

    /**
     * Returns true only when an active network exists, reports connected and reports available; a
     * null NetworkInfo means there is no network.
     */
    private boolean isInternetAvailable() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        if (info == null || !info.isConnected())
            return false;
        return info.isAvailable();
    }

    private void getData(final boolean showLoading) {
        // Replaced on every call, so a refresh never appends copies of tickets from the previous
        // load.
        ticketInfoList = new ArrayList<>();

        // With no stored tickets the parsing block is skipped, and the empty list selects the
        // no-ticket layout below.
        if (!PreferenceManager.getTicketList(this).equals("")) {
            final JSONArray ticketList;
            try {
                ticketList = new JSONArray(PreferenceManager.getTicketList(TicketListActivity.this));
                // Keep only tickets created today; older ones are removed from the stored list
                for (int i = 0, size = ticketList.length(); i < size; i++) {
                    String createdTime = ticketList.getJSONObject(i).getString("create_time");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                    // The pattern has no zone, so create_time is read in the device's default time
                    // zone, and isToday checks it against the device's current day.
                    if (DateUtils.isToday(sdf.parse(createdTime).getTime())) {
                        JSONObject ticket = ticketList.getJSONObject(i);
                        TicketInfo ticketInfo = new TicketInfo(
                                ticket.getString("create_time"),
                                ticket.getString("store_no"),
                                ticket.getString("store_name"),
                                ticket.getString("ticket_no"),
                                ticket.getString("ticket_code"),
                                ticket.getString("order_no"));
                        ticketInfo.setAdultNumber(ticket.getInt("adult_count"));
                        ticketInfo.setChildNumber(ticket.getInt("child_count"));
                        ticketInfo.setChannelNumber(ticket.getInt("channel_no"));

                        // The channel name is set only for the personal and big channel numbers;
                        // any other number leaves it unset.
                        if (ticketInfo.getChannelNumber() == TicketInfo.CHANNEL_PERSONAL)
                            ticketInfo.setChannelName(OrderInfo.CHANNEL_NAME_SINGLE);
                        else if (ticketInfo.getChannelNumber() == TicketInfo.CHANNEL_BIG)
                            ticketInfo.setChannelName(OrderInfo.CHANNEL_NAME_BIG);

                        // Inserting at the front reverses the order: stored [A, B, C], all from
                        // today, become [C, B, A], so the newest is shown first.
                        ticketInfoList.add(0, ticketInfo);
                    } else {
                        // After index i is removed, the next element shifts down into i.
                        // Decrementing i and size makes the loop recheck that slot and stop at the
                        // new end. Example: stored [A today, B older, C today] leaves stored [A,
                        // C] and ticketInfoList [C, A].
                        ticketList.remove(i);
                        size--;
                        i--;
                    }
                }

                // An empty result clears the stored string, so later calls skip parsing. Otherwise
                // the pruned array is saved back and the list is handed to DataHolder.
                if (ticketInfoList.size() == 0)
                    PreferenceManager.setTicketList(TicketListActivity.this, "");
                else {
                    DataHolder.getInstance().setTicketInfoList(ticketInfoList);
                    PreferenceManager.setTicketList(TicketListActivity.this, ticketList.toString());
                }
            } catch (JSONException | ParseException e) {
                // A missing field or an unparsable time stops the loop early. ticketInfoList then
                // keeps only the tickets read before the bad entry, and the stored list is not
                // rewritten.
                e.printStackTrace();
            }
        }

        RelativeLayout layout_noTicket = findViewById(R.id.layout_no_ticket);
        RelativeLayout layout_ticketList = findViewById(R.id.layout_ticket_list);
        if (ticketInfoList.size() == 0) {
            layout_noTicket.setVisibility(View.VISIBLE);
            layout_ticketList.setVisibility(View.GONE);

            Button btn = findViewById(R.id.btn_get_ticket);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(TicketListActivity.this, GetTicketActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            layout_noTicket.setVisibility(View.GONE);
            layout_ticketList.setVisibility(View.VISIBLE);

            // Offline, the list is built from stored data without refreshing any status. Online,
            // setUpListView is reached later from the network callbacks instead.
            if (isInternetAvailable()) {
                LinearLayout layout_alert = findViewById(R.id.layout_alert);
                layout_alert.setVisibility(View.GONE);

                getTicketInfo(showLoading);
            } else {
                setUpListView();
            }
        }
    }

    /**
     * Starts one GET per ticket in this loop, each callback capturing its own ticket and index.
     * The requests share a single loading dialog.
     */
    private void getTicketInfo(final boolean showLoading) {
        final LoadingDialog loadingDialog = new LoadingDialog(this);
        if (showLoading)
            loadingDialog.show();

        for (int i = 0; i < ticketInfoList.size(); i++) {
            final TicketInfo ticketInfo = ticketInfoList.get(i);
            final int index = i;

            // If create_time fails to parse, date stays empty and the request is still sent with
            // an empty date parameter.
            String date = "";

            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                SimpleDateFormat output = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());

                // Converts the stored yyyy-MM-dd'T'HH:mm:ss timestamp to the yyyy/MM/dd form used
                // in the query.
                date = output.format(sdf.parse(ticketInfo.getCreateTime()));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            new RestClient(TicketListActivity.this, API.GET, APICode.GetTicketStatusByNo,
                    API.GetTicketStatusByNo + "store_no=" + ticketInfo.getStoreNumber() + "&ticket_no=" + ticketInfo.getTicketNumber() + "&date=" + date, "", new RestClient.Result() {
                @Override
                public void Success(String data) {
                    // Only the callback for the final index ends the loading indicator. Replies
                    // for earlier tickets update their ticket but leave the dialog or spinner
                    // running.
                    if (index == (ticketInfoList.size() - 1)) {
                        if (showLoading)
                            loadingDialog.dismiss();
                        else
                            swipeRefreshLayout.setRefreshing(false);
                    }

                    try {
                        JSONObject json = new JSONObject(data);

                        // Calling toString on the code lets either a numeric or a string value
                        // compare against API.HTTP_Status_OK.
                        if (API.HTTP_Status_OK.equals(json.get("code").toString())) {
                            JSONObject result_data = json.getJSONObject("data");
                            String status = result_data.getString("status");
                            if (API.API_Status_SUCCESS.equals(status)) {
                                String resultStatus = result_data.getJSONObject("result").getString("status");
                                int ticketStatus;

                                // Translates the server code into an internal number: 0→0, 1→1,
                                // 2→5, 3→4, 4→2, 5→6, 6→3, and anything else →-1.
                                switch (resultStatus) {
                                    case "0":
                                        ticketStatus = 0;
                                        break;
                                    case "1":
                                        ticketStatus = 1;
                                        break;
                                    case "2":
                                        ticketStatus = 5;
                                        break;
                                    case "3":
                                        ticketStatus = 4;
                                        break;
                                    case "4":
                                        ticketStatus = 2;
                                        break;
                                    case "5":
                                        ticketStatus = 6;
                                        break;
                                    case "6":
                                        ticketStatus = 3;
                                        break;
                                    default:
                                        ticketStatus = -1;
                                }

                                // Collapse the server status into the ticket's display status
                                switch (ticketStatus) {
                                    // Example: server "6" maps to 3, so STATUS_AVAILABLE. Server
                                    // "3" maps to 4, so STATUS_PASSED, and "2" or "5" give
                                    // STATUS_INVALID. An unknown code gives -1, which no case
                                    // matches, so the ticket keeps its previous status.
                                    case 0:
                                    case 1:
                                    case 2:
                                    case 3:
                                        ticketInfo.setStatus(TicketInfo.STATUS_AVAILABLE);
                                        break;
                                    case 4:
                                        ticketInfo.setStatus(TicketInfo.STATUS_PASSED);
                                        break;
                                    case 5:
                                    case 6:
                                        ticketInfo.setStatus(TicketInfo.STATUS_INVALID);
                                        break;
                                }

                                // The list is built and the statuses saved here only when the
                                // last-index request succeeds. The error branches below show a
                                // message and leave the list as it was.
                                if (index == (ticketInfoList.size() - 1))
                                    setUpListView();
                            } else {
                                MessageDialog.showMessage(TicketListActivity.this, "系統通知", result_data.getString("message"));
                            }
                        } else {
                            MessageDialog.showMessage(TicketListActivity.this, "系統通知", json.get("error").toString());
                        }
                    } catch (JSONException e) {
                        MessageDialog.showMessage(TicketListActivity.this, "系統通知", e.toString());
                    }
                }

                @Override
                public void Fail(String error) {
                    if (index == (ticketInfoList.size() - 1)) {
                        if (showLoading)
                            loadingDialog.dismiss();
                        else
                            swipeRefreshLayout.setRefreshing(false);
                    }

                    // The dialog is posted through runOnUiThread, and each failing ticket request
                    // posts its own dialog.
                    TicketListActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            NetworkDialog.show(TicketListActivity.this, "連線異常", "您沒有連接網路或網路發生異常，請連上網路後重新再試！");
                        }
                    });
                }
            }).execute();
        }
    }

    private void setUpListView() {
        ListView listView = findViewById(R.id.ticket_list);
        BaseAdapter adapter;
        // AppConfig.TicketAdapterExEnable selects which adapter renders the same ticketInfoList.
        if(AppConfig.TicketAdapterExEnable) {
            adapter = new TicketAdapterEx(this, ticketInfoList);
        }
        else {
            adapter = new TicketAdapter(this, ticketInfoList);
        }
        listView.setAdapter(adapter);

        // The listener is reattached on every rebuild. A pull runs both loads with showLoading
        // false, so they stop the refresh spinner instead of a dialog.
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData(false);
                getOrderStatus(false);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Tapping an invalid ticket does nothing. Any other ticket opens
                // TicketInfoActivity with the ticket object and its origin passed as extras.
                if (ticketInfoList.get(position).getStatus() != TicketInfo.STATUS_INVALID) {
                    Intent intent = new Intent(TicketListActivity.this, TicketInfoActivity.class);
                    intent.putExtra("from", "TicketList");
                    intent.putExtra("ticket", ticketInfoList.get(position));
                    startActivity(intent);
                }
            }
        });

        // Statuses are saved only when online, since offline they were not refreshed.
        if (isInternetAvailable()) {
            try {
                JSONArray ticketList = new JSONArray(PreferenceManager.getTicketList(TicketListActivity.this));

                // ticketInfoList holds the stored tickets in reverse order.
                for (int i = 0; i < ticketInfoList.size(); i++) {
                    // Relies on the stored array holding exactly the entries of ticketInfoList,
                    // which getData ensures by saving the pruned array. Example with two tickets:
                    // i=0 writes stored index 1 and i=1 writes stored index 0.
                    JSONObject ticket = ticketList.getJSONObject(ticketInfoList.size() - 1 - i);
                    ticket.put("status", ticketInfoList.get(i).getStatus());
                }
                PreferenceManager.setTicketList(TicketListActivity.this, ticketList.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void getOrderStatus(final boolean showLoading) {
        final LoadingDialog loadingDialog = new LoadingDialog(this);

        if (showLoading)
            loadingDialog.show();

        JSONObject postData = new JSONObject();
        JSONArray postArray = new JSONArray();
        try {
            // Each ticket contributes its store number and its order number as take_no. With no
            // tickets, an empty querystatus array is still sent.
            for (int i = 0, size = ticketInfoList.size(); i<size; i++) {
                TicketInfo ticketInfo = ticketInfoList.get(i);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("store_no", ticketInfo.getStoreNumber());
                jsonObject.put("take_no", ticketInfo.getOrderNo());
                postArray.put(jsonObject);
            }
            postData.put("querystatus", postArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The body has the form {"querystatus":[{"store_no":…,"take_no":…}, …]}, with one entry
        // per ticket in list order.
        new RestClient(TicketListActivity.this, API.POST, APICode.GetOrderStatus, API.GetOrderStatus, postData.toString(), new RestClient.Result() {
            @Override
            public void Success(String data) {
                try {
                    JSONObject json = new JSONObject(data);

                    if (API.HTTP_Status_OK.equals(json.get("code").toString())) {
                        JSONObject result_data = json.getJSONObject("data");
                        String status = result_data.getString("status");
                        if (API.API_Status_SUCCESS.equals(status)) {
                            JSONArray result = result_data.getJSONArray("result");

                            for (int i = 0; i < result.length(); i++) {
                                JSONObject jsonObject = result.getJSONObject(i);

                                // A ticket matches only when both the order number and the store
                                // number agree. The first match is handled and the search stops.
                                for (int j = 0; j < ticketInfoList.size(); j++) {
                                    if (ticketInfoList.get(j).getOrderNo().equals(jsonObject.getString("take_no")) &&
                                            ticketInfoList.get(j).getStoreNumber().equals(jsonObject.getString("store_no"))) {
                                        // When order_status equals the literal compared here, the
                                        // ticket's order number is set to empty; any other status
                                        // leaves the ticket unchanged.
                                        if (jsonObject.getString("order_status").equals("已取消"))
                                            ticketInfoList.get(j).setOrderNo("");
                                        break;
                                    }
                                }

                                // For each result entry, the stored order list is parsed, searched
                                // and rewritten, and the server's order_status is copied into the
                                // matching entry. With no stored orders this step is skipped.
                                if (!PreferenceManager.getOrderList(TicketListActivity.this).isEmpty()) {
                                    JSONArray orderArray = new JSONArray(PreferenceManager.getOrderList(TicketListActivity.this));
                                    for (int j = 0; j < orderArray.length(); j++) {
                                        if (orderArray.getJSONObject(j).getString("take_no").equals(jsonObject.getString("take_no")) &&
                                                orderArray.getJSONObject(j).getString("store_no").equals(jsonObject.getString("store_no"))) {
                                            orderArray.getJSONObject(j).put("status", jsonObject.getString("order_status"));
                                            break;
                                        }
                                    }

                                    PreferenceManager.setOrderList(TicketListActivity.this, orderArray.toString());
                                }
                            }
                        } else if (API.API_Status_NONLOGIN.equals(status)) {
                            CommonDialog dialog = new CommonDialog(TicketListActivity.this, "系統通知", "非登入狀態或已於其他裝置登入");
                            dialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Confirming clears the stored member token and member info.
                                    // It then opens MainActivity with NEW_TASK and CLEAR_TASK, so
                                    // the activities of the existing task are removed.
                                    PreferenceManager.setMemberToken(TicketListActivity.this, "");
                                    PreferenceManager.setMemberInfo(TicketListActivity.this, "");
                                    Intent intent = new Intent(TicketListActivity.this, MainActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                }
                            });
                            dialog.show();
                        } else
                            MessageDialog.showMessage(TicketListActivity.this, "系統通知", result_data.getString("message"));
                    } else
                        MessageDialog.showMessage(TicketListActivity.this, "系統通知", json.get("error").toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    MessageDialog.showMessage(TicketListActivity.this, "系統通知", e.toString());
                }

                // Reached after every Success outcome, including the message branches and caught
                // JSON errors, so the indicator ends and the list is rebuilt.
                if (showLoading)
                    loadingDialog.dismiss();
                else
                    swipeRefreshLayout.setRefreshing(false);

                // Rebuilds the list with whatever statuses and order numbers ticketInfoList holds
                // at this moment, and saves ticket statuses when online.
                setUpListView();
            }

            @Override
            public void Fail(String error) {
                // On failure the list is not rebuilt. The loading indicator ends and a network
                // dialog is shown instead.
                if (showLoading)
                    loadingDialog.dismiss();
                else
                    swipeRefreshLayout.setRefreshing(false);

                TicketListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NetworkDialog.show(TicketListActivity.this, "連線異常", "您沒有連接網路或網路發生異常，請連上網路後重新再試！");
                    }
                });
            }
        }).execute();
    }
}
