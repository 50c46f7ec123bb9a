/*
 * Static constants for the REST service: status strings compared against response fields, and full
 * endpoint addresses under one common base.
 */
package com.galvivia.hotpot12.ec;

public class API {
    /**
     * The status values are strings, so they must be compared with equals against the response
     * text.
     */
    public static final String HTTP_Status_OK = "200";
    public static final String API_Status_SUCCESS = "1000";
    public static final String API_Status_NONLOGIN = "1001";
    public static final String GET = "GET";
    public static final String POST = "POST";
    /**
     * Base prefix only; relative picture paths from the server are appended to it.
     */
    public static final String picUrl = "https://api.hotpot-app.example/12hotpot-api/";
    public static final String LOG = "https://api.hotpot-app.example/12hotpot-api/api/ShowMeTheLog";
    /**
     * Addresses ending in "=" need the value appended, and those ending in "?" need a whole query
     * string; the others are used as they stand.
     */
    public static final String CheckVersion = "https://api.hotpot-app.example/12hotpot-api/api/Version?app_version=";
    public static final String RegisterPushToken = "https://api.hotpot-app.example/12hotpot-api/api/RegPushToken";
    public static final String GetQueueForAllStore = "https://api.hotpot-app.example/12hotpot-api/api/Channel?store_no=";
    /**
     * The caller builds the key=value pairs after the "?" and joins them with "&".
     */
    public static final String GetQueueForOneStore = "https://api.hotpot-app.example/12hotpot-api/api/SingleChannel?";
    public static final String GetTicket = "https://api.hotpot-app.example/12hotpot-api/api/Ticking";
    public static final String GetTicketStatusByNo = "https://api.hotpot-app.example/12hotpot-api/api/QueryNoByTicket?";
    public static final String GetTicketStatusByQRCode = "https://api.hotpot-app.example/12hotpot-api/api/queryNo?";
    public static final String RegisterMember = "https://api.hotpot-app.example/12hotpot-api/api/RegUser";
    public static final String Login = "https://api.hotpot-app.example/12hotpot-api/api/Login";
    public static final String Logout = "https://api.hotpot-app.example/12hotpot-api/api/Logout";
    public static final String ForgetPassword = "https://api.hotpot-app.example/12hotpot-api/api/Forget";
    public static final String GetVisitorToken = "https://api.hotpot-app.example/12hotpot-api/api/GetVisitor";
    public static final String CheckMemberToken = "https://api.hotpot-app.example/12hotpot-api/api/CheckToken";
    public static final String UpdateMemberInfo = "https://api.hotpot-app.example/12hotpot-api/api/UpdateUser";
    public static final String GetCoupon = "https://api.hotpot-app.example/12hotpot-api/api/Coupon";
    public static final String Order = "https://api.hotpot-app.example/12hotpot-api/api/AppMenuOrder";
    public static final String GetOrderStatus = "https://api.hotpot-app.example/12hotpot-api/api/queryOrderStatus";
    public static final String DeleteOrder = "https://api.hotpot-app.example/12hotpot-api/api/deleteOrder?";
    public static final String GetActivityAdv = "https://api.hotpot-app.example/12hotpot-api/api/Activity";
    public static final String GetNewItemAdv = "https://api.hotpot-app.example/12hotpot-api/api/New";
    public static final String GetStore = "https://api.hotpot-app.example/12hotpot-api/api/GetStore";
    public static final String GetProduct = "https://api.hotpot-app.example/12hotpot-api/api/GetProduct";
}
