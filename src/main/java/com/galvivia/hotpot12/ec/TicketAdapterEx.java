/*
 * Binds a list of TicketInfo queue tickets to list rows and lets each row start a follow-up
 * screen. getView reuses rows through a ViewHolder and shows the store, creation time, party size,
 * channel, ticket number and order state, styled by ticket status. Invalid and no-signal tickets
 * get a button to take a new ticket; unordered valid tickets can open ordering. checkOrderStatus,
 * isInternetAvailable and getOrderStatus look up a matching order from the stored order list,
 * check it against the server when online and open the order details unless the order is
 * cancelled.
 */
package com.galvivia.hotpot12.ec;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method reads the list passed to the constructor without copying it, so changes to that
 * list appear after notifyDataSetChanged.
 */
public class TicketAdapterEx extends BaseAdapter {

    Context context;
    private LayoutInflater myInflater;
    private List<TicketInfo> TicketInfoList;

    public TicketAdapterEx(Context context, List<TicketInfo> TicketInfoList) {
        this.myInflater = LayoutInflater.from(context);
        this.TicketInfoList = TicketInfoList;
        this.context = context;
    }

    @Override
    public int getCount() {
        return TicketInfoList.size();
    }

    @Override
    public TicketInfo getItem(int position) {
        return TicketInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the index of the first element equal to the item at position, so the id matches
        // the position unless an earlier element is equal to it.
        return TicketInfoList.indexOf(getItem(position));
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder; //自訂ViewHolder類別
        // A null convertView means a new row: inflate it, look up every child view once and store
        // them in the tag. A recycled row reuses the tagged holder, so every field set below may
        // still hold a previous ticket's value unless it is set again.
        if (convertView == null) {
            //取得ticket_listview_item_ex的佈局檔
            convertView = myInflater.inflate(R.layout.ticket_listview_item_ex, parent, false);
            //新建一個holder物件
            holder = new ViewHolder();

            holder.storeName = convertView.findViewById(R.id.text_store_name);
            holder.datetime = convertView.findViewById(R.id.text_date_time);
            holder.number_of_people = convertView.findViewById(R.id.text_number_of_people);
            holder.number_of_people_value = convertView.findViewById(R.id.text_number_of_people_value);
            holder.hotpot_type = convertView.findViewById(R.id.text_hotpot_type);
            holder.hotpot_type_value = convertView.findViewById(R.id.text_hotpot_type_value);
            holder.ticket_no = convertView.findViewById(R.id.text_ticket_no);
            holder.ticket_no_value = convertView.findViewById(R.id.text_ticket_no_value);
            holder.layout_ticket_status = convertView.findViewById(R.id.layout_ticket_status);
            holder.ticket_status_value = convertView.findViewById(R.id.text_ticket_status_value);
            holder.layout_ticket_redraw = convertView.findViewById(R.id.layout_ticket_redraw);
            holder.btn_ticket_redraw = convertView.findViewById(R.id.btn_ticket_redraw);

            //將設定好的佈局儲存起來
            convertView.setTag(holder);
        } else {
            //直接取得ViewHolder物件
            holder = (ViewHolder) convertView.getTag();
        }

        final TicketInfo ticketInfo = TicketInfoList.get(position);
        // Creation time is parsed as "yyyy-MM-dd'T'HH:mm:ss" and shown as "yyyy/MM/dd HH:mm",
        // dropping the seconds; if parsing fails, the time text is not updated.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        SimpleDateFormat output = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
        holder.storeName.setText(ticketInfo.getStoreName());
        try {
            holder.datetime.setText(output.format(sdf.parse(ticketInfo.getCreateTime())));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Shows the adult count, then 大, then the child count, then 小; for example, 2 adults and 1
        // child give "2大1小".
        holder.number_of_people_value.setText(ticketInfo.getAdultNumber()+"大"+ticketInfo.getChildNumber()+"小");
        holder.hotpot_type_value.setText(ticketInfo.getChannelName());
        holder.ticket_no_value.setText(ticketInfo.getTicketNumber());
        //設定取票碼狀態
        switch (ticketInfo.getStatus()){
            case TicketInfo.STATUS_INVALID: //無效
                holder.number_of_people.setBackgroundResource(R.drawable.icon_num_of_customer_fail);
                holder.number_of_people_value.setTextColor(Color.rgb(209, 209, 209));
                holder.hotpot_type.setBackgroundResource(R.drawable.icon_hotpot_style_fail);
                holder.hotpot_type_value.setTextColor(Color.rgb(209, 209, 209));
                holder.ticket_no.setBackgroundResource(R.drawable.icon_status_fail);
                holder.ticket_no_value.setTextColor(Color.rgb(209, 209, 209));
                break;
            case TicketInfo.STATUS_AVAILABLE: //有效
                holder.ticket_no.setBackgroundResource(R.drawable.icon_status_valid);
                holder.ticket_no_value.setTextColor(Color.rgb(99, 148, 50));
                break;
            case TicketInfo.STATUS_PASSED: //已過期
                holder.ticket_no.setBackgroundResource(R.drawable.icon_status_expired);
                holder.ticket_no_value.setTextColor(Color.rgb(213, 84, 99));
                break;
            case TicketInfo.STATUS_NONE: //無訊號
                holder.ticket_no.setBackgroundResource(R.drawable.icon_no_signal);
                holder.ticket_no_value.setTextColor(Color.rgb(99, 148, 50));
                break;
        }

        //點餐狀態
        holder.layout_ticket_status.setVisibility(View.VISIBLE);
        // Both layouts are reset first because the row may be recycled; only invalid and no-signal
        // tickets switch to the new-ticket button.
        holder.layout_ticket_redraw.setVisibility(View.GONE);
        //無效與無訊號 不顯示點餐狀態，改顯示重新取票
        if(ticketInfo.getStatus() == TicketInfo.STATUS_INVALID || ticketInfo.getStatus() == TicketInfo.STATUS_NONE ){
            holder.layout_ticket_status.setVisibility(View.GONE);
            holder.layout_ticket_redraw.setVisibility(View.VISIBLE);
            holder.btn_ticket_redraw.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent getTicket_intent = new Intent(context, GetTicketActivity.class);
                    context.startActivity(getTicket_intent);
                }
            });
        }
        // A non-empty order number marks the ticket as already ordered, whatever its status.
        if (!ticketInfo.getOrderNo().equals("")) { //已點餐
            holder.ticket_status_value.setText("已點餐");
            // A recycled row may still carry the ordering shortcut of an unordered ticket.
            holder.ticket_status_value.setOnClickListener(null);
            holder.ticket_status_value.setTextColor(Color.rgb(237, 137, 49));
        }
        else
            if (ticketInfo.getStatus()!=TicketInfo.STATUS_INVALID && ticketInfo.getStatus()!=TicketInfo.STATUS_NONE){
            holder.ticket_status_value.setText("未點餐");
            holder.ticket_status_value.setClickable(true);
            holder.ticket_status_value.setTextColor(Color.rgb(99, 148, 50));
                // The ordering shortcut is attached only when this AppConfig flag is true.
                if(AppConfig.GotoOrderInTicketList) {
                    holder.ticket_status_value.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent order_intent;
                            // An empty member token sends the user to LoginActivity with NextView
                            // "Order_dinein"; otherwise OrderMenuActivity opens directly for
                            // dine-in. Both paths receive the same ticket extras, each converted
                            // to a String.
                            if (PreferenceManager.getMemberToken(context).equals("")) {//非會員
                                order_intent = new Intent(context, LoginActivity.class);
                                order_intent.putExtra("NextView", "Order_dinein");
                            } else {//會員
                                order_intent = new Intent(context, OrderMenuActivity.class);
                                order_intent.putExtra("type", OrderInfo.ORDER_TYPE_DINEIN);
                            }
                            order_intent.putExtra("storeno", String.valueOf(ticketInfo.getStoreNumber()));
                            order_intent.putExtra("channelno", String.valueOf(ticketInfo.getChannelNumber()));
                            order_intent.putExtra("childcount", String.valueOf(ticketInfo.getChildNumber()));
                            order_intent.putExtra("adultcount", String.valueOf(ticketInfo.getAdultNumber()));
                            order_intent.putExtra("ticket_no", String.valueOf(ticketInfo.getTicketNumber()));
                            order_intent.putExtra("ticket_code", String.valueOf(ticketInfo.getTicketCode()));
                            context.startActivity(order_intent);
                        }
                    });
                }
        }


        return convertView;
    }

    private class ViewHolder {
        TextView storeName, datetime, number_of_people, number_of_people_value, hotpot_type, hotpot_type_value, ticket_no, ticket_no_value, ticket_status_value;
        LinearLayout layout_ticket_status, layout_ticket_redraw;
        ImageButton btn_ticket_redraw;
    }

    /**
     * Scans the JSON order list kept in PreferenceManager for an order created today whose take_no
     * equals the ticket's order number and whose store_no equals its store number. The first match
     * decides the outcome and ends the scan. Any JSON or date parse error, including member info
     * that is not a JSON object, stops the scan with only a stack trace.
     */
    private void checkOrderStatus(TicketInfo ticketInfo) {
        if (!PreferenceManager.getOrderList(context).equals("")) {
            try {
                JSONArray order_array = new JSONArray(PreferenceManager.getOrderList(context));
                for (int i = 0; i < order_array.length(); i++) {
                    final JSONObject order_obj = order_array.getJSONObject(i);
                    String created_time = order_obj.getString("created_at");
                    // Stored created_at values must use "yyyy/MM/dd HH:mm"; a value that does not
                    // parse throws ParseException and ends the whole scan.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
                    Long time_ms = sdf.parse(created_time).getTime();
                    JSONObject member_info = new JSONObject(PreferenceManager.getMemberInfo(context));
                    if (DateUtils.isToday(time_ms) && order_obj.getString("take_no").equals(ticketInfo.getOrderNo()) &&
                            order_obj.getString("store_no").equals(ticketInfo.getStoreNumber())) {
                        // An order placed under a different uid than the logged-in member only
                        // shows a message; its details are not opened.
                        if (!order_obj.getString("uid").equals(member_info.getString("uid"))) {//與登入帳號非同對象
                            MessageDialog.showMessage(context, "貼心提醒", "您所登入帳號非此訂單下單帳號，無法查看訂單明細，如需查看請登出後，再登入正確下單帳號！");
                        } else {
                            //查詢取單碼狀態
                            if (isInternetAvailable()){
                                getOrderStatus(order_obj);
                            }else{//僅查詢本機訂單資料,若此訂單被取消，則無法查看訂單
                                if(order_obj.getString("status").equals("已取消")){
                                    MessageDialog.showMessage(context, "貼心提醒", "此訂單已取消，無法查看！");
                                }else{
                                    Intent order_info_intent = new Intent(context, OrderInfoActivity.class);
                                    order_info_intent.putExtra("order_info", order_obj.toString());
                                    context.startActivity(order_info_intent);
                                }
                            }
                        }
                        return;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isInternetAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns isAvailable() only when an active network exists and reports connected; a null
        // network or a disconnected one gives false.
        return networkInfo != null && networkInfo.isConnected() ? networkInfo.isAvailable() : false;
    }

    /**
     * Posts one store_no/take_no pair under "querystatus" and handles the reply. The loading
     * dialog is dismissed on both success and failure.
     */
    private void getOrderStatus(final JSONObject obj) {

        final LoadingDialog loadingDialog = new LoadingDialog(context);
        loadingDialog.show();

        JSONObject fetchInfo = new JSONObject();
        JSONArray querystatus = new JSONArray();
        try {
            JSONObject info = new JSONObject();
            info.put("store_no", obj.getString("store_no"));
            info.put("take_no", obj.getString("take_no"));
            querystatus.put(info);
            fetchInfo.put("querystatus", querystatus);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new RestClient(context, API.POST, APICode.GetOrderStatus, API.GetOrderStatus, fetchInfo.toString(), new RestClient.Result() {
            @Override
            public void Success(String data) {
                loadingDialog.dismiss();
                try {
                    JSONObject json_meta = new JSONObject(data);
                    // The code is compared as a string, so a numeric or a text code in the JSON
                    // both match API.HTTP_Status_OK.
                    if (API.HTTP_Status_OK.equals(json_meta.get("code").toString())) {
                        JSONObject result_data = json_meta.getJSONObject("data");
                        String status = result_data.getString("status");
                        if (API.API_Status_SUCCESS.equals(status)) { //訂單查詢成功
                            boolean checkCancel = false;
                            JSONArray result = result_data.getJSONArray("result");
                            for (int i = 0; i < result.length(); i++) {
                                JSONObject order = result.getJSONObject(i);
                                // The order counts as cancelled only when a result entry matches
                                // both store_no and take_no and its order_status is 已取消. No match
                                // counts as not cancelled.
                                if(order.getString("store_no").equals(obj.getString("store_no")) && order.getString("take_no").equals(obj.getString("take_no"))) {
                                    if(order.getString("order_status").equals("已取消")){
                                        checkCancel = true;
                                        break;
                                    }
                                }
                            }
                            if(checkCancel){
                                MessageDialog.showMessage(context, "貼心提醒", "此訂單已取消，無法查看！");
                            }else {
                                // The details screen receives the locally stored order JSON, not
                                // the server's result entry.
                                Intent order_info_intent = new Intent(context, OrderInfoActivity.class);
                                order_info_intent.putExtra("order_info", obj.toString());
                                context.startActivity(order_info_intent);
                            }
                        }
                        else if (API.API_Status_NONLOGIN.equals(status)) { //登入狀態異常
                            CommonDialog commonDialog = new CommonDialog(context,"系統通知", "非登入狀態或已於其他裝置登入");
                            commonDialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Clearing the token and member info logs the user out.
                                    // NEW_TASK with CLEAR_TASK then starts MainActivity as a fresh
                                    // task, dropping the current back stack.
                                    PreferenceManager.setMemberToken(context,"");
                                    PreferenceManager.setMemberInfo(context,"");
                                    Intent main_intent = new Intent(context, MainActivity.class);
                                    main_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    main_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    context.startActivity(main_intent);
                                }
                            });
                            commonDialog.show();
                        } else {
                            MessageDialog.showMessage(context, "系統通知",result_data.getString("message"));
                        }
                    } else {
                        // A non-OK code shows the reply's "error" field; a reply without it throws
                        // JSONException, which is shown by the catch below.
                        MessageDialog.showMessage(context, "系統通知",json_meta.get("error").toString());
                    }

                } catch (JSONException e) {
                    MessageDialog.showMessage(context, "系統通知",e.toString());
                }
            }

            @Override
            public void Fail(String error) {
                loadingDialog.dismiss();
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NetworkDialog.show(context, "連線異常", "您沒有連接網路或網路發生異常，請連上網路後重新再試！");
                    }
                });
            }
        }).execute();
    }
}
