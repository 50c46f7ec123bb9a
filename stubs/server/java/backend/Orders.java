// Stand-in for the app's backend server, which can't be had here: its ordering menu (one for every
// store, less what a store has sold out) and the members' orders, kept in memory.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.BackendServer.Call;
import backend.BackendServer.Refusal;
import backend.Members.Member;

/**
 * An order gets the store's next take number and status "已點餐"; the coupons sent in its
 * discount lines become used. A cancelled order stays, as "已取消".
 */
class Orders {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String[] REQUIRED = {"store_no", "order_type", "customer_phone", "adult_num", "child_num",
            "uuid", "combos", "side_dish", "drinks", "alacarte", "alacarte_stock", "discount"};

    private final JsonObject menu;
    private final Members members;
    private final Queue queue;
    private final List<Order> orders = new ArrayList<>();
    private final Map<String, Integer> takeNumbers = new HashMap<>();

    Orders(JsonObject menu, Members members, Queue queue) {
        this.menu = menu;
        this.members = members;
        this.queue = queue;
    }

    private Order find(String storeNo, String takeNo) {
        for (Order order : orders) {
            if (order.storeNo.equals(storeNo) && order.takeNo.equals(takeNo))
                return order;
        }
        return null;
    }

    /** The menu of the asked store: the à-la-carte items it has sold out ("sold_out" by store) are left out. */
    JsonElement getProduct(Call call) {
        members.member(call);
        String storeNo = call.body("store_no");
        if (queue.store(storeNo) == null)
            throw new Refusal("查無此門市");
        JsonObject result = menu.deepCopy();
        JsonObject soldOut = result.remove("sold_out").getAsJsonObject();
        JsonArray soldHere = soldOut.has(storeNo) ? soldOut.getAsJsonArray(storeNo) : new JsonArray();
        for (JsonElement category : result.getAsJsonArray("alacarte")) {
            JsonArray items = category.getAsJsonObject().getAsJsonArray("items");
            for (int i = items.size() - 1; i >= 0; i--) {
                if (soldHere.contains(items.get(i).getAsJsonObject().get("no")))
                    items.remove(i);
            }
        }
        return result;
    }

    JsonElement appMenuOrder(Call call) {
        Member member = members.member(call);
        for (String key : REQUIRED) {
            if (!call.body.has(key))
                throw new Refusal("訂單資料不完整，請重新點餐");
        }
        String storeNo = call.body("store_no");
        if (queue.store(storeNo) == null)
            throw new Refusal("查無此門市");
        if (!call.body("order_type").equals("AT") && !call.body("order_type").equals("AS"))
            throw new Refusal("訂單資料不完整，請重新點餐");
        for (JsonElement combo : call.array("combos")) {
            if (!combo.getAsJsonObject().has("stock") || !combo.getAsJsonObject().getAsJsonObject("stock").has("ProductNo"))
                throw new Refusal("訂單資料不完整，請重新點餐");
        }
        if (call.array("combos").size() == 0 && call.array("alacarte").size() == 0 && call.array("alacarte_stock").size() == 0)
            throw new Refusal("您尚未點餐");
        List<JsonObject> coupons = new ArrayList<>();
        for (JsonElement line : call.array("discount")) {
            JsonElement couponId = line.getAsJsonObject().get("coupon");
            if (couponId == null || couponId.getAsString().isEmpty())
                continue;
            JsonObject coupon = members.coupon(member, couponId.getAsString());
            if (coupon == null || !coupon.get("status").getAsString().equals("1"))
                throw new Refusal("優惠券已使用或無法使用");
            coupons.add(coupon);
        }
        for (JsonObject coupon : coupons)
            coupon.addProperty("status", "2");
        int takeNumber = takeNumbers.containsKey(storeNo) ? takeNumbers.get(storeNo) + 1 : 1;
        takeNumbers.put(storeNo, takeNumber);
        Order order = new Order();
        order.storeNo = storeNo;
        order.takeNo = String.format("%04d", takeNumber);
        order.uid = member.uid;
        order.createdAt = LocalDateTime.now().withNano(0);
        order.takeTime = order.createdAt.plusMinutes(20);
        order.status = "已點餐";
        orders.add(order);
        JsonObject result = new JsonObject();
        result.addProperty("take_no", order.takeNo);
        result.addProperty("created_at", TIME.format(order.createdAt));
        result.addProperty("take_time", TIME.format(order.takeTime));
        return result;
    }

    /** Known orders among the asked pairs; callers without a member token are served too. */
    JsonElement queryOrderStatus(Call call) {
        if (members.isDeadMemberToken(call.token))
            throw new Refusal("1001", BackendServer.NOT_LOGGED_IN);
        JsonArray result = new JsonArray();
        for (JsonElement pair : call.array("querystatus")) {
            JsonElement storeNo = pair.getAsJsonObject().get("store_no");
            JsonElement takeNo = pair.getAsJsonObject().get("take_no");
            Order order = storeNo == null || takeNo == null ? null : find(storeNo.getAsString(), takeNo.getAsString());
            if (order == null)
                continue;
            JsonObject entry = new JsonObject();
            entry.addProperty("store_no", order.storeNo);
            entry.addProperty("take_no", order.takeNo);
            entry.addProperty("order_status", order.status);
            result.add(entry);
        }
        return result;
    }

    JsonElement deleteOrder(Call call) {
        Member member = members.member(call);
        Order order = find(call.query("store_no"), call.query("take_no"));
        if (order == null || !order.uid.equals(member.uid))
            throw new Refusal("查無訂單");
        if (!order.status.equals("已點餐"))
            throw new Refusal("此訂單" + order.status + "，無法取消");
        order.status = "已取消";
        return new JsonObject();
    }

    void setOrderStatus(String storeNo, String takeNo, String status) {
        Order order = find(storeNo, takeNo);
        if (order != null)
            order.status = status;
    }

    static class Order {
        String storeNo;
        String takeNo;
        String uid;
        LocalDateTime createdAt;
        LocalDateTime takeTime;
        String status;
    }
}
