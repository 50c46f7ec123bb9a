// Stand-in for the app's backend server, which can't be had here: a small HTTP server on 127.0.0.1
// that keeps its state in memory and reads its stores, queue, menu, coupons, banners and members
// from the data folder (stubs/server/data, or the folder named by the system property
// hotpot.server.data).
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Routes each request on the last segment of its path and answers
 * {"status": "1000", "message": "", "result": ...}, or another status with a message.
 * Requests are handled one at a time on the server's own thread; the knobs for tests lock the same
 * object.
 */
public class BackendServer {

    static final String NOT_LOGGED_IN = "非登入狀態或已於其他裝置登入";
    private static final String AES_KEY = "Hotpot12AppKey16";
    private static final String AES_IV = "Hotpot12AppIV016";
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final Set<String> ENDPOINTS = new HashSet<>(Arrays.asList("Version", "RegPushToken",
            "RegUser", "Login", "Logout", "Forget", "UpdateUser", "GetVisitor", "CheckToken", "Channel",
            "SingleChannel", "Ticking", "QueryNoByTicket", "queryNo", "AppMenuOrder", "deleteOrder",
            "queryOrderStatus", "Coupon", "Activity", "New", "GetStore", "GetProduct"));

    private final HttpServer server;
    private final String origin;
    private final Members members;
    private final Queue queue;
    private final Orders orders;
    private final JsonObject banners;
    private String currentVersion = "1.0";
    private String updateUrl = "https://download.example/hotpot12";
    private boolean updateForced = false;

    private BackendServer(int port) throws IOException {
        File dir = new File(System.getProperty("hotpot.server.data", "stubs/server/data"));
        members = new Members(read(dir, "members.json").getAsJsonArray(), read(dir, "coupons.json").getAsJsonArray());
        queue = new Queue(read(dir, "stores.json").getAsJsonArray(), read(dir, "queue.json").getAsJsonObject());
        orders = new Orders(read(dir, "menu.json").getAsJsonObject(), members, queue);
        banners = read(dir, "banners.json").getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        origin = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1; port 0 takes any free port. */
    public static BackendServer start(int port) throws IOException {
        BackendServer backend = new BackendServer(port);
        backend.server.start();
        return backend;
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(backend.origin());
    }

    /** For example "http://127.0.0.1:8080". */
    public String origin() {
        return origin;
    }

    public void stop() {
        server.stop(0);
    }

    // ---- knobs for tests: server-side state the app can't set itself ----

    /** Version answers an update when the app's version is lower than this one. */
    public synchronized void setCurrentVersion(String version, String url, boolean forced) {
        currentVersion = version;
        updateUrl = url;
        updateForced = forced;
    }

    /** The channel calls this number: its ticket is called ("1"), waiting tickets below it are missed ("3"). */
    public synchronized void callNumber(String storeNo, int channelNo, int number) {
        queue.callNumber(storeNo, channelNo, number);
    }

    /** Sets a ticket of today to a status "0".."6". */
    public synchronized void setTicketStatus(String storeNo, String ticketNo, String status) {
        queue.setTicketStatus(storeNo, ticketNo, status);
    }

    /** A paused channel shows "暫停取號" and refuses Ticking. */
    public synchronized void setChannelPaused(String storeNo, int channelNo, boolean paused) {
        queue.setChannelPaused(storeNo, channelNo, paused);
    }

    /** Sets an order's status, e.g. "已取餐" once it is picked up. */
    public synchronized void setOrderStatus(String storeNo, String takeNo, String status) {
        orders.setOrderStatus(storeNo, takeNo, status);
    }

    /** Whether RegPushToken has received this push token. */
    public synchronized boolean hasPushToken(String pushToken) {
        return members.hasPushToken(pushToken);
    }

    /** The push token sent with the member's latest Login; "" when none. */
    public synchronized String pushTokenOf(String email) {
        return members.pushTokenOf(email);
    }

    /** The Facebook id sent with the member's RegUser; "" when none. */
    public synchronized String fbidOf(String email) {
        return members.fbidOf(email);
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/img/")) {
                serveImage(exchange, path.substring(5));
                return;
            }
            String endpoint = path.substring(path.lastIndexOf('/') + 1);
            Call call = new Call();
            call.query = parseQuery(exchange.getRequestURI().getRawQuery());
            call.body = parseBody(exchange.getRequestBody());
            call.token = exchange.getRequestHeaders().getFirst("Token");
            JsonObject reply = new JsonObject();
            synchronized (this) {
                try {
                    if (!ENDPOINTS.contains(endpoint)) {
                        send(exchange, 404, "text/plain; charset=utf-8", ("Not Found: " + path).getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                    JsonElement result = dispatch(endpoint, call);
                    reply.addProperty("status", "1000");
                    reply.addProperty("message", "");
                    reply.add("result", result);
                } catch (Refusal refusal) {
                    reply.addProperty("status", refusal.status);
                    reply.addProperty("message", refusal.getMessage());
                }
            }
            send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private JsonElement dispatch(String endpoint, Call call) {
        switch (endpoint) {
            case "GetVisitor": return new JsonPrimitive(members.getVisitor());
            case "Version": return version(call.query("app_version"));
            case "Activity":
            case "New": return absolute(banners.get(endpoint));
            case "RegPushToken": return members.regPushToken(call);
            case "RegUser": return members.regUser(call);
            case "Login": return members.login(call);
            case "Logout": return members.logout(call);
            case "CheckToken": return members.checkToken(call);
            case "Forget": return members.forget(call);
            case "UpdateUser": return members.updateUser(call);
            case "Coupon": return absolute(members.coupons(call));
            case "GetStore": return queue.getStore();
            case "Channel": return queue.channel(call);
            case "SingleChannel": return queue.singleChannel(call);
            case "Ticking": return queue.ticking(call);
            case "QueryNoByTicket": return queue.queryNoByTicket(call);
            case "queryNo": return queue.queryNo(call);
            case "GetProduct": return absolute(orders.getProduct(call));
            case "AppMenuOrder": return orders.appMenuOrder(call);
            case "queryOrderStatus": return orders.queryOrderStatus(call);
            case "deleteOrder": return orders.deleteOrder(call);
            default: throw new Refusal("查無此功能");
        }
    }

    private JsonObject version(String appVersion) {
        JsonObject result = new JsonObject();
        boolean older = compareVersions(appVersion, currentVersion) < 0;
        result.addProperty("url", older ? updateUrl : "");
        result.addProperty("notification", older ? "新版本 " + currentVersion + " 已推出，請更新後使用。" : "");
        result.addProperty("is_Update", older && updateForced ? "Y" : "N");
        return result;
    }

    /** Compares dotted numbers; a version that is not numbers counts as current. */
    private static int compareVersions(String a, String b) {
        if (a == null || !a.matches("\\d+(\\.\\d+)*"))
            return 0;
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (diff != 0)
                return diff;
        }
        return 0;
    }

    /** A copy in which every string starting with "/img/" becomes a URL on this server. */
    private JsonElement absolute(JsonElement element) {
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString() && element.getAsString().startsWith("/img/"))
            return new JsonPrimitive(origin + element.getAsString());
        if (element.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement item : element.getAsJsonArray())
                copy.add(absolute(item));
            return copy;
        }
        if (element.isJsonObject()) {
            JsonObject copy = new JsonObject();
            for (Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet())
                copy.add(entry.getKey(), absolute(entry.getValue()));
            return copy;
        }
        return element;
    }

    /** /img/RRGGBB.png is a solid 600x300 picture of that colour. */
    private static void serveImage(HttpExchange exchange, String name) throws IOException {
        if (!name.matches("[0-9A-Fa-f]{6}\\.png")) {
            send(exchange, 404, "text/plain; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        BufferedImage image = new BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(Integer.parseInt(name.substring(0, 6), 16)).getRGB();
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static Map<String, String> parseQuery(String raw) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        if (raw == null)
            return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    private static JsonObject parseBody(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            bytes.write(buffer, 0, n);
        try {
            JsonElement body = JsonParser.parseString(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            return body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static JsonElement read(File dir, String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8));
    }

    /** Decrypts an AESClass value; a value that does not decrypt is taken as plain text. */
    static String decrypt(String value) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(AES_IV.getBytes(StandardCharsets.UTF_8)));
            return new String(cipher.doFinal(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return value;
        }
    }

    /** One request: its query, its JSON body ({} when none) and its Token header (null when none). */
    static class Call {
        Map<String, String> query;
        JsonObject body;
        String token;

        /** A query parameter, "" when absent. */
        String query(String name) {
            String value = query.get(name);
            return value == null ? "" : value;
        }

        /** A body string, "" when absent or not a string. */
        String body(String name) {
            JsonElement value = body.get(name);
            return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
        }

        /** A body number, -1 when absent or not a number. */
        int number(String name) {
            try {
                return body.get(name).getAsInt();
            } catch (RuntimeException e) {
                return -1;
            }
        }

        /** A body array, empty when absent. */
        JsonArray array(String name) {
            JsonElement value = body.get(name);
            return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
        }

        /** A body string sent through AESClass, decrypted. */
        String secret(String name) {
            return decrypt(body(name));
        }
    }

    /** A refusal: any status but "1000", with the message the app shows. */
    static class Refusal extends RuntimeException {
        final String status;

        Refusal(String status, String message) {
            super(message);
            this.status = status;
        }

        Refusal(String message) {
            this("1002", message);
        }
    }
}
