/*
 * Fills a list of queue tickets with one row per ticket, showing store, creation time, party size,
 * channel name and ticket number, with the status icon and number colour chosen by ticket status.
 * Each row's order button opens an existing pre-order, is hidden, or starts a dine-in pre-order.
 * Every one of these paths goes through the login screen first when the stored member token is
 * empty. Opening an existing order runs checkOrderStatus, which finds today's matching order in
 * the locally stored order list. Online, it then asks the server through getOrderStatus whether
 * that order was cancelled; offline, it relies on the stored status.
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
import android.widget.Button;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows are recycled through a ViewHolder kept in each view's tag, so anything a row sets must be
 * set again on every call or a recycled row shows the previous ticket's data.
 */
public class TicketAdapter extends BaseAdapter {
    private LayoutInflater myInflater;
    /**
     * Holds the caller's list itself, not a copy; count, items and rows are read from it on every
     * call.
     */
    private List<TicketInfo> TicketInfoList;
    /**
     * Used for inflating, preferences, dialogs, connectivity and starting activities;
     * getOrderStatus's failure callback casts it to Activity.
     */
    Context context;

    public TicketAdapter(final Context context, List<TicketInfo> ticketInfoList) {
        myInflater = LayoutInflater.from(context);
        TicketInfoList = ticketInfoList;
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
        // indexOf compares with equals, so this equals position unless an earlier element equals
        // this one, in which case that earlier index is returned.
        return TicketInfoList.indexOf(getItem(position));
    }


    @Override
    public View getView(int position, View view, ViewGroup parent) {

        final ViewHolder holder;
        // Only a freshly inflated view looks up its children; a recycled view reuses the holder
        // saved as its tag.
        if (view == null) {
            view = myInflater.inflate(R.layout.ticket_listview_item, parent, false);

            holder = new ViewHolder();
            holder.storeName = (TextView) view.findViewById(R.id.text_store_name);
            holder.datetime = (TextView) view.findViewById(R.id.text_date_time);
            holder.numberOfPeople = (TextView) view.findViewById(R.id.text_number_of_people_value);
            holder.hotpot_type = (TextView )view.findViewById(R.id.text_hotpot_type_value);
            holder.ticket_status = (TextView) view.findViewById(R.id.text_ticket_status);
            holder.ticket_value = (TextView) view.findViewById(R.id.text_ticket_status_value);
            holder.order = (Button) view.findViewById(R.id.btn_order);

            view.setTag(holder);
        }
        else {
            holder = (ViewHolder)view.getTag();
        }

        final TicketInfo ticketInfo = TicketInfoList.get(position);
        // Parses create times written as date, a literal T, then time with seconds, and re-emits
        // them with slashes and hours:minutes only, dropping the seconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        SimpleDateFormat output = new SimpleDateFormat("yyyy/MM/dd HH:mm",Locale.getDefault());

        holder.storeName.setText(ticketInfo.getStoreName());
        try {
            holder.datetime.setText(output.format(sdf.parse(ticketInfo.getCreateTime())));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Adult count, then child count, each followed by a fixed label character; 2 adults and 1
        // child gives "2大1小".
        holder.numberOfPeople.setText(ticketInfo.getAdultNumber() + "大" + ticketInfo.getChildNumber() + "小");
        holder.hotpot_type.setText(ticketInfo.getChannelName());
        holder.ticket_value.setText(ticketInfo.getTicketNumber());

        // Only the four known statuses restyle the row; any other value keeps the icon and colour
        // this view had before. NONE and AVAILABLE share the same green text.
        switch (ticketInfo.getStatus()) {
            case TicketInfo.STATUS_NONE:
                holder.ticket_status.setBackgroundResource(R.drawable.icon_no_signal);
                holder.ticket_value.setTextColor(Color.rgb(99,148,50));
                break;
            case TicketInfo.STATUS_INVALID:
                holder.ticket_status.setBackgroundResource(R.drawable.icon_status_fail);
                holder.ticket_value.setTextColor(Color.rgb(209,209,209));
                break;
            case TicketInfo.STATUS_AVAILABLE:
                holder.ticket_status.setBackgroundResource(R.drawable.icon_status_valid);
                holder.ticket_value.setTextColor(Color.rgb(99,148,50));
                break;
            case TicketInfo.STATUS_PASSED:
                holder.ticket_status.setBackgroundResource(R.drawable.icon_status_expired);
                holder.ticket_value.setTextColor(Color.rgb(213,84,99));
                break;
            default:
                break;
        }

        // A non-empty order number means the ticket already has a pre-order, and this branch is
        // checked before status, so even an invalid ticket with an order shows the button.
        if(!ticketInfo.getOrderNo().equals("")){
            holder.order.setVisibility(View.VISIBLE);
            holder.order.setText("已點餐");
            holder.order.setClickable(false);
            holder.order.setBackgroundColor(Color.rgb(213,84,95));
            holder.order.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // An empty member token means not logged in; the login screen gets a next-view
                    // marker plus the store number and the order number (as take_no) so it can
                    // continue to this order.
                    if (PreferenceManager.getMemberToken(context).equals("")) {
                        Intent intent = new Intent(context, LoginActivity.class);
                        intent.putExtra("NextView", "OrderInfo");
                        intent.putExtra("store_no", ticketInfo.getStoreNumber());
                        intent.putExtra("take_no", String.valueOf(ticketInfo.getOrderNo()));

                        context.startActivity(intent);
                    } else {
                        checkOrderStatus(ticketInfo);
                    }
                }
            });
        }else if(ticketInfo.getStatus() == TicketInfo.STATUS_INVALID || ticketInfo.getStatus() == TicketInfo.STATUS_NONE){
            holder.order.setVisibility(View.GONE);
        } else {
            holder.order.setVisibility(View.VISIBLE);
            holder.order.setText("內用預點");
            holder.order.setClickable(true);
            holder.order.setBackgroundColor(Color.rgb(142,195,31));
            holder.order.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent;
                    // Both targets receive the same ticket extras below, all converted with
                    // String.valueOf; only the activity and the NextView or type extra differ.
                    if (PreferenceManager.getMemberToken(context).equals("")) {
                        intent = new Intent(context, LoginActivity.class);
                        intent.putExtra("NextView", "Order_dinein");
                    } else {
                        intent = new Intent(context, OrderMenuActivity.class);
                        intent.putExtra("type", OrderInfo.ORDER_TYPE_DINEIN);
                    }
                    intent.putExtra("storeno", String.valueOf(ticketInfo.getStoreNumber()));
                    intent.putExtra("channelno", String.valueOf(ticketInfo.getChannelNumber()));
                    intent.putExtra("childcount", String.valueOf(ticketInfo.getChildNumber()));
                    intent.putExtra("adultcount", String.valueOf(ticketInfo.getAdultNumber()));
                    intent.putExtra("ticket_no", String.valueOf(ticketInfo.getTicketNumber()));
                    intent.putExtra("ticket_code", String.valueOf(ticketInfo.getTicketCode()));

                    context.startActivity(intent);
                }
            });
        }

        return view;
    }

    private class ViewHolder {
        TextView storeName;
        TextView datetime;
        TextView numberOfPeople;
        TextView hotpot_type;
        TextView ticket_status;
        TextView ticket_value;
        Button order;
    }

    // Finds today's stored order matching this ticket and shows its details for the logged-in member.
    private void checkOrderStatus(final TicketInfo ticketInfo) {
        try {
            // The stored list is an empty string when there are no orders, and then nothing is
            // shown.
            if (!PreferenceManager.getOrderList(context).equals("")) {
                JSONArray array = new JSONArray(PreferenceManager.getOrderList(context));

                for (int i = 0; i < array.length(); i++) {
                    JSONObject orderInfo = array.getJSONObject(i);
                    String date = orderInfo.getString("created_at");
                    SimpleDateFormat output = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
                    // Member info is parsed inside the loop, so missing or malformed member info
                    // throws and ends the search.
                    JSONObject member_info = new JSONObject(PreferenceManager.getMemberInfo(context));

                    // created_at is read with the same slash pattern getView outputs; only orders
                    // created today on the device clock are considered.
                    if (DateUtils.isToday(output.parse(date).getTime())) {
                        if (orderInfo.getString("take_no").equals(ticketInfo.getOrderNo()) && orderInfo.getString("store_no").equals(ticketInfo.getStoreNumber())) {
                            if (orderInfo.getString("uid").equals(member_info.getString("uid"))) {
                                // Online, the server decides whether the order is cancelled;
                                // offline, the cached status field decides.
                                if (isInternetAvailable()) {
                                    getOrderStatus(orderInfo);
                                } else {
                                    if (orderInfo.getString("status").equals("已取消")) {
                                        MessageDialog.showMessage(context, "貼心提醒", "此訂單已取消，無法查看！");
                                    } else {
                                        Intent intent = new Intent(context, OrderInfoActivity.class);
                                        intent.putExtra("order_info", orderInfo.toString());

                                        context.startActivity(intent);
                                    }
                                }
                            } else {
                                MessageDialog.showMessage(context, "貼心提醒", "您所登入帳號非此訂單下單帳號，無法查看訂單明細，如需查看請登出後，再登入正確下單帳號！");
                            }

                            // Stops at the first order matching store and take number; if none
                            // matches, nothing happens.
                            break;
                        }
                    }
                }
            }
        } catch (JSONException | ParseException e) {
            // A JSON or date-parse error on any element ends the whole search silently, so one
            // malformed entry before the match keeps the order from opening.
            e.printStackTrace();
        }
    }

    /**
     * True only when an active network exists and reports both connected and available; no active
     * network gives false.
     */
    private boolean isInternetAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = manager.getActiveNetworkInfo();
        if ((info != null) && info.isConnected())
            return info.isAvailable();
        else
            return false;
    }

    private void getOrderStatus(final JSONObject order_info) {
        // Shown before the request and dismissed in both Success and Fail.
        final LoadingDialog loadingDialog = new LoadingDialog(context);
        loadingDialog.show();

        // Body is {"querystatus":[{"store_no":…,"take_no":…}]} with a single entry. If reading a
        // field fails, the request is still sent with whatever was built.
        JSONObject postData = new JSONObject();
        JSONArray postAry = new JSONArray();

        try {
            JSONObject orders = new JSONObject();

            orders.put("store_no", order_info.getString("store_no"));
            orders.put("take_no", order_info.getString("take_no"));

            postAry.put(orders);

            postData.put("querystatus", postAry);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RestClient query = new RestClient(context, API.POST, APICode.GetOrderStatus, API.GetOrderStatus, postData.toString(), new RestClient.Result() {
            @Override
            public void Success(String data) {
                loadingDialog.dismiss();

                try {
                    JSONObject json = new JSONObject(data);

                    // Two checks: the top-level code must equal HTTP_Status_OK, then data.status
                    // picks success, not logged in, or an error shown from data.message.
                    String code = json.get("code").toString();
                    if (API.HTTP_Status_OK.equals(code)) {
                        JSONObject result_data = json.getJSONObject("data");
                        String status = result_data.getString("status");
                        if (API.API_Status_SUCCESS.equals(status)) {
                            boolean isCancel = false;
                            JSONArray result = result_data.getJSONArray("result");
                            // The order counts as cancelled only if an entry matches both store
                            // and take numbers and its order_status equals the cancelled text.
                            // Otherwise, including when no entry matches, the locally stored
                            // order_info, not the server's copy, is opened.
                            for (int i = 0; i < result.length(); i++) {
                                JSONObject jsonObject = result.getJSONObject(i);
                                if (jsonObject.getString("store_no").equals(order_info.getString("store_no"))) {
                                    if (jsonObject.getString("take_no").equals(order_info.getString("take_no"))) {
                                        if (jsonObject.getString("order_status").equals("已取消")) {
                                            isCancel = true;
                                            break;
                                        }
                                    }
                                }
                            }

                            if (isCancel) {
                                MessageDialog.showMessage(context, "貼心提醒", "此訂單已取消，無法查看！");
                            } else {
                                Intent intent = new Intent(context, OrderInfoActivity.class);
                                intent.putExtra("order_info", order_info.toString());
                                context.startActivity(intent);
                            }
                        } else if (API.API_Status_NONLOGIN.equals(status)) {
                            final CommonDialog dialog = new CommonDialog(context, "系統通知", "非登入狀態或已於其他裝置登入");
                            dialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Clearing token and member info logs the user out locally.
                                    // NEW_TASK together with CLEAR_TASK drops the back stack so
                                    // Back cannot return to this list.
                                    PreferenceManager.setMemberToken(context, "");
                                    PreferenceManager.setMemberInfo(context, "");

                                    Intent intent = new Intent(context, MainActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                    context.startActivity(intent);
                                }
                            });
                            dialog.show();
                        } else
                            MessageDialog.showMessage(context, "系統通知", result_data.getString("message"));
                    } else {
                        MessageDialog.showMessage(context, "系統通知", json.get("error").toString());
                    }
                } catch (JSONException e) {
                    // A malformed response is reported to the user as the exception's text.
                    MessageDialog.showMessage(context, "系統通知", e.toString());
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
        });
        // Sends the request; the outcome arrives only through the Success or Fail callbacks above.
        query.execute();
    }
}
