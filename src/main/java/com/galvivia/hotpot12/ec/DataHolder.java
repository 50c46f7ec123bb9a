package com.galvivia.hotpot12.ec;

import java.util.List;

/**
 * Process-wide holder for the objects screens hand to each other. Nothing is persisted, and every
 * field stays null until it is set.
 */
public class DataHolder {

    private static final DataHolder instance = new DataHolder();

    private OrderInfo orderInfo;
    private OrderMenu orderMenu;
    private StoreInfo storeInfo;
    private List<StoreInfo> storeInfoList;
    private List<StoreInfo> storeListForDisplay;
    private List<TicketInfo> ticketInfoList;

    public static DataHolder getInstance() {
        return instance;
    }

    public OrderInfo getOrderInfo() {
        return orderInfo;
    }

    public void setOrderInfo(OrderInfo orderInfo) {
        this.orderInfo = orderInfo;
    }

    public OrderMenu getOrderMenu() {
        return orderMenu;
    }

    public void setOrderMenu(OrderMenu orderMenu) {
        this.orderMenu = orderMenu;
    }

    public StoreInfo getStoreInfo() {
        return storeInfo;
    }

    /**
     * Must be set before StoreInfoActivity starts, since its title reads it.
     */
    public void setStoreInfo(StoreInfo storeInfo) {
        this.storeInfo = storeInfo;
    }

    public List<StoreInfo> getStoreInfoList() {
        return storeInfoList;
    }

    public void setStoreInfoList(List<StoreInfo> storeInfoList) {
        this.storeInfoList = storeInfoList;
    }

    /**
     * The stores the ticket screens list, already filtered and sorted by GetTicketActivity.
     */
    public List<StoreInfo> getStoreListForDisplay() {
        return storeListForDisplay;
    }

    public void setStoreListForDisplay(List<StoreInfo> storeListForDisplay) {
        this.storeListForDisplay = storeListForDisplay;
    }

    public void setTicketInfoList(List<TicketInfo> ticketInfoList) {
        this.ticketInfoList = ticketInfoList;
    }
}
