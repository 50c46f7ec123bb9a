/*
 * Wraps one private SharedPreferences file in typed static getters and setters, one key per value.
 * Each call looks the file up again from the given Context, and each write goes through apply.
 * Stores, tickets and orders are kept as strings that the callers serialise and parse. getDeviceID
 * and getNotifyID read and write in the same call, creating or advancing their stored value.
 */
package com.galvivia.hotpot12.ec;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Static access to the values kept across launches, all in one SharedPreferences file. String
 * getters return "" when the value was never set.
 */
public class PreferenceManager {

    /**
     * If this file name or any key below changes, values saved under the old name read back as
     * unset.
     */
    private static final String PREF_NAME = "hotpot12_pref";

    private static final String KEY_VISITOR_TOKEN = "visitor_token";
    private static final String KEY_MEMBER_TOKEN = "member_token";
    private static final String KEY_MEMBER_INFO = "member_info";
    private static final String KEY_IS_FIRST_EXECUTE = "is_first_execute";
    private static final String KEY_PUSH_TOKEN = "push_token";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_NOTIFY_ID = "notify_id";
    private static final String KEY_STORE_LIST = "store_list";
    private static final String KEY_TICKET_LIST = "ticket_list";
    private static final String KEY_ORDER_LIST = "order_list";
    private static final String KEY_ORDER_INFO_LIST = "order_info_list";

    private static SharedPreferences getPreferences(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private static String getString(Context context, String key) {
        // A missing key yields "", so callers cannot tell an unset value from one stored as "".
        return getPreferences(context).getString(key, "");
    }

    private static void setString(Context context, String key, String value) {
        // apply updates the in-memory copy at once and writes to disk in the background, so a read
        // right after it already sees the new value.
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static String getVisitorToken(Context context) {
        return getString(context, KEY_VISITOR_TOKEN);
    }

    public static void setVisitorToken(Context context, String token) {
        setString(context, KEY_VISITOR_TOKEN, token);
    }

    /**
     * "" means no member is logged in.
     */
    public static String getMemberToken(Context context) {
        return getString(context, KEY_MEMBER_TOKEN);
    }

    public static void setMemberToken(Context context, String token) {
        setString(context, KEY_MEMBER_TOKEN, token);
    }

    public static String getMemberInfo(Context context) {
        return getString(context, KEY_MEMBER_INFO);
    }

    public static void setMemberInfo(Context context, String memberInfo) {
        setString(context, KEY_MEMBER_INFO, memberInfo);
    }

    public static boolean getIsFirstExecute(Context context) {
        // The default is true, so a fresh install reports a first launch until false is written.
        return getPreferences(context).getBoolean(KEY_IS_FIRST_EXECUTE, true);
    }

    public static void setIsFirstExecute(Context context, boolean isFirstExecute) {
        getPreferences(context).edit().putBoolean(KEY_IS_FIRST_EXECUTE, isFirstExecute).apply();
    }

    public static String getPushToken(Context context) {
        return getString(context, KEY_PUSH_TOKEN);
    }

    public static void setPushToken(Context context, String token) {
        setString(context, KEY_PUSH_TOKEN, token);
    }

    /**
     * A random UUID made on the first call and kept, so later calls return the same id.
     */
    public static String getDeviceID(Context context) {
        String deviceID = getString(context, KEY_DEVICE_ID);
        // A stored empty string counts as missing too, so a new id is made and saved in its place.
        if (deviceID.equals("")) {
            deviceID = UUID.randomUUID().toString();
            setString(context, KEY_DEVICE_ID, deviceID);
        }
        return deviceID;
    }

    /**
     * Returns the stored counter and counts it up, so each notification gets its own id.
     */
    public static int getNotifyID(Context context) {
        SharedPreferences preferences = getPreferences(context);
        // The counter starts at 0. The first call returns 0 and stores 1, and the next returns 1
        // and stores 2. Past Integer.MAX_VALUE the stored value wraps to Integer.MIN_VALUE.
        int notifyID = preferences.getInt(KEY_NOTIFY_ID, 0);
        preferences.edit().putInt(KEY_NOTIFY_ID, notifyID + 1).apply();
        return notifyID;
    }

    public static String getStoreList(Context context) {
        return getString(context, KEY_STORE_LIST);
    }

    public static void setStoreList(Context context, String storeList) {
        setString(context, KEY_STORE_LIST, storeList);
    }

    public static String getTicketList(Context context) {
        return getString(context, KEY_TICKET_LIST);
    }

    public static void setTicketList(Context context, String ticketList) {
        setString(context, KEY_TICKET_LIST, ticketList);
    }

    public static String getOrderList(Context context) {
        return getString(context, KEY_ORDER_LIST);
    }

    public static void setOrderList(Context context, String orderList) {
        setString(context, KEY_ORDER_LIST, orderList);
    }

    /**
     * Gson JSON of the saved OrderInfo objects, not the receipt list kept under OrderList.
     */
    public static String getOrderInfoList(Context context) {
        return getString(context, KEY_ORDER_INFO_LIST);
    }

    public static void setOrderInfoList(Context context, String orderInfoList) {
        setString(context, KEY_ORDER_INFO_LIST, orderInfoList);
    }
}
