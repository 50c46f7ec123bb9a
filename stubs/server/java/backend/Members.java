// Stand-in for the app's backend server, which can't be had here: its members, their tokens and
// coupons, and the push tokens, all in memory.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import backend.BackendServer.Call;
import backend.BackendServer.Refusal;

/**
 * Members log in with an email and password sent through AESClass, and each has one live token: a
 * new login ends the earlier one. Each member gets a copy of the coupon templates.
 */
class Members {

    private final List<Member> members = new ArrayList<>();
    private final Map<String, Member> liveTokens = new HashMap<>();
    private final Set<String> pushTokens = new HashSet<>();
    private final JsonArray couponTemplates;

    Members(JsonArray seeds, JsonArray couponTemplates) {
        this.couponTemplates = couponTemplates;
        for (JsonElement seed : seeds) {
            JsonObject s = seed.getAsJsonObject();
            add(s.get("uid").getAsString(), s.get("email").getAsString(), s.get("password").getAsString(),
                    s.get("name").getAsString(), s.get("gender").getAsString(), s.get("cellphone").getAsString(),
                    s.get("birthday").getAsString());
        }
    }

    private Member add(String uid, String email, String password, String name, String gender, String cellphone, String birthday) {
        Member member = new Member();
        member.uid = uid;
        member.email = email;
        member.password = password;
        member.name = name;
        member.gender = gender;
        member.cellphone = cellphone;
        member.birthday = birthday;
        member.coupons = couponTemplates.deepCopy();
        members.add(member);
        return member;
    }

    private Member byEmail(String email) {
        for (Member member : members) {
            if (member.email.equalsIgnoreCase(email.trim()))
                return member;
        }
        return null;
    }

    /** The member whose live token the call carries; else status 1001. */
    Member member(Call call) {
        Member member = call.token == null ? null : liveTokens.get(call.token);
        if (member == null)
            throw new Refusal("1001", BackendServer.NOT_LOGGED_IN);
        return member;
    }

    /** A member token ("M-...") that has ended: logged out, superseded, or from an earlier run. */
    boolean isDeadMemberToken(String token) {
        return token != null && token.startsWith("M-") && !liveTokens.containsKey(token);
    }

    boolean hasPushToken(String pushToken) {
        return pushTokens.contains(pushToken);
    }

    String pushTokenOf(String email) {
        Member member = byEmail(email);
        return member == null ? "" : member.pushToken;
    }

    String fbidOf(String email) {
        Member member = byEmail(email);
        return member == null ? "" : member.fbid;
    }

    /** The result is a string holding {"token": ...}, as the splash screen reads it. */
    String getVisitor() {
        String token = "V-" + UUID.randomUUID().toString().replace("-", "");
        JsonObject result = new JsonObject();
        result.addProperty("token", token);
        return result.toString();
    }

    JsonElement regPushToken(Call call) {
        String pushToken = call.body("push_token");
        if (pushToken.isEmpty())
            throw new Refusal("缺少推播代碼");
        pushTokens.add(pushToken);
        return new JsonObject();
    }

    JsonElement regUser(Call call) {
        String email = call.secret("email").trim();
        String password = call.secret("password");
        if (byEmail(email) != null)
            throw new Refusal("此 Email 已註冊為會員");
        Member member = add(String.format("U%04d", members.size() + 1), email, password, call.secret("name"),
                call.secret("gender"), call.secret("cellphone"), call.secret("birthday"));
        member.fbid = call.body("fbid");
        JsonObject result = new JsonObject();
        result.addProperty("uid", member.uid);
        return result;
    }

    JsonElement login(Call call) {
        Member member = byEmail(call.secret("email"));
        if (member == null || !member.password.equals(call.secret("password")))
            throw new Refusal("帳號或密碼錯誤");
        liveTokens.remove(member.token);
        member.token = "M-" + UUID.randomUUID().toString().replace("-", "");
        liveTokens.put(member.token, member);
        member.pushToken = call.body("push_token");
        JsonObject result = new JsonObject();
        result.addProperty("token", member.token);
        result.addProperty("uid", member.uid);
        result.addProperty("name", member.name);
        result.addProperty("gender", member.gender);
        result.addProperty("cellphone", member.cellphone);
        result.addProperty("email", member.email);
        result.addProperty("birthday", member.birthday);
        return result;
    }

    JsonElement logout(Call call) {
        Member member = member(call);
        liveTokens.remove(member.token);
        member.token = null;
        return new JsonObject();
    }

    JsonElement checkToken(Call call) {
        member(call);
        return new JsonObject();
    }

    JsonElement forget(Call call) {
        Member member = byEmail(call.secret("email"));
        if (member == null || !member.cellphone.equals(call.secret("cellphone").trim()))
            throw new Refusal("查無此會員資料，請確認 Email 與手機號碼");
        return new JsonObject();
    }

    JsonElement updateUser(Call call) {
        Member member = member(call);
        String email = call.secret("email");
        if (!email.isEmpty() && !email.equalsIgnoreCase(member.email))
            throw new Refusal("會員帳號不符");
        member.name = call.secret("name");
        member.gender = call.secret("gender");
        member.birthday = call.secret("birthday");
        return new JsonObject();
    }

    JsonElement coupons(Call call) {
        return member(call).coupons;
    }

    /** The member's coupon with this id, or null. */
    JsonObject coupon(Member member, String couponId) {
        for (JsonElement coupon : member.coupons) {
            if (coupon.getAsJsonObject().get("coupon_id").getAsString().equals(couponId))
                return coupon.getAsJsonObject();
        }
        return null;
    }

    static class Member {
        String uid;
        String email;
        String password;
        String name;
        String gender;
        String cellphone;
        String birthday;
        String fbid = "";
        String pushToken = "";
        String token;
        JsonArray coupons;
    }
}
