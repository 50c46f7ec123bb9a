/*
 * Holds the state of one order as it is built up across screens: store, order type, party size,
 * combo choices, à la carte and drink quantities, discounts, coupons and ticket and pickup
 * details. Quantity maps are keyed by item id. Most add methods replace the stored amount rather
 * than add to it, and remove the key when the amount is 0; ComboDetail.addStock and subtractStock
 * count up and down by one instead. addAlacarteOrder splits ids into drinks or other items using
 * the drinkList given at construction, and getAlacartePrice prices both maps against the à la
 * carte menu held in DataHolder. getMaxMainCourseCount gives the number of main courses, and so
 * drinks, an order needs by its type.
 */
package com.galvivia.hotpot12.ec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderInfo {

    /**
     * A plain value holder for one coupon applied to the order, stored in useCouponList by the
     * caller's key.
     */
    public static class UseCoupon{
        private String ID;
        private String Name;
        private String DcmNo;
        private String ProjectCode;
        private String ProductNo;
        private double Price;

        public UseCoupon(String ID, String Name, String DcmNo, String ProjectCode, String ProductNo, double Price){
            this.ID=ID;
            this.Name=Name;
            this.DcmNo=DcmNo;
            this.ProjectCode=ProjectCode;
            this.ProductNo=ProductNo;
            this.Price=Price;
        }

        public String getID() {
            return ID;
        }

        public void setID(String ID) {
            this.ID = ID;
        }

        public String getName() {
            return Name;
        }

        public void setName(String name) {
            Name = name;
        }

        public String getDcmNo() {
            return DcmNo;
        }

        public void setDcmNo(String dcmNo) {
            DcmNo = dcmNo;
        }

        public String getProjectCode() {
            return ProjectCode;
        }

        public void setProjectCode(String projectCode) {
            ProjectCode = projectCode;
        }

        public String getProductNo() {
            return ProductNo;
        }

        public void setProductNo(String productNo) {
            ProductNo = productNo;
        }

        public double getPrice() {
            return Price;
        }

        public void setPrice(double price) {
            Price = price;
        }
    }

    /**
     * Holds the combo part of an order as per-item quantities. Main courses are grouped under a
     * parent id, and addlStockList entries keyed by a parent id are dropped when that group
     * empties.
     */
    public static class ComboDetail {
        Map<String, Integer> stockList;
        Map<String, Map<String, Integer>> mainCourseList;
        Map<String, Integer> sideDishList;
        Map<String, Integer> drinkList;
        Map<String, Integer> addlStockList;
        public ComboDetail() {
            stockList = new HashMap<String, Integer>();
            mainCourseList = new HashMap<String, Map<String, Integer>>();
            sideDishList = new HashMap<String, Integer>();
            drinkList = new HashMap<String, Integer>();
            addlStockList = new HashMap<String, Integer>();
        }

        public Map<String, Integer> getStockList() {
            return stockList;
        }

        /**
         * Each call adds one to the id's count, starting it at 1 when the id is absent.
         */
        public void addStock(String id) {
            if (stockList.get(id)==null)
                stockList.put(id, 1);
            else
                stockList.put(id, stockList.get(id)+1);
        }

        /**
         * The id must already be present: a missing id makes the unboxing of null throw a
         * NullPointerException. A count of 2 becomes 1, and a count of 1 removes the id.
         */
        public void subtractStock(String id) {
            int amount = stockList.get(id) - 1;
            if (amount == 0)
                stockList.remove(id);
            else
                stockList.put(id, amount);
        }

        public Map<String, Map<String, Integer>> getMainCourseList() {
            return mainCourseList;
        }

        /**
         * Stores the given amount for id under parentid. When parentid has no map yet, the group
         * is created with that amount even if it is 0. Otherwise an amount of 0 removes id, and
         * emptying the group removes both the group and the addlStockList entry under the same
         * parentid.
         */
        public void addMainCourse(String parentid, String id, int amount) {
            Map<String, Integer> course = mainCourseList.get(parentid);
            if (course == null) {
                course = new HashMap();
                course.put(id, amount);
                mainCourseList.put(parentid, course);
            }
            else if (amount==0) {
                course.remove(id);
                if (course.size() == 0) {
                    mainCourseList.remove(parentid);
                    addlStockList.remove(parentid);
                }
            }
            else {
                course.put(id, amount);
            }
        }

        /**
         * Adds every inner amount across all groups, so {P1:{a:2, b:1}, P2:{c:3}} gives 6. It is 0
         * when no main course is chosen.
         */
        public int getMainCourseCount() {
            int count=0;
            for (String key:mainCourseList.keySet()){
                Map<String, Integer> course=mainCourseList.get(key);
                for (String key1:course.keySet()){
                    count=count+course.get(key1);
                }
            }
            return count;
        }

        public Map<String, Integer> getSideDishList() {
            return sideDishList;
        }

        public void addSideDish(String id, int amount) {
            if (amount == 0)
                sideDishList.remove(id);
            else
                sideDishList.put(id, amount);
        }

        /**
         * Totals side dish quantities the same way, 0 when the map is empty.
         */
        public int getSideDishCount() {
            int count=0;
            for (String key:sideDishList.keySet()){
                count=count+sideDishList.get(key);
            }
            return count;
        }

        public Map<String, Integer> getDrinkList() {
            return drinkList;
        }

        /**
         * Drink amounts summed from this map are what the drink screen compares with the required
         * main course count.
         */
        public void addDrink(String id, int amount) {
            if (amount == 0)
                drinkList.remove(id);
            else
                drinkList.put(id, amount);
        }

        public Map<String, Integer> getAddlStockList() {
            return addlStockList;
        }

        public void addAddlStock(String id, int amount) {
            if (amount == 0)
                addlStockList.remove(id);
            else
                addlStockList.put(id, amount);
        }
    }

    /**
     * An inner non-static class, so each OrderItem has to be created through an existing OrderInfo
     * instance.
     */
    public class OrderItem {
        private String Name;
        private int Count;
        private double Price;

        public OrderItem(String Name, int Count, double Price) {
            this.Name=Name;
            this.Count=Count;
            this.Price=Price;
        }

        public String getName() {
            return Name;
        }

        public void setName(String name) {
            Name = name;
        }

        public int getCount() {
            return Count;
        }

        public void setCount(int count) {
            Count = count;
        }

        public double getPrice() {
            return Price;
        }

        public void setPrice(double price) {
            Price = price;
        }
    }

    public static final String ORDER_TYPE_TOGO = "togo";
    public static final String ORDER_TYPE_DINEIN = "dinein";
    public static final String MENU_TYPE_COMBO = "Combo";
    public static final String MENU_TYPE_ALACARTE = "Alacart";
    public static final String MENU_TYPE_DRINKS = "飲品";
    public static final String COMBO_TYPE_STOCK = "湯鍋";
    public static final String COMBO_TYPE_MAIN_COURSE = "主餐";
    public static final String COMBO_TYPE_SIDE_DISH = "副食";
    public static final String CHANNEL_NAME_SINGLE = "個人鍋";
    public static final String CHANNEL_NAME_BIG = "一大鍋";

    /**
     * getMaxMainCourseCount returns this for every order type other than dine-in.
     */
    public static final int MAX_TOGO_MAIN_COURSE_COUNT = 6;

    private int addStockCount;

    private String StoreNo; // Store No
    private String StoreName; // Store name
    private String StoreAddress; // Store address
    private String StoreTelephone; // Store phone number

    private String Type; // Order type

    private String ChannelName; // Channel name
    private int AdultCount;
    private int ChildCount;


    private ComboDetail comboOrderDetail;
    private Map<String, Integer> alacarteOrderList;
    private Map<String, Integer> drinkOrderList;
    private Map<String, Integer> alacarteStockOrderList;
    private Map<String, Integer> discountOrderList;

    /**
     * isDrink searches this list, so it decides whether addAlacarteOrder files an id as a drink.
     */
    private List<String> drinkList; // List of id of options in drink category
    private List<String> sideDishList;
    /**
     * Per-id maps read and written by getStockMainCourseList and setStockMainCourseList.
     */
    private Map<String, Map<String, Integer>> stockCountList;
    private Map<String, Map<String, Integer>> alacarteCountList;

    private Map<String, UseCoupon> useCouponList;

    private String TicketNo; //Ticket number
    private String TicketCode; //Ticket code
    private double TotalPrice; // Total price of order

    private String TakeNo; //take number
    private String TakeTime; //take time

    private String created_at;

    /**
     * Every collection starts empty here and TakeNo and TakeTime start as empty strings. Type
     * stays null until setType is called, and getMaxMainCourseCount throws on a null Type.
     */
    public OrderInfo() {
        comboOrderDetail = new ComboDetail();
        alacarteOrderList = new HashMap<String, Integer>();
        drinkOrderList = new HashMap<String, Integer>();
        alacarteStockOrderList = new HashMap<String, Integer>();

        stockCountList = new HashMap<String, Map<String, Integer>>();
        alacarteCountList = new HashMap<String, Map<String, Integer>>();
        discountOrderList = new HashMap<String, Integer>();
        drinkList = new ArrayList<String>();
        sideDishList = new ArrayList<String>();
        useCouponList = new HashMap<String, UseCoupon>();

        TakeNo = "";
        TakeTime = "";
    }

    /**
     * The two lists and the two count maps are stored as the caller's own objects, so later
     * changes on either side show in both. useCouponList is not created here, so getUseCouponList
     * returns null until setUseCouponList is called.
     */
    public OrderInfo(String StoreNo, String StoreName, String StoreAddress, String StoreTelephone,
                     String Type, String ChannelName, int AdultCount, int ChildCount,
                     List<String> drinkList, List<String> sideDishList,
                     Map<String, Map<String, Integer>> stockCountList, Map<String, Map<String, Integer>> alacarteCountList) {
        this.StoreNo=StoreNo;
        this.StoreName=StoreName;
        this.StoreAddress=StoreAddress;
        this.StoreTelephone=StoreTelephone;

        this.Type=Type;
        this.ChannelName=ChannelName;
        this.AdultCount=AdultCount;
        this.ChildCount=ChildCount;

        comboOrderDetail = new ComboDetail();
        this.drinkList = drinkList;
        this.sideDishList=sideDishList;

        alacarteOrderList = new HashMap<String, Integer>();
        alacarteStockOrderList = new HashMap<String, Integer>();
        drinkOrderList = new HashMap<String, Integer>();
        discountOrderList = new HashMap<String, Integer>();

        this.stockCountList = stockCountList;
        this.alacarteCountList = alacarteCountList;

        TakeNo = "";
        TakeTime = "";
    }

    public String getStoreNo() {
        return StoreNo;
    }

    public void setStoreNo(String storeNo) {
        StoreNo = storeNo;
    }

    public String getStoreName() {
        return StoreName;
    }

    public void setStoreName(String storeName) {
        StoreName = storeName;
    }

    public String getStoreAddress() {
        return StoreAddress;
    }

    public void setStoreAddress(String storeAddress) {
        StoreAddress = storeAddress;
    }

    public String getStoreTelephone() {
        return StoreTelephone;
    }

    public void setStoreTelephone(String storeTelephone) {
        StoreTelephone = storeTelephone;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

    public String getChannelName() {
        return ChannelName;
    }

    public void setChannelName(String channelName) {
        ChannelName = channelName;
    }

    public int getAdultCount() {
        return AdultCount;
    }

    public void setAdultCount(int adultCount) {
        AdultCount = adultCount;
    }

    public int getChildCount() {
        return ChildCount;
    }

    public void setChildCount(int childCount) {
        ChildCount = childCount;
    }

    public String getTicketNo() {
        return TicketNo;
    }

    public void setTicketNo(String ticketNo) {
        TicketNo = ticketNo;
    }

    public String getTicketCode() {
        return TicketCode;
    }

    public void setTicketCode(String ticketCode) {
        TicketCode = ticketCode;
    }

    public double getTotalPrice() {
        return TotalPrice;
    }

    public void setTotalPrice(double totalPrice) {
        TotalPrice = totalPrice;
    }

    public int getAddStockCount() {
        return addStockCount;
    }

    public void setAddStockCount(int addStockCount) {
        this.addStockCount = addStockCount;
    }

    public String getTakeNo() {
        return TakeNo;
    }

    public void setTakeNo(String takeNo) {
        TakeNo = takeNo;
    }

    public String getTakeTime() {
        return TakeTime;
    }

    public void setTakeTime(String takeTime) {
        TakeTime = takeTime;
    }

    public String getCreatedAt() {
        return created_at;
    }

    public void setCreatedAt(String created_at) {
        this.created_at = created_at;
    }

    public ComboDetail getComboOrderDetail() {
        return comboOrderDetail;
    }

    public void setComboOrderDetail(ComboDetail combo) {
        comboOrderDetail = combo;
    }

    public Map<String, Integer> getAlacarteOrderList() {
        return alacarteOrderList;
    }

    /**
     * Ids found in drinkList go to the drink map and all others to the à la carte map. An amount
     * of 0 removes the id, and any other amount replaces the stored one.
     */
    public void addAlacarteOrder(String id, int amount) {
        Map<String, Integer> orderItemMap;
        if (isDrink(id))
            orderItemMap=getDrinkOrderList();
        else
            orderItemMap=getAlacarteOrderList();

        if (amount == 0)
            orderItemMap.remove(id);
        else
            orderItemMap.put(id, amount);
    }

    public Map<String, Integer> getDiscountOrderList() {
        return discountOrderList;
    }

    public void addDiscountOrderList(String id, int amount) {
        if (amount == 0)
            discountOrderList.remove(id);
        else
            discountOrderList.put(id, amount);
    }

    /**
     * Sums price times quantity over the à la carte map and then the drink map, taking each price
     * from the menu in DataHolder. An id not found in the menu adds nothing, and a found item adds
     * only when its getIsPriceAdd is true. For example, {X:2} with X priced 80 gives 160, or 0
     * when X is not price-adding.
     */
    public double getAlacartePrice() {
        Map<String, Integer> orderItemMap=getAlacarteOrderList();
        double price=0.0;
        // Only the first matching menu item counts for each ordered id
        alacarteLoop:
        for (String key: orderItemMap.keySet()){
            for (int i=0; i<DataHolder.getInstance().getOrderMenu().getAlacarte().size(); i++)
            {
                for (int j=0; j<DataHolder.getInstance().getOrderMenu().getAlacarte().get(i).getItems().size(); j++)
                {
                    if (key.equals(DataHolder.getInstance().getOrderMenu().getAlacarte().get(i).getItems().get(j).getItem().getNo())) {
                        if (DataHolder.getInstance().getOrderMenu().getAlacarte().get(i).getItems().get(j).getItem().getIsPriceAdd())
                            price+=(DataHolder.getInstance().getOrderMenu().getAlacarte().get(i).getItems().get(j).getItem().getPrice()*orderItemMap.get(key));
                        continue alacarteLoop;
                    }
                }
            }
        }

        orderItemMap=getDrinkOrderList();
        // Drinks are looked up in the same à la carte menu categories, so a drink only adds to the
        // price when one of those categories lists it.
        drinkLoop:
        for (String key: orderItemMap.keySet()){
            for (int i=0; i<DataHolder.getInstance().getOrderMenu().getAlacarte().size(); i++)
            {
                for (int j=0; j<DataHolder.getInstance().getOrderMenu().getAlacarte().get(i).getItems().size(); j++)
                {
                    if (key.equals(DataHolder.getInstance().getOrderMenu().getAlacarte().get(i).getItems().get(j).getItem().getNo())) {
                        if (DataHolder.getInstance().getOrderMenu().getAlacarte().get(i).getItems().get(j).getItem().getIsPriceAdd())
                            price+=(DataHolder.getInstance().getOrderMenu().getAlacarte().get(i).getItems().get(j).getItem().getPrice()*orderItemMap.get(key));
                        continue drinkLoop;
                    }
                }
            }
        }
        return price;
    }

    public Map<String, Integer> getDrinkOrderList() {
        return drinkOrderList;
    }


    public Map<String, Integer> getAlacarteStockOrderList() {
        return alacarteStockOrderList;
    }

    public void addAlacarteStockOrderList(String id, int amount) {
        if (amount==0)
            alacarteStockOrderList.remove(id);
        else
            alacarteStockOrderList.put(id, amount);
    }

    /**
     * Returns null when id has no entry.
     */
    public Map<String, Integer> getStockMainCourseList(String id) {
        return stockCountList.get(id);
    }

    public void setStockMainCourseList(String id, Map<String, Integer> mainCourseList) {
        stockCountList.put(id, mainCourseList);
    }

    public Map<String, Integer> getAlacarteItemList(String id) {
        return alacarteCountList.get(id);
    }

    public void setAlacarteItemList(String id, Map<String, Integer> itemList) {
        alacarteCountList.put(id, itemList);
    }

    /**
     * A linear scan with id.equals, so id must not be null. The result is false for an empty list.
     */
    public boolean isDrink(String id) {
        for (int i=0; i<drinkList.size(); i++) {
            if (id.equals(drinkList.get(i)))
                return true;
        }
        return false;
    }

    public boolean isSideDish(String id) {
        for (int i=0; i<sideDishList.size(); i++) {
            if (id.equals(sideDishList.get(i)))
                return true;
        }
        return false;
    }

    /**
     * For dine-in the count is the party size, so 3 adults and 1 child give 4. Any other type gets
     * the fixed takeout maximum of 6.
     */
    public int getMaxMainCourseCount(){
        if (Type.equals(OrderInfo.ORDER_TYPE_DINEIN))
            return ChildCount+AdultCount;
        else
            return MAX_TOGO_MAIN_COURSE_COUNT;
    }


    public Map<String, UseCoupon> getUseCouponList() {
        return useCouponList;
    }
    public void setUseCouponList(Map<String, UseCoupon> useCouponList) {
        this.useCouponList = useCouponList;
    }
}
