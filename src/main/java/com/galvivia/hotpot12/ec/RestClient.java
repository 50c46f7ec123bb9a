package com.galvivia.hotpot12.ec;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One HTTP request to the app server. Requests run one at a time on a background thread, in the
 * order execute() was called, and both callbacks run on the main thread.
 */
public class RestClient {

    private static final String TAG = "RestClient";
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private Context context;
    private String method;
    private String apiCode;
    private String url;
    private String body;
    private Result result;

    /**
     * Success gets {"code": HTTP status, "data": reply JSON} for status 200 and
     * {"code": HTTP status, "error": reply text} otherwise. Fail means the request did not
     * complete (no connection, I/O error).
     */
    public interface Result {
        void Success(String data);

        void Fail(String error);
    }

    public RestClient(Context context, String method, String apiCode, String url, String body, Result result) {
        this.context = context;
        this.method = method;
        this.apiCode = apiCode;
        this.url = url;
        this.body = body;
        this.result = result;
    }

    public void execute() {
        // The member token wins over the visitor token; with neither, no Token header is sent.
        String memberToken = PreferenceManager.getMemberToken(context);
        final String token = memberToken.equals("") ? PreferenceManager.getVisitorToken(context) : memberToken;
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String data = request(token);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            result.Success(data);
                        }
                    });
                } catch (final Exception e) {
                    Log.e(TAG, e.toString());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            result.Fail(e.toString());
                        }
                    });
                }
            }
        });
    }

    private String request(String token) throws Exception {
        // The hotpot.server property points every call at another server, keeping path and query.
        URL target = new URL(url);
        String server = System.getProperty("hotpot.server");
        if (server != null && !server.equals("")) {
            target = new URL(server.replaceAll("/+$", "") + target.getFile());
        }

        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);

            if (!token.equals("")) {
                connection.setRequestProperty("Token", token);
            }
            connection.setRequestProperty("Api-Code", apiCode);

            if (method.equals(API.POST)) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }

            int code = connection.getResponseCode();
            String text = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());

            JSONObject envelope = new JSONObject();
            envelope.put("code", code);
            if (code == 200) {
                envelope.put("data", parse(text));
            } else {
                envelope.put("error", text);
            }
            return envelope.toString();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The reply as a JSON object or array, or the text itself when it is not one.
     */
    private Object parse(String text) {
        try {
            JSONTokener tokener = new JSONTokener(text.trim());
            Object value = tokener.nextValue();
            if ((value instanceof JSONObject || value instanceof JSONArray) && !tokener.more()) {
                return value;
            }
        } catch (JSONException e) {
            // not JSON, handed on as text
        }
        return text;
    }

    private String read(InputStream in) throws Exception {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        return buffer.toString("UTF-8");
    }
}
