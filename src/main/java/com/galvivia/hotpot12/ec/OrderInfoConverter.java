/*
 * Converts an OrderInfo to and from a Gson JSON tree using hand-written member keys. deserialize
 * first reads the flat scalar members. It then reads product lists, each stored as an array of
 * {productNo, quantity} objects, followed by coupon objects and a nested combo object. serialize
 * writes the same keys back, and convertToJsonArray is the inverse of extractHashMap. The list and
 * combo readers catch and log their own failures and return whatever they built so far. A missing
 * numeric member or a missing coupon Price makes deserialize itself throw. The class keeps no
 * state between calls.
 */
package com.galvivia.hotpot12.ec;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * One class handles both directions, so any key renamed in serialize must also be renamed in
 * deserialize and its helpers, or a round trip silently loses the value.
 */
public class OrderInfoConverter implements JsonSerializer<OrderInfo>, JsonDeserializer<OrderInfo> {

    private static final String TAG = "OrderInfoConverter";

    @Override
    public OrderInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        OrderInfo orderInfo = new OrderInfo();
        // A non-object root makes getAsJsonObject throw here, before any field is set.
        JsonObject jsonObject = json.getAsJsonObject();
        // A missing string member becomes "" through extractString, so these fields are never null
        // after a successful parse.
        orderInfo.setStoreNo(extractString(jsonObject, "StoreNo"));
        orderInfo.setStoreName(extractString(jsonObject, "StoreName"));
        orderInfo.setStoreAddress(extractString(jsonObject, "StoreAddress"));
        orderInfo.setStoreTelephone(extractString(jsonObject, "StoreTelephone"));
        orderInfo.setType(extractString(jsonObject, "Type"));
        orderInfo.setChannelName(extractString(jsonObject, "ChannelName"));
        // Unlike the strings, these four numbers have no default. If a member is absent, get
        // returns null and this call throws out of deserialize, so the whole parse fails.
        orderInfo.setAdultCount(jsonObject.get("AdultCount").getAsInt());
        orderInfo.setChildCount(jsonObject.get("ChildCount").getAsInt());
        orderInfo.setTotalPrice(jsonObject.get("TotalPrice").getAsDouble());
        orderInfo.setAddStockCount(jsonObject.get("addStockCount").getAsInt());
        orderInfo.setTakeNo(extractString(jsonObject, "TakeNo"));
        orderInfo.setTakeTime(extractString(jsonObject, "TakeTime"));
        orderInfo.setCreatedAt(extractString(jsonObject, "created_at"));
        orderInfo.setTicketNo(extractString(jsonObject, "TicketNo"));
        orderInfo.setTicketCode(extractString(jsonObject, "TicketCode"));

        // Each list below arrives as a plain map, empty if the member is missing or malformed, so
        // a partial order still deserializes.
        Map<String, Integer> discount = extractHashMap(jsonObject, "discount");
        for (Map.Entry<String, Integer> entry : discount.entrySet()) {
            orderInfo.addDiscountOrderList(entry.getKey(), entry.getValue());
        }

        Map<String, Integer> drinks = extractHashMap(jsonObject, "drink");
        for (Map.Entry<String, Integer> entry : drinks.entrySet()) {
            // Drinks go straight into the map returned by the getter, while the other lists go
            // through OrderInfo's add methods.
            orderInfo.getDrinkOrderList().put(entry.getKey(), entry.getValue());
        }

        Map<String, Integer> alacarte = extractHashMap(jsonObject, "alacarte");
        for (Map.Entry<String, Integer> entry : alacarte.entrySet()) {
            orderInfo.addAlacarteOrder(entry.getKey(), entry.getValue());
        }

        Map<String, Integer> alacarte_stock = extractHashMap(jsonObject, "alacarte_stock");
        for (Map.Entry<String, Integer> entry : alacarte_stock.entrySet()) {
            orderInfo.addAlacarteStockOrderList(entry.getKey(), entry.getValue());
        }

        // The coupon array is optional, but inside each element Price is required and a missing
        // one throws out of deserialize.
        if (jsonObject.get("use_coupon") != null) {
            for (JsonElement element : jsonObject.get("use_coupon").getAsJsonArray()) {
                JsonObject coupon = element.getAsJsonObject();
                // The map key is the lowercase productNo, which is separate from the ProductNo
                // value stored inside the coupon. Two coupons with the same productNo leave only
                // the later one.
                orderInfo.getUseCouponList().put(extractString(coupon, "productNo"), new OrderInfo.UseCoupon(
                        extractString(coupon, "ID"), extractString(coupon, "Name"), extractString(coupon, "DcmNo"),
                        extractString(coupon, "ProjectCode"), extractString(coupon, "ProductNo"),
                        coupon.get("Price").getAsDouble()));
            }
        }

        orderInfo.setComboOrderDetail(extractComboDetail(jsonObject, "combo"));

        return orderInfo;
    }

    /**
     * Builds the combo piece by piece inside one try, so the first failure stops all later
     * sections. For example, a missing mainCourseList leaves stock entries added but skips side
     * dishes, drinks and additional stock. The result is never null.
     */
    private OrderInfo.ComboDetail extractComboDetail(JsonObject object, String memberName) {
        OrderInfo.ComboDetail combo = new OrderInfo.ComboDetail();
        try {
            JsonObject combo_obj;
            // These throws land in the catch below, which logs them and returns an empty combo
            // instead of failing the whole order.
            if (object == null) {
                throw new IllegalArgumentException("object");
            }

            if (object.get(memberName) == null) {
                throw new IllegalArgumentException("memberName");
            }

            combo_obj = object.get(memberName).getAsJsonObject();

            Map<String, Integer> stockList = extractHashMap(combo_obj, "stockList");
            for (Map.Entry<String, Integer> entry : stockList.entrySet()) {
                // Stock is added one unit at a time, so an entry {productNo "S1", quantity 3}
                // calls addStock("S1") three times.
                for (int i = 0; i < entry.getValue(); i++) {
                    combo.addStock(entry.getKey());
                }
            }

            JsonArray mainCourseList = combo_obj.get("mainCourseList").getAsJsonArray();
            for (JsonElement element : mainCourseList) {
                // Each main-course element holds its own productNo plus a nested main_course list
                // in the same {productNo, quantity} shape.
                String productNo = ((JsonObject) element).get("productNo").getAsString();
                Map<String, Integer> main_course = extractHashMap((JsonObject) element, "main_course");
                for (Map.Entry<String, Integer> entry : main_course.entrySet()) {
                    for (int i = 0; i < entry.getValue(); i++) {
                        combo.addMainCourse(productNo, entry.getKey(), entry.getValue());
                    }
                }
            }

            Map<String, Integer> sideDishList = extractHashMap(combo_obj, "sideDishList");
            for (Map.Entry<String, Integer> entry : sideDishList.entrySet()) {
                combo.addSideDish(entry.getKey(), entry.getValue());
            }

            Map<String, Integer> drinkList = extractHashMap(combo_obj, "drinkList");
            for (Map.Entry<String, Integer> entry : drinkList.entrySet()) {
                combo.addDrink(entry.getKey(), entry.getValue());
            }

            Map<String, Integer> addlStockList = extractHashMap(combo_obj, "addlStockList");
            for (Map.Entry<String, Integer> entry : addlStockList.entrySet()) {
                combo.addAddlStock(entry.getKey(), entry.getValue());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }
        return combo;
    }

    /**
     * Reads an array of {productNo, quantity} objects into a map. If the productNo "A" appears
     * with quantities 2 then 3, the map holds A=3, because the later entry overwrites the earlier
     * one. On a failure partway through, the entries read so far are kept and the error is only
     * logged.
     */
    private Map<String, Integer> extractHashMap(JsonObject object, String memberName) {
        Map<String, Integer> map = new HashMap<>();
        try {
            if (object == null) {
                throw new IllegalArgumentException("object");
            }

            if (object.get(memberName) == null) {
                throw new IllegalArgumentException("memberName");
            }

            // A member that is not an array, or an element that is not an object, throws a Gson or
            // cast exception here, which the catch turns into a log line.
            JsonArray array = object.get(memberName).getAsJsonArray();
            for (JsonElement element : array) {
                map.put(((JsonObject) element).get("productNo").getAsString(),
                        ((JsonObject) element).get("quantity").getAsInt());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }
        return map;
    }

    private String extractString(JsonObject object, String memberName) {
        return extractString(object, memberName, "");
    }

    private String extractString(JsonObject object, String memberName, String defaultValue) {
        // Only an absent member falls back to the default. A member that is present is read with
        // getAsString, so a nested object or array there would throw.
        return object.get(memberName) != null ? object.get(memberName).getAsString() : defaultValue;
    }

    @Override
    public JsonElement serialize(OrderInfo src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("StoreNo", src.getStoreNo());
        jsonObject.addProperty("StoreName", src.getStoreName());
        jsonObject.addProperty("StoreAddress", src.getStoreAddress());
        jsonObject.addProperty("StoreTelephone", src.getStoreTelephone());
        jsonObject.addProperty("Type", src.getType());
        jsonObject.addProperty("ChannelName", src.getChannelName());
        jsonObject.addProperty("AdultCount", src.getAdultCount());
        jsonObject.addProperty("ChildCount", src.getChildCount());
        jsonObject.addProperty("TotalPrice", src.getTotalPrice());
        jsonObject.addProperty("addStockCount", src.getAddStockCount());
        jsonObject.addProperty("TakeNo", src.getTakeNo());
        jsonObject.addProperty("TakeTime", src.getTakeTime());
        jsonObject.addProperty("created_at", src.getCreatedAt());
        jsonObject.addProperty("TicketNo", src.getTicketNo());
        jsonObject.addProperty("TicketCode", src.getTicketCode());
        // Discount and coupon lists are written only when their getters return non-null. The other
        // lists and the combo are written unconditionally.
        if (src.getDiscountOrderList() != null) {
            jsonObject.add("discount", convertToJsonArray(src.getDiscountOrderList()));
        }
        jsonObject.add("combo", convertToJsonObjectWithComboDetail(src.getComboOrderDetail()));
        jsonObject.add("alacarte", convertToJsonArray(src.getAlacarteOrderList()));
        jsonObject.add("drink", convertToJsonArray(src.getDrinkOrderList()));
        if (src.getUseCouponList() != null) {
            jsonObject.add("use_coupon", convertToJsonArrayWithUseCoupon(src.getUseCouponList()));
        }
        jsonObject.add("alacarte_stock", convertToJsonArray(src.getAlacarteStockOrderList()));
        return jsonObject;
    }

    /**
     * Writes one {productNo, quantity} object per map entry, in the map's iteration order. This is
     * the shape extractHashMap reads back.
     */
    private JsonArray convertToJsonArray(Map<String, Integer> map) {
        JsonArray objArray = new JsonArray();
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            JsonObject object = new JsonObject();
            object.addProperty("productNo", entry.getKey());
            object.addProperty("quantity", entry.getValue());
            objArray.add(object);
        }
        return objArray;
    }

    /**
     * Stores the map key under productNo next to the coupon's own fields, which mirrors how
     * deserialize rebuilds the coupon map.
     */
    private JsonArray convertToJsonArrayWithUseCoupon(Map<String, OrderInfo.UseCoupon> map) {
        JsonArray objArray = new JsonArray();
        for (Map.Entry<String, OrderInfo.UseCoupon> entry : map.entrySet()) {
            JsonObject object = new JsonObject();
            object.addProperty("productNo", entry.getKey());
            OrderInfo.UseCoupon coupon = entry.getValue();
            object.addProperty("ID", coupon.getID());
            object.addProperty("Name", coupon.getName());
            object.addProperty("DcmNo", coupon.getDcmNo());
            object.addProperty("ProjectCode", coupon.getProjectCode());
            object.addProperty("ProductNo", coupon.getProductNo());
            object.addProperty("Price", coupon.getPrice());
            objArray.add(object);
        }
        return objArray;
    }

    /**
     * Its keys match those extractComboDetail reads, so the two must change together.
     */
    private JsonObject convertToJsonObjectWithComboDetail(OrderInfo.ComboDetail combo) {
        JsonObject object = new JsonObject();
        // When stockList is left out, extractComboDetail's read of it logs an error and yields an
        // empty map, and parsing continues with the main courses.
        if (combo.getStockList() != null) {
            object.add("stockList", convertToJsonArray(combo.getStockList()));
        }
        JsonArray main_course = new JsonArray();
        // Each map entry becomes one object with productNo and a nested main_course array, keeping
        // the main courses grouped by their productNo.
        for (Map.Entry<String, Map<String, Integer>> entry : combo.getMainCourseList().entrySet()) {
            JsonObject entry_object = new JsonObject();
            entry_object.addProperty("productNo", entry.getKey());
            entry_object.add("main_course", convertToJsonArray(entry.getValue()));
            main_course.add(entry_object);
        }
        object.add("mainCourseList", main_course);
        object.add("sideDishList", convertToJsonArray(combo.getSideDishList()));
        object.add("drinkList", convertToJsonArray(combo.getDrinkList()));
        object.add("addlStockList", convertToJsonArray(combo.getAddlStockList()));
        return object;
    }
}
