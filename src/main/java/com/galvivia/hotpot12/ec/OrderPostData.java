/*
 * Carries one order as public fields for posting. Combos, side dishes, drinks, a la carte items
 * and derived items are lists of OrderItem; party counts, store, customer, date, type, status and
 * table type sit beside them. The constructor starts all five lists empty, and the other fields
 * keep Java defaults (0 or null) until set.
 */
package com.galvivia.hotpot12.ec;

import java.util.ArrayList;
import java.util.List;

public class OrderPostData {
    public List<OrderCombos> combos;    //一大火、個人火
    public List<OrderItem> side_dish;   //副食(用選的) - ex:高麗菜、小白菜
    public List<OrderItem> drinks;
    public List<OrderItem> alacarte;        //單點類別 - ex:前菜、豆類
    public List<OrderItem> alacarte_stock;  //衍生餐 - ex:鍋類、個人餐、麵食
    public int adult_num;
    public int child_num;
    public String store_no;
    public String customer_phone;
    public String custom_name;
    public String trade_date;
    public String order_type;
    public int order_status;    //0:不重新計算重複規則
    public String note;
    public int table_type;      //1:小火 2:大火

    public OrderPostData(){
        combos = new ArrayList<>();
        side_dish = new ArrayList<>();
        drinks = new ArrayList<>();
        alacarte = new ArrayList<>();
        alacarte_stock = new ArrayList<>();
    }

    public static class OrderItem{
        public String ProductNo;
        public int Quantity;
        public double Price;

        public OrderItem(){
            ProductNo = "";
            Quantity = 0;
            Price = 0;
        }

        public OrderItem(String ProductNo, int Quantity, double Price){
            this.ProductNo = ProductNo;
            this.Quantity = Quantity;
            this.Price = Price;
        }
    }

    public static class OrderCombos{
        public OrderItem stock;
        public OrderItem addl_stock;
        public List<OrderItem> main_course;

        /**
         * Each new combo starts with stock and addl_stock as blank OrderItems (empty ProductNo,
         * zero quantity and price) and an empty main_course list, so callers can fill fields
         * without null checks.
         */
        public OrderCombos(){
            stock = new OrderItem();
            addl_stock = new OrderItem();
            main_course = new ArrayList<>();
        }
    }
}
