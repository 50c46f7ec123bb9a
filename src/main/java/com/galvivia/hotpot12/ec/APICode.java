/*
 * Six-digit code strings whose names match the endpoint constants in API; the first three digits
 * group related entries, for example 002 for member actions and 003 for queue and ticket actions.
 */
package com.galvivia.hotpot12.ec;

public class APICode {
    public static final String LOG = "000000";
    public static final String CheckVersion = "001001";
    public static final String RegisterPushToken = "001002";
    public static final String GetQueueForAllStore = "003001";
    public static final String GetQueueForOneStore = "003002";
    public static final String GetTicket = "003003";
    public static final String GetTicketStatusByNo = "003004";
    public static final String GetTicketStatusByQRCode = "003005";
    public static final String RegisterMember = "002001";
    public static final String Login = "002002";
    public static final String Logout = "002003";
    public static final String ForgetPassword = "002004";
    public static final String UpdateMemberInfo = "002005";
    public static final String GetVisitorToken = "002006";
    public static final String CheckMemberToken = "002007";
    public static final String GetCoupon = "005001";
    public static final String Order = "004001";
    public static final String DeleteOrder = "004002";
    public static final String GetOrderStatus = "004003";
    public static final String GetActivityAdv = "006001";
    public static final String GetNewItemAdv = "006002";
    public static final String GetStore = "007001";
    public static final String GetProduct = "007002";
}
