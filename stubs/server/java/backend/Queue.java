// Stand-in for the app's backend server, which can't be had here: its stores and, per store and
// channel (1 個人鍋, 2 一大鍋), the queue in memory: status, table count, number called, tickets.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import backend.BackendServer.Call;
import backend.BackendServer.Refusal;

/**
 * Ticket numbers are four digits from one daily sequence per store, shared by both channels, so
 * that (store, number, date) finds one ticket. A channel's waiting groups are its tickets of today
 * still waiting (status "0").
 */
class Queue {

    private static final DateTimeFormatter CREATED_AT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final DateTimeFormatter QUERY_DATE = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    private final JsonArray stores;
    private final Map<String, Channel> channels = new HashMap<>();
    private final List<Ticket> tickets = new ArrayList<>();
    private final Random random = new Random();

    /** queue.json holds "channels" (status, tab_count, number called) and "tickets" (printed slips of today). */
    Queue(JsonArray stores, JsonObject seeds) {
        this.stores = stores;
        for (JsonElement store : stores) {
            if (isQueueStore(store.getAsJsonObject())) {
                String storeNo = store.getAsJsonObject().get("storeNo").getAsString();
                channels.put(storeNo + "/1", new Channel());
                channels.put(storeNo + "/2", new Channel());
            }
        }
        for (JsonElement seed : seeds.getAsJsonArray("channels")) {
            JsonObject s = seed.getAsJsonObject();
            Channel channel = channels.get(s.get("store_no").getAsString() + "/" + s.get("channel_no").getAsInt());
            channel.status = s.get("status").getAsInt();
            channel.tabCount = s.get("tab_count").getAsInt();
            channel.called = s.get("ticket_no").getAsString();
        }
        for (JsonElement seed : seeds.getAsJsonArray("tickets")) {
            JsonObject s = seed.getAsJsonObject();
            Ticket ticket = new Ticket();
            ticket.storeNo = s.get("store_no").getAsString();
            ticket.channelNo = s.get("channel_no").getAsInt();
            ticket.ticketNo = s.get("ticket_no").getAsString();
            ticket.randomCode = s.get("random_code").getAsString();
            ticket.adultNum = s.get("adult_num").getAsInt();
            ticket.childNum = s.get("child_num").getAsInt();
            ticket.status = s.get("status").getAsString();
            ticket.createdAt = LocalDateTime.now().withNano(0);
            tickets.add(ticket);
        }
    }

    private static boolean isQueueStore(JsonObject store) {
        return "Y".equals(store.get("is_qms_device").getAsString());
    }

    /** The store with this number, or null. */
    JsonObject store(String storeNo) {
        for (JsonElement store : stores) {
            if (store.getAsJsonObject().get("storeNo").getAsString().equals(storeNo))
                return store.getAsJsonObject();
        }
        return null;
    }

    private Channel channelOf(String storeNo, int channelNo) {
        Channel channel = channels.get(storeNo + "/" + channelNo);
        if (channel == null)
            throw new Refusal("此門市未提供此取號服務");
        return channel;
    }

    private int waitingCount(String storeNo, int channelNo) {
        int count = 0;
        for (Ticket ticket : tickets) {
            if (ticket.isToday() && ticket.storeNo.equals(storeNo) && ticket.channelNo == channelNo && ticket.status.equals("0"))
                count++;
        }
        return count;
    }

    /** The whole list, whatever update_time says. */
    JsonElement getStore() {
        return stores;
    }

    /** Both channels of every queue store whose number starts with store_no. */
    JsonElement channel(Call call) {
        JsonArray result = new JsonArray();
        for (JsonElement element : stores) {
            String storeNo = element.getAsJsonObject().get("storeNo").getAsString();
            if (!storeNo.startsWith(call.query("store_no")) || !isQueueStore(element.getAsJsonObject()))
                continue;
            for (int channelNo = 1; channelNo <= 2; channelNo++) {
                Channel channel = channelOf(storeNo, channelNo);
                JsonObject entry = new JsonObject();
                entry.addProperty("store_no", storeNo);
                entry.addProperty("channel_no", channelNo);
                entry.addProperty("status", channel.status);
                entry.addProperty("waitingCount", waitingCount(storeNo, channelNo));
                entry.addProperty("tab_count", channel.tabCount);
                entry.addProperty("ticket_no", channel.called);
                result.add(entry);
            }
        }
        return result;
    }

    JsonElement singleChannel(Call call) {
        int channelNo = Integer.parseInt(call.query("channel_no"));
        JsonObject result = new JsonObject();
        result.addProperty("ticket_no", channelOf(call.query("store_no"), channelNo).called);
        return result;
    }

    JsonElement ticking(Call call) {
        String storeNo = call.body("store_no");
        int channelNo = call.number("channel_no");
        Channel channel = channelOf(storeNo, channelNo);
        if (channel.status == 1)
            throw new Refusal("目前暫停取號，請稍後再試");
        int last = Math.max(1000, number(channel.called));
        for (Ticket ticket : tickets) {
            if (ticket.isToday() && ticket.storeNo.equals(storeNo))
                last = Math.max(last, number(ticket.ticketNo));
        }
        Ticket ticket = new Ticket();
        ticket.storeNo = storeNo;
        ticket.channelNo = channelNo;
        ticket.ticketNo = String.format("%04d", last + 1);
        ticket.randomCode = String.valueOf(1000 + random.nextInt(8999));
        ticket.adultNum = call.number("adult_num");
        ticket.childNum = call.number("child_num");
        ticket.status = "0";
        ticket.createdAt = LocalDateTime.now().withNano(0);
        tickets.add(ticket);
        JsonObject result = new JsonObject();
        result.addProperty("created_at", CREATED_AT.format(ticket.createdAt));
        result.addProperty("ticket_no", ticket.ticketNo);
        result.addProperty("random_code", ticket.randomCode);
        return result;
    }

    /** By store, number and date (yyyy/MM/dd; "" takes the newest ticket of that number). */
    JsonElement queryNoByTicket(Call call) {
        String date = call.query("date");
        for (int i = tickets.size() - 1; i >= 0; i--) {
            Ticket ticket = tickets.get(i);
            if (ticket.storeNo.equals(call.query("store_no")) && ticket.ticketNo.equals(call.query("ticket_no"))
                    && (date.isEmpty() || QUERY_DATE.format(ticket.createdAt).equals(date)))
                return ticket.state();
        }
        throw new Refusal("查無此號碼牌");
    }

    /** By store, number and random code, as a ticket's QR code carries them. */
    JsonElement queryNo(Call call) {
        boolean numberFound = false;
        for (int i = tickets.size() - 1; i >= 0; i--) {
            Ticket ticket = tickets.get(i);
            if (ticket.storeNo.equals(call.query("store_no")) && ticket.ticketNo.equals(call.query("ticket_no"))) {
                if (ticket.randomCode.equals(call.query("random_code")))
                    return ticket.state();
                numberFound = true;
            }
        }
        throw new Refusal(numberFound ? "號碼牌驗證碼錯誤" : "查無此號碼牌");
    }

    void callNumber(String storeNo, int channelNo, int number) {
        channelOf(storeNo, channelNo).called = String.format("%04d", number);
        for (Ticket ticket : tickets) {
            if (ticket.isToday() && ticket.storeNo.equals(storeNo) && ticket.channelNo == channelNo && ticket.status.equals("0")) {
                if (number(ticket.ticketNo) == number)
                    ticket.status = "1";
                else if (number(ticket.ticketNo) < number)
                    ticket.status = "3";
            }
        }
    }

    void setTicketStatus(String storeNo, String ticketNo, String status) {
        for (Ticket ticket : tickets) {
            if (ticket.isToday() && ticket.storeNo.equals(storeNo) && ticket.ticketNo.equals(ticketNo))
                ticket.status = status;
        }
    }

    void setChannelPaused(String storeNo, int channelNo, boolean paused) {
        channelOf(storeNo, channelNo).status = paused ? 1 : 0;
    }

    /** A ticket number as a number; "----" (nothing called yet) is 0. */
    private static int number(String ticketNo) {
        return ticketNo.matches("\\d+") ? Integer.parseInt(ticketNo) : 0;
    }

    static class Channel {
        int status;
        int tabCount;
        String called = "----";
    }

    static class Ticket {
        String storeNo;
        int channelNo;
        String ticketNo;
        String randomCode;
        int adultNum;
        int childNum;
        String status;
        LocalDateTime createdAt;

        boolean isToday() {
            return createdAt.toLocalDate().equals(LocalDate.now());
        }

        JsonObject state() {
            JsonObject result = new JsonObject();
            result.addProperty("status", status);
            result.addProperty("adult_num", adultNum);
            result.addProperty("child_num", childNum);
            result.addProperty("channel_no", channelNo);
            result.addProperty("channel_name", channelNo == 1 ? "個人鍋" : "一大鍋");
            return result;
        }
    }
}
