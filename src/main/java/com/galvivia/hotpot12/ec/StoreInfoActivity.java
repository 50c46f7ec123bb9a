/*
 * Shows one store, taken from the shared DataHolder, in a tabbed pager and lets the user take a
 * queue ticket for it. The reload button in the custom title bar refreshes either the waiting
 * counts (page 0) or the store details (page 1). Each refresh writes into the shared StoreInfo and
 * then calls notifyDataSetChanged on the pager adapter. Taking a ticket runs in this order: a
 * ticket button in onClick, then createSelectNumberDialog, then the done button in onClick, then
 * getTicket. channel_no, set by the chosen button, carries through every step. Each successful
 * ticket is appended to a JSON list saved through PreferenceManager, and the dialog reads that
 * list back to limit how often tickets can be taken.
 */
package com.galvivia.hotpot12.ec;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreInfoActivity extends AppCompatActivity implements NumberPicker.OnValueChangeListener {
    /**
     * Caps diners per ticket: the adult picker tops out at 4, and the child picker's top is 5
     * minus the adult count, so 3 adults allow 0 to 2 children and the total never passes 5.
     */
    static final int MAX_PEOPLE_FOR_A_TABLE = 5;
    /**
     * Both pickers are null until createSelectNumberDialog builds them. After that, the done check
     * and getTicket (including its async success callback) read their values.
     */
    NumberPicker adult_picker;
    NumberPicker child_picker;
    private ViewPager viewPager;
    /**
     * Kept so the cancel and done buttons can dismiss the same dialog that
     * createSelectNumberDialog opened.
     */
    private Dialog select_number_dialog;
    /**
     * 1 for the personal channel, 2 for the multiple-person channel. It decides the minimum diner
     * count, is sent to the server and is stored on the saved ticket.
     */
    private int channel_no;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_info);
        initTitleBar();
        TabLayout tabs;
        tabs = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.pager);
        // The adapter is reached again later through viewPager.getAdapter() so both refresh calls
        // can ask it to update after new data arrives.
        viewPager.setAdapter(new StoreTabsPagerAdapter(getSupportFragmentManager()));
        tabs.setupWithViewPager(viewPager);
    }

    @Override
    public void onBackPressed() {
        // Back does not finish this activity here; it replays a click on the title-bar back
        // button, which starts GetTicketActivity.
        Button btn = (Button) getSupportActionBar().getCustomView().findViewById(R.id.btn_back);
        btn.performClick();
    }

    private void initTitleBar() {
        final ActionBar bar = getSupportActionBar();
        // Hides the default home icon and title and puts the titlebar layout in their place.
        if (bar != null) {
            bar.setDisplayShowHomeEnabled(false);
            bar.setDisplayShowTitleEnabled(false);
            bar.setCustomView(R.layout.titlebar);
            bar.setDisplayShowCustomEnabled(true);
        }
        View v = getSupportActionBar().getCustomView();
        Toolbar parent = (Toolbar) v.getParent();
        // Zero insets let the custom title view use the toolbar's full width with no left or right
        // gap.
        parent.setContentInsetsAbsolute(0, 0);

        TextView tv = (TextView) v.findViewById(R.id.text_toolbar_title);
        // The title text comes from the store name held in DataHolder at creation time; a later
        // store-info refresh does not rewrite it.
        tv.setText(DataHolder.getInstance().getStoreInfo().getName());
        tv.setBackground(null);
        Button btn = (Button) v.findViewById(R.id.btn_back);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StoreInfoActivity.this, GetTicketActivity.class);
                startActivity(intent);
            }
        });
        Button btnInfo = (Button) v.findViewById(R.id.btn_info);
        // The info button from the shared title layout is hidden on this screen.
        btnInfo.setVisibility(View.GONE);
        Button btnReload = (Button) v.findViewById(R.id.btn_reload);
        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // What is reloaded depends on the visible page: 0 reloads queue counts and 1
                // reloads store details. Any other page index does nothing.
                if (viewPager.getCurrentItem() == 0) {
                    getWaitingCount();
                } else if (viewPager.getCurrentItem() == 1) {
                    getStoreInfo();
                }
            }
        });
    }

    /**
     * Handles clicks from several views. Ticket buttons record the channel and open the diner
     * dialog; cancel closes it; done checks the diner total before requesting a ticket.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_phone_value: {
                // ACTION_DIAL opens the dialer with the shown number filled in; it does not place
                // the call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + ((TextView) v).getText()));
                startActivity(intent);
            }
            break;
            case R.id.btn_personal_ticket:
                channel_no = 1;
                createSelectNumberDialog();
                break;
            case R.id.btn_multiple_ticket:
                channel_no = 2;
                createSelectNumberDialog();
                break;
            case R.id.btn_select_number_cancel:
                select_number_dialog.dismiss();
                break;
            case R.id.btn_select_number_done:
                // The minimum total diners is 1 for channel 1, 2 for channel 2 and 0 otherwise.
                // For example, channel 2 with 1 adult and 0 children gives 1 < 2, so the reminder
                // shows and the dialog stays open.
                final int minValue;
                if (channel_no == 1) {
                    minValue = 1;
                } else if (channel_no == 2) {
                    minValue = 2;
                } else {
                    minValue = 0;
                }

                if ((adult_picker.getValue() + child_picker.getValue()) < minValue) {
                    MessageDialog.showMessage(StoreInfoActivity.this, "貼心提醒", "至少要" + minValue + "人以上用餐");
                } else {
                    // Only a valid total closes the dialog and sends the request. The picker
                    // values are still readable after dismissal.
                    select_number_dialog.dismiss();
                    getTicket();
                }
                break;
        }

    }

    /**
     * Before opening the diner dialog, checks the saved ticket list. If the limit applies, it
     * shows a notice and returns, so the pickers are not rebuilt and keep their earlier values or
     * stay null.
     */
    private void createSelectNumberDialog() {
        // An empty stored string means no tickets are saved yet, so the time check is skipped.
        if (!PreferenceManager.getTicketList(StoreInfoActivity.this).equals("")) {
            try {
                JSONArray ticketList = new JSONArray(PreferenceManager.getTicketList(StoreInfoActivity.this));
                // With fewer than two saved tickets there is no limit. With two or more, only the
                // second-to-last ticket's time is compared.
                if (ticketList.length() >= 2) {
                    // Block a new ticket if the second-to-last one was taken less than an hour ago
                    JSONObject ticket = ticketList.getJSONObject(ticketList.length() - 2);
                    // Formatting now and parsing it back with the same pattern drops milliseconds.
                    // Both times are then read in the device's default time zone at second
                    // precision.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                    // Integer division truncates toward zero. A 59-minute gap gives 0 and blocks;
                    // a 61-minute gap gives 1 and allows. A create_time in the future gives a
                    // negative value and also blocks.
                    long diffHour = (sdf.parse(sdf.format(new Date())).getTime() - sdf.parse(ticket.getString("create_time")).getTime()) / DateUtils.HOUR_IN_MILLIS;
                    if (diffHour < 1) {
                        CommonDialog dialog = new CommonDialog(StoreInfoActivity.this, "取號失敗", "您取號張數已達上限！");
                        dialog.setNegativeButton("返回首頁", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent(StoreInfoActivity.this, MainActivity.class);
                                // NEW_TASK together with CLEAR_TASK empties the current task, so
                                // MainActivity becomes its only screen.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        });
                        dialog.setPositiveButton("進入取號查詢", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent(StoreInfoActivity.this, TicketListActivity.class);
                                startActivity(intent);
                            }
                        });
                        dialog.show();
                        return;
                    }

                }
            } catch (JSONException | ParseException e) {
                e.printStackTrace();
            }
        }
        AlertDialog.Builder selectNumberBuilder = new AlertDialog.Builder(this);
        selectNumberBuilder.setView(R.layout.select_number_for_table);
        select_number_dialog = selectNumberBuilder.create();
        // The dialog is shown before the lookups because an AlertDialog inflates its view during
        // creation, so findViewById on it cannot find the pickers until then.
        select_number_dialog.show();
        // A transparent window background lets the layout's own background and shape show instead
        // of the default dialog frame.
        select_number_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        adult_picker = (NumberPicker) select_number_dialog.findViewById(R.id.numberPicker_adult);
        // Adults range from 1 to 4 with no wraparound, so every ticket has at least one adult.
        adult_picker.setMinValue(1);
        adult_picker.setMaxValue(MAX_PEOPLE_FOR_A_TABLE - 1);
        adult_picker.setWrapSelectorWheel(false);
        adult_picker.setOnValueChangedListener(this);
        adult_picker.setValue(1);
        // Blocking descendant focus keeps the inner text field from taking focus and opening the
        // keyboard, so values change only by scrolling.
        adult_picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Scans the picker's children for its text field; the styling below runs once for each
        // EditText child found.
        int count = adult_picker.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = adult_picker.getChildAt(i);
            if (child instanceof EditText) {
                // Restyle the picker's wheel text through its private paint field
                try {
                    // Reads a private NumberPicker field by reflection. If the field is absent or
                    // inaccessible, the warning is logged and the picker keeps its default look.
                    Field selectorWheelPaintField = adult_picker.getClass()
                            .getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    Paint paint = (Paint) selectorWheelPaintField.get(adult_picker);
                    // Paint.setTextSize takes pixels, while setTextSize on the EditText below
                    // takes scaled points, so the 72 and 24 are in different units.
                    paint.setTextSize(72);
                    paint.setColor(Color.rgb(83, 127, 170));
                    ((EditText) child).setTextSize(24);
                    ((EditText) child).setTextColor(Color.rgb(83, 127, 170));
                    adult_picker.invalidate();
                } catch (NoSuchFieldException e) {
                    Log.w("setTextColor", e);
                } catch (IllegalAccessException e) {
                    Log.w("setTextColor", e);
                } catch (IllegalArgumentException e) {
                    Log.w("setTextColor", e);
                }
            }
        }

        // Children start at 0 to 4, which matches the adult default of 1 for a total of 5. It is
        // styled the same way as the adult picker but with a green tone.
        child_picker = (NumberPicker) select_number_dialog.findViewById(R.id.numberPicker_child);
        child_picker.setMinValue(0);
        child_picker.setMaxValue(MAX_PEOPLE_FOR_A_TABLE - 1);
        child_picker.setWrapSelectorWheel(false);
        child_picker.setOnValueChangedListener(this);
        child_picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        count = child_picker.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = child_picker.getChildAt(i);
            if (child instanceof EditText) {
                try {
                    Field selectorWheelPaintField = child_picker.getClass()
                            .getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    Paint paint = (Paint) selectorWheelPaintField.get(child_picker);
                    paint.setTextSize(72);
                    paint.setColor(Color.rgb(81, 162, 126));
                    ((EditText) child).setTextSize(24);
                    ((EditText) child).setTextColor(Color.rgb(81, 162, 126));
                    child_picker.invalidate();
                } catch (NoSuchFieldException e) {
                    Log.w("setTextColor", e);
                } catch (IllegalAccessException e) {
                    Log.w("setTextColor", e);
                } catch (IllegalArgumentException e) {
                    Log.w("setTextColor", e);
                }
            }
        }

    }

    /**
     * Only adult changes are handled: the child range is rebuilt as 0 to 5 minus the new adult
     * count and the child value is reset to 0. For example, moving to 4 adults leaves children 0
     * to 1. Changes on the child picker are ignored.
     */
    @Override
    public void onValueChange(NumberPicker picker, int old, int newVal) {
        if (picker.equals(adult_picker)) {
            child_picker.setMinValue(0);
            child_picker.setMaxValue(MAX_PEOPLE_FOR_A_TABLE - newVal);
            child_picker.setWrapSelectorWheel(false);
            child_picker.setValue(0);
        }
    }

    /**
     * Builds the ticket request from the store id, channel and picker values, then posts it
     * asynchronously. A success saves the ticket locally and opens TicketInfoActivity; a failure
     * shows a dialog.
     */
    private void getTicket() {
        JSONObject postData = new JSONObject();
        final StoreInfo storeInfo = DataHolder.getInstance().getStoreInfo();
        try {
            postData.put("store_no", storeInfo.getID());
            postData.put("channel_no", channel_no);
            // dine_type and source are fixed values, and the phone and name fields are always sent
            // empty.
            postData.put("dine_type", "2");
            postData.put("source", "APP");
            postData.put("adult_num", adult_picker.getValue());
            postData.put("child_num", child_picker.getValue());
            postData.put("custom_phone", "");
            postData.put("custom_name", "");
            // Coordinates come from the launching intent's extras. They are sent only when
            // Latitude is non-empty, and Longitude is added alongside without its own check.
            if (!getIntent().getStringExtra("Latitude").equals("")) {
                postData.put("custom_lat", (getIntent().getStringExtra("Latitude")));
                postData.put("custom_lng", (getIntent().getStringExtra("Longitude")));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        final LoadingDialog loadingDialog = new LoadingDialog(StoreInfoActivity.this);
        loadingDialog.show();
        // The reply is read in two layers: the top-level code must equal HTTP_Status_OK, then
        // data.status must equal API_Status_SUCCESS. Each layer that fails shows its own message.
        RestClient client = new RestClient(StoreInfoActivity.this, API.POST, APICode.GetTicket, API.GetTicket, postData.toString(), new RestClient.Result() {
            @Override
            public void Success(String data) {
                loadingDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(data);
                    if (API.HTTP_Status_OK.equals(json.get("code").toString())) {
                        JSONObject result_data = json.getJSONObject("data");
                        String status = result_data.getString("status");
                        if (API.API_Status_SUCCESS.equals(status)) {
                            // The saved record's create_time is the server's created_at, which
                            // createSelectNumberDialog later parses for the one-hour check.
                            // order_no starts blank.
                            JSONObject ticket = new JSONObject();
                            ticket.put("create_time", result_data.getJSONObject("result").getString("created_at"));
                            ticket.put("store_no", storeInfo.getID());
                            ticket.put("store_name", storeInfo.getName());
                            ticket.put("ticket_no", result_data.getJSONObject("result").getString("ticket_no"));
                            ticket.put("ticket_code", result_data.getJSONObject("result").getString("random_code"));
                            ticket.put("order_no", "");
                            ticket.put("channel_no", channel_no);
                            ticket.put("adult_count", adult_picker.getValue());
                            ticket.put("child_count", child_picker.getValue());
                            JSONArray ticketList;
                            // Reads the stored list, or starts a new one if none is saved, appends
                            // this ticket and writes the whole array back. The list grows by one
                            // entry per successful ticket.
                            if (PreferenceManager.getTicketList(StoreInfoActivity.this).equals(""))
                                ticketList = new JSONArray();
                            else
                                ticketList = new JSONArray(PreferenceManager.getTicketList(StoreInfoActivity.this));
                            ticketList.put(ticket);
                            PreferenceManager.setTicketList(StoreInfoActivity.this, ticketList.toString());
                            // The same server fields also fill a TicketInfo passed as an extra. A
                            // channel name is set only for channels 1 and 2.
                            TicketInfo ticketInfo = new TicketInfo(result_data.getJSONObject("result").getString("created_at"), storeInfo.getID(), storeInfo.getName(), result_data.getJSONObject("result").getString("ticket_no"), result_data.getJSONObject("result").getString("random_code"), "");
                            ticketInfo.setChannelNumber(channel_no);
                            if (channel_no == 1) {
                                ticketInfo.setChannelName(OrderInfo.CHANNEL_NAME_SINGLE);
                            } else if (channel_no == 2) {
                                ticketInfo.setChannelName(OrderInfo.CHANNEL_NAME_BIG);
                            }
                            ticketInfo.setAdultNumber(adult_picker.getValue());
                            ticketInfo.setChildNumber(child_picker.getValue());
                            Intent intent = new Intent(StoreInfoActivity.this, TicketInfoActivity.class);
                            intent.putExtra("from", "GetTicket");
                            intent.putExtra("ticket", ticketInfo);
                            startActivity(intent);
                        } else {
                            MessageDialog.showMessage(StoreInfoActivity.this, "系統通知", result_data.getString("message"));
                        }
                    } else {
                        MessageDialog.showMessage(StoreInfoActivity.this, "系統通知", json.get("error").toString());
                    }
                } catch (JSONException e) {
                    // A malformed reply shows the exception text in the notice dialog instead of
                    // crashing.
                    MessageDialog.showMessage(StoreInfoActivity.this, "系統通知", e.toString());
                }
            }

            @Override
            public void Fail(String error) {
                loadingDialog.dismiss();
                // The network-error dialog is posted to the UI thread, so it displays even if Fail
                // is delivered on another thread.
                StoreInfoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NetworkDialog.show(StoreInfoActivity.this, "連線異常", "您沒有連接網路或網路發生異常，請連上網路後重新再試！");
                    }
                });
            }
        });
        client.execute();
    }

    /**
     * Requests the store list and copies the entry whose storeNo matches the current store into
     * the shared StoreInfo, then refreshes the pager. If no entry matches, nothing changes and no
     * message is shown.
     */
    private void getStoreInfo() {
        final LoadingDialog loadingDialog = new LoadingDialog(this);
        final StoreInfo storeInfo = DataHolder.getInstance().getStoreInfo();
        JSONObject postData = new JSONObject();
        try {
            // The update_time of the cached store list, or an empty string when none is cached, is
            // sent with the request.
            if (PreferenceManager.getStoreList(this).equals(""))
                postData.put("update_time", "");
            else
                postData.put("update_time", new JSONObject(PreferenceManager.getStoreList(this)).getString("update_time"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        loadingDialog.show();
        RestClient client = new RestClient(this, API.POST, APICode.GetStore, API.GetStore, postData.toString(), new RestClient.Result() {
            @Override
            public void Success(String result) {
                loadingDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(result);
                    if (API.HTTP_Status_OK.equals(json.get("code").toString())) {
                        JSONObject data = json.getJSONObject("data");
                        String status = data.getString("status");
                        if (API.API_Status_SUCCESS.equals(status)) {
                            JSONArray storeArray = data.getJSONArray("result");
                            for (int i = 0; i < storeArray.length(); i++) {
                                JSONObject store = storeArray.getJSONObject(i);
                                // Only the first entry with a matching storeNo is used; the return
                                // stops the loop there.
                                if (store.getString("storeNo").equals(storeInfo.getID())) {
                                    storeInfo.setName(store.getString("storeName"));
                                    storeInfo.setZipCode(store.getString("zipCode"));
                                    storeInfo.setCity(store.getString("city"));
                                    storeInfo.setAddress(store.getString("address"));
                                    // getDouble throws if lat or lng is not numeric, which takes
                                    // the JSONException branch and shows the error text.
                                    storeInfo.setLatitude(store.getDouble("lat"));
                                    storeInfo.setLongitude(store.getDouble("lng"));
                                    storeInfo.setBusinessHours(store.getString("biz_hours_desc"));
                                    storeInfo.setTelephone(store.getString("tel"));
                                    storeInfo.setParkingInfo(store.getString("parking"));
                                    storeInfo.setTransportationInfo(store.getString("trans"));
                                    storeInfo.setMemo(store.getString("content"));
                                    viewPager.getAdapter().notifyDataSetChanged();
                                    return;
                                }
                            }
                        } else {
                            MessageDialog.showMessage(StoreInfoActivity.this, "系統通知", data.getString("message"));
                        }
                    } else {
                        MessageDialog.showMessage(StoreInfoActivity.this, "系統通知", json.get("error").toString());
                    }
                } catch (JSONException e) {
                    MessageDialog.showMessage(StoreInfoActivity.this, "系統通知", e.toString());
                }

            }

            @Override
            public void Fail(String error) {
                loadingDialog.dismiss();
                StoreInfoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NetworkDialog.show(StoreInfoActivity.this, "連線異常", "您沒有連接網路或網路發生異常，請連上網路後重新再試！");
                    }
                });
            }
        });
        client.execute();
    }

    /**
     * Fetches the queue state for this store with a GET request, appending the store id to the URL
     * and sending an empty body.
     */
    private void getWaitingCount() {
        final LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        final StoreInfo storeInfo = DataHolder.getInstance().getStoreInfo();
        RestClient client = new RestClient(this, API.GET, APICode.GetQueueForAllStore, API.GetQueueForAllStore + storeInfo.getID(), "", new RestClient.Result() {
            @Override
            public void Success(String result) {
                loadingDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(result);
                    if (API.HTTP_Status_OK.equals(json.get("code").toString())) {
                        JSONObject data = json.getJSONObject("data");
                        String status = data.getString("status");
                        if (API.API_Status_SUCCESS.equals(status)) {
                            JSONArray channelArray = data.getJSONArray("result");
                            for (int i = 0; i < channelArray.length(); i++) {
                                JSONObject channel = channelArray.getJSONObject(i);
                                // Each channel entry becomes a QueueStatus built from its status,
                                // waitingCount, tab_count and ticket_no. channel_no decides
                                // whether it is stored as the personal or the big channel; any
                                // other number is dropped.
                                QueueStatus queueStatus = new QueueStatus(channel.getInt("status"), channel.getInt("waitingCount"), channel.getInt("tab_count"), channel.getString("ticket_no"));
                                if (channel.getInt("channel_no") == TicketInfo.CHANNEL_PERSONAL) {
                                    storeInfo.setPersonalPotStatus(queueStatus);
                                } else if (channel.getInt("channel_no") == TicketInfo.CHANNEL_BIG) {
                                    storeInfo.setBigPotStatus(queueStatus);
                                }
                            }
                            // The pager is refreshed once, after every entry has been processed.
                            viewPager.getAdapter().notifyDataSetChanged();
                        } else {
                            MessageDialog.showMessage(StoreInfoActivity.this, "系統通知", data.getString("message"));
                        }
                    } else {
                        MessageDialog.showMessage(StoreInfoActivity.this, "系統通知", json.get("error").toString());
                    }
                } catch (JSONException e) {
                    MessageDialog.showMessage(StoreInfoActivity.this, "系統通知", e.toString());
                }
            }

            @Override
            public void Fail(String error) {
                loadingDialog.dismiss();
                StoreInfoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NetworkDialog.show(StoreInfoActivity.this, "連線異常", "您沒有連接網路或網路發生異常，請連上網路後重新再試！");
                    }
                });

            }
        });
        client.execute();
    }
}
