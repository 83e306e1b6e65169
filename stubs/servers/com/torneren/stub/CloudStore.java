/*
 * STAND-IN part of the cloud server (see CloudStub): its in-memory store.
 */
package com.torneren.stub;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * The cloud stand-in's in-memory data, shared by all endpoints (see {@link CloudStub}). Accounts,
 * SMS codes and login tokens live here; other areas keep their collections in {@link #table}.
 */
public class CloudStore {
    /** The server's own address, for the links it hands out. */
    public volatile String baseUrl;

    /** An account. {@link #extra} holds further user-info fields other areas keep up to date. */
    public static class User {
        public String uin;
        public String phone;
        public String password;
        public String wechatId;
        public String nick;
        public String headUrl = "";
        public JSONObject car;
        public final Map<String, Object> extra = new LinkedHashMap<>();

        /** The user-info JSON the app stores and shows. */
        public JSONObject toJson() {
            JSONObject json = new JSONObject(true);
            json.put("uin", uin);
            json.put("nick", nick);
            json.put("head_url", headUrl);
            json.put("share_num", 0);
            json.put("collect_num", 0);
            json.put("fans_num", 0);
            json.put("attention_num", 0);
            json.putAll(extra);
            if (car != null) {
                json.put("car", car);
            }
            return json;
        }
    }

    /** uin -> account. */
    public final Map<String, User> users = new LinkedHashMap<>();
    /** phone -> the last SMS code sent to it. */
    public final Map<String, String> smsCodes = new HashMap<>();
    /** token -> uin. */
    public final Map<String, String> tokens = new HashMap<>();

    private final Map<String, Object> tables = new HashMap<>();
    private int nextUin = 10001;

    /** A collection of another area, made on first use, e.g. {@code table("posts", ArrayList::new)}. */
    @SuppressWarnings("unchecked")
    public synchronized <T> T table(String name, Supplier<T> maker) {
        Object table = tables.get(name);
        if (table == null) {
            table = maker.get();
            tables.put(name, table);
        }
        return (T) table;
    }

    public synchronized User addUser(String phone, String password) {
        User user = new User();
        user.uin = String.valueOf(nextUin++);
        user.phone = phone;
        user.password = password;
        user.nick = phone == null ? "user" + user.uin : "user" + phone.substring(Math.max(0, phone.length() - 4));
        users.put(user.uin, user);
        return user;
    }

    public synchronized User findByPhone(String phone) {
        for (User user : users.values()) {
            if (phone != null && phone.equals(user.phone)) {
                return user;
            }
        }
        return null;
    }

    public synchronized User findByWechat(String wechatId) {
        for (User user : users.values()) {
            if (wechatId != null && wechatId.equals(user.wechatId)) {
                return user;
            }
        }
        return null;
    }

    /** The user a login token belongs to, or null. */
    public synchronized User userByToken(String token) {
        String uin = token == null ? null : tokens.get(token);
        return uin == null ? null : users.get(uin);
    }

    /** Issues a new token for user; the login reply data {"token", "uin"}. */
    public synchronized JSONObject login(User user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user.uin);
        JSONObject data = new JSONObject(true);
        data.put("token", token);
        data.put("uin", user.uin);
        return data;
    }
}
