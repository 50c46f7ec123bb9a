/*
 * Global feature switches and order limits read as static fields; they are not final, so code can
 * change them at runtime.
 */
package com.galvivia.hotpot12.ec;

public class AppConfig {
    public static boolean HideTicketQrCode = true;
    public static boolean TakeOutEnable = false;
    public static boolean HideSideDishButtonWhenNotUsed = true;
    /**
     * MAX_ORDER_ITEM_MSG states the limit of 6 in its text, so both must change together.
     */
    public static int MAX_ORDER_ITEM = 6;
    public static String MAX_ORDER_ITEM_MSG = "每一個品項最多只能點6份喔";
    public static boolean HideStayInTypeInOrderMenu = true;
    public static boolean TicketAdapterExEnable = true;
    public static boolean GotoOrderInTicketList = false;
    public static boolean HideOrderButtonInOrderList = true;
}
