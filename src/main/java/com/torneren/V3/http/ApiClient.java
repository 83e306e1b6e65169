/*
 * Synchronous HTTP client for the cloud server, built on HttpURLConnection. get, post and upload
 * each open a connection through open, which sets timeouts, turns off caching and adds the login
 * headers. They then send their request and hand the connection to read, which drains the reply
 * and passes it to parse. Any IOException along the way becomes a null result. The server address
 * is cached in a volatile field that is loaded lazily from preferences, and setBaseUrl updates the
 * cache and the preferences together.
 */
package com.torneren.V3.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torneren.V3.TornerenApplication;
import com.torneren.V3.model.HttpResult;
import com.torneren.V3.user.account.UserSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;

/**
 * Talks to the cloud server. Every call is synchronous (callers run it on a background thread)
 * and returns the server's reply as an {@link HttpResult}, or null when the server could not be
 * reached or sent no valid reply. The signed-in user's token and uin go with each request as the
 * headers "token" and "uin".
 */
public final class ApiClient {

    /** The server's address when the setting holds none. */
    public static final String DEFAULT_BASE_URL = "http://127.0.0.1:8090";

    private static final String PREFS = "server_settings";
    private static final String KEY_BASE_URL = "base_url";
    /**
     * Milliseconds, applied separately to connecting and to each read, so a slow reply can take
     * longer than this in total.
     */
    private static final int TIMEOUT = 15000;

    /**
     * Volatile so that a value set on one thread is seen by requests running on other threads;
     * null means not loaded yet.
     */
    private static volatile String baseUrl;

    private ApiClient() {
    }

    /**
     * The server's address: the stored setting, else {@link #DEFAULT_BASE_URL}.
     */
    public static String getBaseUrl() {
        if (baseUrl == null) {
            Context context = TornerenApplication.getInstance();
            // Before the application object exists there is no preferences store, so the default
            // is used.
            String stored = context == null ? null
                    : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_BASE_URL, null);
            // The result is cached, so an address read as the default here stays in use until
            // setBaseUrl is called.
            baseUrl = TextUtils.isEmpty(stored) ? DEFAULT_BASE_URL : stored;
        }
        return baseUrl;
    }

    /**
     * Stores the server's address (e.g. "http://127.0.0.1:8090"); null or empty restores the default.
     */
    public static void setBaseUrl(Context context, String url) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        if (TextUtils.isEmpty(url)) {
            editor.remove(KEY_BASE_URL);
            // The cache changes at once, while apply writes the file in the background.
            baseUrl = DEFAULT_BASE_URL;
        } else {
            editor.putString(KEY_BASE_URL, url);
            baseUrl = url;
        }
        editor.apply();
    }

    /**
     * The full address of a server path such as "/user/login".
     */
    public static String url(String path) {
        String base = getBaseUrl();
        // Drops one slash when both sides have one: a base ending in "/" plus "/user/login" gives
        // a single slash before "user".
        if (base.endsWith("/") && path.startsWith("/")) {
            return base + path.substring(1);
        }
        return base + path;
    }

    /**
     * GET with the params in the query. A path may already end with "?" (e.g.
     * "/miniClient/allTopList?").
     */
    public static HttpResult get(String path, Map<String, String> params) {
        String query = encode(params);
        String address = url(path);
        // An empty query leaves the address untouched, so no bare "?" is added.
        if (!query.isEmpty()) {
            // A path ending in "?" or "&" takes the query directly, one that already holds a "?"
            // gets "&", and any other path gets "?". E.g. "/a?b=2" with "x=1" becomes
            // "/a?b=2&x=1".
            address += (address.endsWith("?") || address.endsWith("&")) ? query
                    : (address.contains("?") ? "&" : "?") + query;
        }
        try {
            HttpURLConnection connection = open(address);
            connection.setRequestMethod("GET");
            return read(connection);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * POST with the params form-encoded.
     */
    public static HttpResult post(String path, Map<String, String> params) {
        try {
            HttpURLConnection connection = open(url(path));
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // A null map gives an empty body; the bytes are UTF-8 to match the charset declared
            // above.
            byte[] body = encode(params).getBytes("UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            return read(connection);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * POST as multipart/form-data: the text fields, then one file part.
     */
    public static HttpResult upload(String path, Map<String, String> fields, String fileField,
                                    String fileName, String mime, File file) {
        // A random UUID without dashes makes it unlikely that the boundary text occurs inside the
        // file.
        String boundary = "----torneren" + UUID.randomUUID().toString().replace("-", "");
        try {
            HttpURLConnection connection = open(url(path));
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Chunked streaming sends the file in 64 KiB chunks instead of buffering it whole to
            // work out a length.
            connection.setChunkedStreamingMode(64 * 1024);
            OutputStream out = connection.getOutputStream();
            if (fields != null) {
                for (Map.Entry<String, String> field : fields.entrySet()) {
                    if (field.getValue() == null) {
                        continue;
                    }
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                            + field.getKey() + "\"\r\n\r\n" + field.getValue() + "\r\n").getBytes("UTF-8"));
                }
            }
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField
                    + "\"; filename=\"" + fileName + "\"\r\nContent-Type: " + mime + "\r\n\r\n").getBytes("UTF-8"));
            InputStream in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            // The closing delimiter ends with "--", which tells the server no more parts follow.
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            out.close();
            return read(connection);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads a reply {"code":..,"msg":..,"data":..}; data comes back as JSON text (or the plain
     * string it holds). Null when the text is no such reply.
     */
    private static HttpResult parse(String text) {
        try {
            JSONObject json = JSON.parseObject(text);
            // A reply without a "code" key is treated as no reply at all.
            if (json == null || !json.containsKey("code")) {
                return null;
            }
            Object data = json.get("data");
            // A string data value is kept as it is; an object or array is serialised back to JSON
            // text, so {"id":1} arrives as that text.
            String dataText = data == null ? null : (data instanceof String ? (String) data : JSON.toJSONString(data));
            return new HttpResult(json.getIntValue("code"), json.getString("msg"), dataText);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static HttpURLConnection open(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setUseCaches(false);
        Context context = TornerenApplication.getInstance();
        // The headers are added only while a user is logged in; requests made without a login go
        // without them.
        if (context != null && UserSession.isLogin(context)) {
            connection.setRequestProperty("token", UserSession.getToken(context));
            connection.setRequestProperty("uin", UserSession.getUin(context));
        }
        return connection;
    }

    private static HttpResult read(HttpURLConnection connection) throws IOException {
        try {
            int status = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream, so the server's JSON body
            // for a failure still reaches parse.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                // getErrorStream can return null when the server sent no body.
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return parse(bytes.toString("UTF-8"));
        } finally {
            // Runs even when reading throws, so the connection is released before the IOException
            // reaches the caller.
            connection.disconnect();
        }
    }

    private static String encode(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        if (params == null) {
            // A null map encodes to the empty string, which get treats as no query.
            return "";
        }
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (param.getValue() == null) {
                    continue;
                }
                if (builder.length() > 0) {
                    builder.append('&');
                }
                // Keys and values are URL-encoded with spaces becoming "+": {a="1 2", b=null,
                // c="x"} gives "a=1+2&c=x", in the map's iteration order.
                builder.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this only turns the checked exception into an
            // unchecked one.
            throw new IllegalStateException(e);
        }
        return builder.toString();
    }
}
