/*
 * STAND-IN for the app's cloud server (not part of this project): its HTTP front on 127.0.0.1.
 */
package com.torneren.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the app's cloud server (which is not part of this project): a small working
 * replacement in plain Java (com.sun.net.httpserver + fastjson) on 127.0.0.1. Every reply is
 * {"code": 0 on success, "msg": text, "data": payload}. Its state lives in memory
 * ({@link CloudStore}); each call does its work on that store. What a real server would send
 * elsewhere (SMS codes) is printed to {@link #out}.
 *
 * Start: {@code main [port]} (default 8090) for a run, {@link #start(int)} in-process for tests
 * (port 0 picks a free one; point the app at {@link #getBaseUrl()}).
 *
 * Endpoints: each area has a class with {@code static void install(CloudStub stub)} calling
 * {@link #on(String, Endpoint)} per path; {@link #installEndpoints()} lists those classes.
 */
public class CloudStub {

    /** Handles one path. Runs with the store locked, so it may read and change it freely. */
    public interface Endpoint {
        Reply handle(Request request);
    }

    public final CloudStore store = new CloudStore();
    /** Where the stand-in writes what it "sends" (SMS codes) and its log. */
    public volatile PrintStream out = System.out;

    private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();
    /** Files served as they are (downloads), by path such as "/files/app.apk". */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private HttpServer server;

    public CloudStub() {
        installEndpoints();
    }

    private void installEndpoints() {
        CloudUserEndpoints.install(this);
        CloudSocialEndpoints.install(this);
        CloudRouteEndpoints.install(this);
        CloudUserPageEndpoints.install(this);
        CloudAccelerateEndpoints.install(this);
        CloudUpdateEndpoints.install(this);
        CloudPortalEndpoints.install(this);
    }

    /** Registers the endpoint of a path such as "/user/login" (no query). */
    public void on(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    public void log(String line) {
        out.println("[cloud] " + line);
        out.flush();
    }

    /** Starts a stand-in on 127.0.0.1:port (0: a free port). */
    public static CloudStub start(int port) throws IOException {
        CloudStub stub = new CloudStub();
        stub.listen(port);
        return stub;
    }

    public void listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        store.baseUrl = getBaseUrl();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange);
            Endpoint endpoint = endpoints.get(request.path);
            byte[] file = files.get(request.path);
            if (file != null) {
                reply = Reply.file(file, URLConnection.guessContentTypeFromName(request.path));
            } else if (endpoint == null) {
                reply = Reply.fail(404, "No such call: " + request.path);
            } else {
                synchronized (store) {
                    reply = endpoint.handle(request);
                }
            }
        } catch (RuntimeException e) {
            log("error: " + e);
            reply = Reply.fail(500, "Server error");
        }
        byte[] body = reply.body;
        String type = reply.msg;
        if (body == null) {
            JSONObject json = new JSONObject(true);
            json.put("code", reply.code);
            json.put("msg", reply.msg);
            json.put("data", reply.data);
            body = JSON.toJSONString(json).getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }

    /** A reply: code 0 is success; data is turned into JSON (a bean, map, list, string...). */
    public static class Reply {
        public final int code;
        public final String msg;
        public final Object data;
        /** Raw bytes sent as they are (msg: their MIME type) instead of a JSON reply. */
        public byte[] body;

        public Reply(int code, String msg, Object data) {
            this.code = code;
            this.msg = msg;
            this.data = data;
        }

        public static Reply ok(String msg, Object data) {
            return new Reply(0, msg, data);
        }

        public static Reply ok(Object data) {
            return new Reply(0, "", data);
        }

        public static Reply fail(int code, String msg) {
            return new Reply(code, msg, null);
        }

        /** A file's bytes. */
        public static Reply file(byte[] bytes, String mime) {
            Reply reply = new Reply(0, mime == null ? "application/octet-stream" : mime, null);
            reply.body = bytes;
            return reply;
        }
    }

    /** A parsed request: query, form and multipart text fields in {@link #params}, files in {@link #files}. */
    public static class Request {
        public final String path;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, Upload> files = new HashMap<>();
        public final String token;

        Request(HttpExchange exchange) throws IOException {
            path = exchange.getRequestURI().getPath();
            token = exchange.getRequestHeaders().getFirst("token");
            parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9));
            } else if (body.length > 0) {
                parseQuery(new String(body, StandardCharsets.UTF_8));
            }
        }

        public String param(String name) {
            return params.get(name);
        }

        public boolean has(String name) {
            String value = params.get(name);
            return value != null && !value.isEmpty();
        }

        private void parseQuery(String query) throws IOException {
            if (query == null || query.isEmpty()) {
                return;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }

        private void parseMultipart(byte[] body, String boundary) {
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, delimiter, 0);
            while (start >= 0) {
                int partStart = start + delimiter.length + 2;
                int next = indexOf(body, delimiter, partStart);
                if (next < 0 || partStart >= body.length) {
                    break;
                }
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
                String headers = new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
                byte[] content = new byte[next - 2 - (headerEnd + 4)];
                System.arraycopy(body, headerEnd + 4, content, 0, content.length);
                String name = attribute(headers, "name");
                String fileName = attribute(headers, "filename");
                if (fileName == null) {
                    params.put(name, new String(content, StandardCharsets.UTF_8));
                } else {
                    String mime = null;
                    for (String line : headers.split("\r\n")) {
                        if (line.toLowerCase().startsWith("content-type:")) {
                            mime = line.substring(13).trim();
                        }
                    }
                    files.put(name, new Upload(fileName, mime, content));
                }
                start = next;
            }
        }

        private static String attribute(String headers, String key) {
            String marker = " " + key + "=\"";
            int i = headers.indexOf(marker);
            if (i < 0) {
                marker = ";" + key + "=\"";
                i = headers.indexOf(marker);
            }
            if (i < 0) {
                return null;
            }
            int from = i + marker.length();
            return headers.substring(from, headers.indexOf('"', from));
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        }
    }

    /** An uploaded file part. */
    public static class Upload {
        public final String fileName;
        public final String mime;
        public final byte[] bytes;

        Upload(String fileName, String mime, byte[] bytes) {
            this.fileName = fileName;
            this.mime = mime;
            this.bytes = bytes;
        }
    }

    /**
     * Runs the stand-in until killed: {@code [port [phone password]...]} (default port 8090); each
     * phone/password pair becomes an account.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        CloudStub stub = start(port);
        for (int i = 1; i + 1 < args.length; i += 2) {
            CloudStore.User user = stub.store.addUser(args[i], args[i + 1]);
            stub.log("account " + user.phone + " (uin " + user.uin + ")");
        }
        stub.log("cloud server stand-in on " + stub.getBaseUrl());
    }
}
