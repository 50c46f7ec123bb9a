/*
 * Holds one queue ticket as plain fields with getters and setters. TicketAdapterEx reads it to
 * fill a list row and to pass ticket data on to ordering. It is Serializable, so it can be put
 * into an Intent extra or a Bundle.
 */
package com.galvivia.hotpot12.ec;

import java.io.Serializable;

public class TicketInfo implements Serializable {

    /**
     * Status values read by TicketAdapterEx: -1 marks a ticket whose state is not known yet, which
     * the adapter shows as no signal.
     */
    public static final int STATUS_NONE = -1; //無訊號
    public static final int STATUS_INVALID = 0; //無效
    public static final int STATUS_AVAILABLE = 1; //有效
    public static final int STATUS_PASSED = 2; //已過期
    public static final int CHANNEL_PERSONAL = 1;
    public static final int CHANNEL_BIG = 2;

    private String CreateTime;
    private String StoreNumber;
    private String StoreName;
    private String TicketNumber;
    private String TicketCode;
    private String ChannelName;
    private int ChannelNumber;
    private int AdultNumber;
    private int ChildNumber;
    private int Status;
    /**
     * An empty string means no order has been placed for this ticket. TicketAdapterEx calls equals
     * on it, so it must not be null.
     */
    private String OrderNo;

    /**
     * New tickets start at STATUS_NONE. The channel number, adult and child counts start at 0 and
     * ChannelName is null until their setters are called.
     */
    public TicketInfo(String createTime, String storeNumber, String storeName,
                      String ticketNumber, String ticketCode,String orderNo) {
        this.CreateTime = createTime;
        this.StoreNumber = storeNumber;
        this.StoreName = storeName;
        this.TicketNumber = ticketNumber;
        this.TicketCode = ticketCode;
        this.OrderNo = orderNo;
        this.Status = STATUS_NONE;
    }


    public String getCreateTime() {
        return CreateTime;
    }

    public void setCreateTime(String createTime) {
        CreateTime = createTime;
    }

    public String getStoreNumber() {
        return StoreNumber;
    }

    public void setStoreNumber(String storeNumber) {
        StoreNumber = storeNumber;
    }

    public String getStoreName() {
        return StoreName;
    }

    public void setStoreName(String storeName) {
        StoreName = storeName;
    }

    public String getTicketNumber() {
        return TicketNumber;
    }

    public void setTicketNumber(String ticketNumber) {
        TicketNumber = ticketNumber;
    }

    public String getTicketCode() {
        return TicketCode;
    }

    public void setTicketCode(String ticketCode) {
        TicketCode = ticketCode;
    }

    public int getAdultNumber() {
        return AdultNumber;
    }

    public void setAdultNumber(int adultNumber) {
        AdultNumber = adultNumber;
    }

    public int getChildNumber() {
        return ChildNumber;
    }

    public void setChildNumber(int childNumber) {
        ChildNumber = childNumber;
    }

    public int getChannelNumber() {
        return ChannelNumber;
    }

    public void setChannelNumber(int channelNumber) {
        ChannelNumber = channelNumber;
    }

    public String getChannelName() {
        return ChannelName;
    }

    public void setChannelName(String channelName) {
        ChannelName = channelName;
    }

    public int getStatus() {
        return Status;
    }

    public void setStatus(int status) {
        Status = status;
    }

    public String getOrderNo() {
        return OrderNo;
    }

    public void setOrderNo(String orderNo) {
        OrderNo = orderNo;
    }
}
