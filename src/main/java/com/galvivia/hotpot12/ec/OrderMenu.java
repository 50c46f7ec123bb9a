/*
 * Holds the menu loaded for an order: two combos, drinks, a la carte categories, a raw list of
 * derived single items, and coupons. Nearly every member is a plain getter or setter that hands
 * out or replaces the held reference, with no copy or check. getAlacarteStock is the exception: it
 * reads the current order from DataHolder and picks one combo. It returns only those of that
 * combo's stocks that also appear in alacarteStock, rebuilt as Items. The nested types form a
 * tree: a Combo holds Stocks and side dishes, and a Stock holds its soup base and set-course
 * choices. ItemWithDescription pairs an Item with display data, and Alacarte groups items under a
 * named category.
 */
package com.galvivia.hotpot12.ec;

import java.util.ArrayList;
import java.util.List;

public class OrderMenu {
    /**
     * Chosen by getAlacarteStock when the order's channel is OrderInfo.CHANNEL_NAME_BIG and its
     * type is not take-out.
     */
    private Combo multi_combo;      //一大火
    private Combo single_combo;     //個人火
    private List<ItemWithDescription> drinks;       //飲料
    private List<Alacarte> alacarte;        //單點類別
    /**
     * Read only as a filter inside getAlacarteStock. The getter never returns this list, only
     * matching combo stocks rebuilt as Items, so a value set here cannot be read back as given.
     */
    private List<Item> alacarteStock;       //衍伸餐:單點
    private List<Discount> discount;        //折價券

    /**
     * Stores all six references as given, with no copy and no null check. getAlacarteStock needs
     * the combo it picks and alacarteStock to be non-null.
     */
    public OrderMenu(Combo multi_combo, Combo single_combo, List<ItemWithDescription> drinks, List<Alacarte> alacarte, List<Item> alacarteStock, List<Discount> discount){
        this.multi_combo = multi_combo;
        this.single_combo = single_combo;
        this.drinks = drinks;
        this.alacarte = alacarte;
        this.alacarteStock = alacarteStock;
        this.discount = discount;
    }

    public Combo getMulti_combo() {
        return multi_combo;
    }

    public void setMulti_combo(Combo multi_combo) {
        this.multi_combo = multi_combo;
    }

    public Combo getSingle_combo() {
        return single_combo;
    }

    public void setSingle_combo(Combo single_combo) {
        this.single_combo = single_combo;
    }

    public List<ItemWithDescription> getDrinks() {
        return drinks;
    }

    public void setDrinks(List<ItemWithDescription> drinks) {
        this.drinks = drinks;
    }

    public List<Alacarte> getAlacarte() {
        return alacarte;
    }

    public void setAlacarte(List<Alacarte> alacarte) {
        this.alacarte = alacarte;
    }

    //篩選分店有的衍生餐:單點
    public List<Item> getAlacarteStock() {
        // Picks the stocks of the combo that fits the order: single_combo for "個人鍋" and take-out,
        // multi_combo for "一大鍋". Keeps
        // those whose no also appears in alacarteStock, in the combo's stock order. Example: combo
        // stocks [A, B, C] and alacarteStock [C, A] give [A, C]. Each result is a new Item built
        // from the Stock's no, name and price, with unit "鍋", is_price_add true and sequence 0. No
        // other field of the matching alacarteStock item is used.
        List<Stock> target_stock = null;
        List<Item> stock_list;

        // Take-out is tested together with the single channel, so a take-out order uses
        // single_combo even when its channel is the big one. A non-take-out order whose channel
        // matches neither constant leaves target_stock null, so the method returns null rather
        // than an empty list. DataHolder's order info must be set before this is called.
        if(DataHolder.getInstance().getOrderInfo().getChannelName().equals(OrderInfo.CHANNEL_NAME_SINGLE) || DataHolder.getInstance().getOrderInfo().getType().equals(OrderInfo.ORDER_TYPE_TOGO))
            target_stock = single_combo.getStocks();
        else if(DataHolder.getInstance().getOrderInfo().getChannelName().equals(OrderInfo.CHANNEL_NAME_BIG))
            target_stock = multi_combo.getStocks();

        if(target_stock == null)
            stock_list = null;
        else {
            stock_list = new ArrayList<>();
            // The nested scan makes up to (combo stocks × alacarteStock) comparisons. The break
            // stops at the first matching no, so a no listed twice in alacarteStock still adds one
            // Item, while a combo stock listed twice adds two.
            for(Stock s : target_stock) {
                for (Item a : alacarteStock) {
                    if (s.getNo().equals(a.getNo())) {
                        stock_list.add(new Item(s.getNo(), s.getName(), s.getPrice(), "鍋", true, 0));
                        break;
                    }
                }
            }
        }
        // An empty list here means no stock matched, which differs from the null returned when no
        // combo was chosen.
        return stock_list;
    }

    public void setAlacarteStock(List<Item> alacarteStock) {
        this.alacarteStock = alacarteStock;
    }

    public List<Discount> getDiscount() {
        return discount;
    }

    public void setDiscount(List<Discount> discount) {
        this.discount = discount;
    }

    /**
     * Groups a combo's selectable stocks with the side dishes offered alongside them;
     * getAlacarteStock reads only the stocks.
     */
    public static class Combo{
        private List<Stock> stocks;     //產品
        private List<ItemWithDescription> side_dish;    //副食類別

        public Combo(List<Stock> stocks, List<ItemWithDescription> side_dish){
            this.stocks = stocks;
            this.side_dish = side_dish;
        }

        public List<Stock> getStocks() {
            return stocks;
        }

        public void setStocks(List<Stock> stocks) {
            this.stocks = stocks;
        }

        public List<ItemWithDescription> getSide_dish() {
            return side_dish;
        }

        public void setSide_dish(List<ItemWithDescription> side_dish) {
            this.side_dish = side_dish;
        }
    }

    /**
     * One stock entry of a combo, with its base, set and descriptive fields.
     */
    public static class Stock{
        private String no;
        private String name;
        /**
         * Copied into each Item that getAlacarteStock builds from this stock, so that Item carries
         * the combo stock's price rather than the alacarteStock entry's price.
         */
        private double price;
        private ItemWithDescription addl_stock; //湯底
        /**
         * Minimum count paired with addl_stock, held as a plain int; nothing in this class checks
         * it.
         */
        private int addl_stock_min;
        private List<ItemWithDescription> main_course;      //套餐
        /**
         * Minimum count paired with the main_course list; nothing in this class compares it with
         * the list's size.
         */
        private int main_course_min;
        private String special_desc;
        private Description description;

        public Stock(String no, String name, double price, ItemWithDescription addl_stock, int addl_stock_min,
                     List<ItemWithDescription> main_course, int main_course_min, String special_desc, Description description){
            this.no = no;
            this.name = name;
            this.price = price;
            this.addl_stock = addl_stock;
            this.addl_stock_min = addl_stock_min;
            this.main_course = main_course;
            this.main_course_min = main_course_min;
            this.special_desc = special_desc;
            this.description = description;
        }

        public String getNo() {
            return no;
        }

        public void setNo(String no) {
            this.no = no;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public double getPrice() {
            return price;
        }

        public void setPrice(double price) {
            this.price = price;
        }

        public ItemWithDescription getAddl_stock() {
            return addl_stock;
        }

        public void setAddl_stock(ItemWithDescription addl_stock) {
            this.addl_stock = addl_stock;
        }

        public int getAddl_stock_min() {
            return addl_stock_min;
        }

        public void setAddl_stock_min(int addl_stock_min) {
            this.addl_stock_min = addl_stock_min;
        }

        public List<ItemWithDescription> getMain_course() {
            return main_course;
        }

        public void setMain_course(List<ItemWithDescription> main_course) {
            this.main_course = main_course;
        }

        public int getMain_course_min() {
            return main_course_min;
        }

        public void setMain_course_min(int main_course_min) {
            this.main_course_min = main_course_min;
        }

        public String getSpecial_desc() {
            return special_desc;
        }

        public void setSpecial_desc(String special_desc) {
            this.special_desc = special_desc;
        }

        public Description getDescription() {
            return description;
        }

        public void setDescription(Description description) {
            this.description = description;
        }
    }

    /**
     * Pairs one Item with its display Description; both references are held as given and can be
     * replaced separately.
     */
    public static class ItemWithDescription{
        private Item item;
        private Description description;

        public ItemWithDescription(Item item, Description description){
            this.item = item;
            this.description = description;
        }

        public Item getItem() {
            return item;
        }

        public void setItem(Item item) {
            this.item = item;
        }

        public Description getDescription() {
            return description;
        }

        public void setDescription(Description description) {
            this.description = description;
        }
    }

    /**
     * A menu item.
     */
    public static class Item{
        private String no;
        private String name;
        /**
         * Read back as a double, but setPrice takes a float that is widened when stored, so a
         * price set that way keeps only float precision. The constructor accepts a full double.
         */
        private double price;
        private String unit;
        /**
         * getAlacarteStock sets this to true for every Item it builds.
         */
        private boolean is_price_add;
        /**
         * Items built by getAlacarteStock get 0 here.
         */
        private int sequence;    //湯底/套餐才有

        public Item(String no, String name, double price, String unit, boolean is_price_add, int sequence){
            this.no = no;
            this.name = name;
            this.price = price;
            this.unit = unit;
            this.is_price_add = is_price_add;
            this.sequence = sequence;
        }

        public String getNo() {
            return no;
        }

        public void setNo(String no) {
            this.no = no;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public double getPrice() {
            return price;
        }

        public void setPrice(float price) {
            this.price = price;
        }

        public String getUnit() {
            return unit;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }

        public boolean getIsPriceAdd() {
            return is_price_add;
        }

        public void setIs_price_add(boolean is_price_add) {
            this.is_price_add = is_price_add;
        }

        public int getSequence() {
            return sequence;
        }

        public void setSequence(int sequence) {
            this.sequence = sequence;
        }
    }

    /**
     * Display data for an entry.
     */
    public static class Description{
        private String tag_type;        //(0:新品上市 1:最新訊息)
        private String product_desc;
        private String img_url;

        public Description(String tag_type, String product_desc, String img_url){
            this.tag_type = tag_type;
            this.product_desc = product_desc;
            this.img_url = img_url;
        }

        public String getTag_type() {
            return tag_type;
        }

        public void setTag_type(String tag_type) {
            this.tag_type = tag_type;
        }

        public String getProduct_desc() {
            return product_desc;
        }

        public void setProduct_desc(String product_desc) {
            this.product_desc = product_desc;
        }

        public String getImg_url() {
            return img_url;
        }

        public void setImg_url(String img_url) {
            this.img_url = img_url;
        }
    }

    /**
     * A coupon.
     */
    public static class Discount{
        private String dcm_no;      //第一碼是1代表分店獨享
        private String dcm_name;
        private boolean is_circle;  //0:長期 1:週期性
        private String product_no;
        private double product_price;   //為0則折抵商品金額
        private List<String> source;        //票券發行來源(3:Smart888 4:訂鍋 6:OpenPoint)
        /**
         * start_date and end_date are held as plain strings; nothing in this class parses or
         * compares them.
         */
        private String start_date;
        private String end_date;

        public Discount(String dcm_no, String dcm_name, boolean is_circle, String product_no, double product_price,
                        List<String> source, String start_date, String end_date){
            this.dcm_no = dcm_no;
            this.dcm_name = dcm_name;
            this.is_circle = is_circle;
            this.product_no = product_no;
            this.product_price = product_price;
            this.source = source;
            this.start_date = start_date;
            this.end_date = end_date;
        }

        public String getDcm_no() {
            return dcm_no;
        }

        public void setDcm_no(String dcm_no) {
            this.dcm_no = dcm_no;
        }

        public String getDcm_name() {
            return dcm_name;
        }

        public void setDcm_name(String dcm_name) {
            this.dcm_name = dcm_name;
        }

        public boolean getIsCircle() {
            return is_circle;
        }

        public void setIs_circle(boolean is_circle) {
            this.is_circle = is_circle;
        }

        public String getProduct_no() {
            return product_no;
        }

        public void setProduct_no(String product_no) {
            this.product_no = product_no;
        }

        public double getProduct_price() {
            return product_price;
        }

        /**
         * Takes a float like Item.setPrice, so a value set here keeps only float precision, while
         * the constructor accepts a double.
         */
        public void setProduct_price(float product_price) {
            this.product_price = product_price;
        }

        public List<String> getSource() {
            return source;
        }

        public void setSource(List<String> source) {
            this.source = source;
        }

        public String getStart_date() {
            return start_date;
        }

        public void setStart_date(String start_date) {
            this.start_date = start_date;
        }

        public String getEnd_date() {
            return end_date;
        }

        public void setEnd_date(String end_date) {
            this.end_date = end_date;
        }
    }

    /**
     * A named a la carte category holding its items; sequence is held as given and this class does
     * not sort by it.
     */
    public static class Alacarte{
        private String gfs_guid;
        private String name;
        private int sequence;
        /**
         * Has package access, so classes in this package can reach items directly without getItems
         * or setItems.
         */
        List<ItemWithDescription> items;

        public Alacarte(String gfs_guid, String name, int sequence, List<ItemWithDescription> items){
            this.gfs_guid = gfs_guid;
            this.name = name;
            this.sequence = sequence;
            this.items = items;
        }

        public String getGfs_guid() {
            return gfs_guid;
        }

        public void setGfs_guid(String gfs_guid) {
            this.gfs_guid = gfs_guid;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getSequence() {
            return sequence;
        }

        public void setSequence(int sequence) {
            this.sequence = sequence;
        }

        public List<ItemWithDescription> getItems() {
            return items;
        }

        public void setItems(List<ItemWithDescription> items) {
            this.items = items;
        }
    }
}
