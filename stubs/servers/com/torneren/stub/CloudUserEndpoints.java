/*
 * STAND-IN part of the cloud server (see CloudStub): accounts, SMS codes, login and WeChat binding.
 */
package com.torneren.stub;

import com.alibaba.fastjson.JSONObject;
import com.torneren.stub.CloudStub.Reply;
import com.torneren.stub.CloudStub.Request;
import com.torneren.stub.CloudStore.User;

import java.util.Random;

/**
 * The cloud stand-in's account calls (see {@link CloudStub}): login, SMS codes, setting a
 * password, WeChat binding and user info.
 */
final class CloudUserEndpoints {

    static final int CODE_MISSING = 1000;
    static final int CODE_WRONG_PASSWORD = 1001;
    static final int CODE_BAD_PHONE = 1002;
    static final int CODE_WRONG_SMS = 1003;
    static final int CODE_NO_USER = 1004;
    static final int CODE_WECHAT_UNBOUND = 101;
    /** Milliseconds before another code may be asked for. */
    static final String RESEND_TIME = "60000";

    private static final Random RANDOM = new Random();

    private CloudUserEndpoints() {
    }

    static void install(final CloudStub stub) {
        final CloudStore store = stub.store;

        stub.on("/user/login", request -> {
            Reply missing = require(request, "account", "passwd");
            if (missing != null) {
                return missing;
            }
            User user = store.findByPhone(request.param("account"));
            if (user == null || user.password == null || !user.password.equals(request.param("passwd"))) {
                return Reply.fail(CODE_WRONG_PASSWORD, "Wrong account or password");
            }
            return Reply.ok("Logged in", store.login(user));
        });

        stub.on("/user/sendSmsCode", request -> {
            String phone = request.param("phone");
            if (phone == null || !phone.matches("[0-9]{5,15}")) {
                return Reply.fail(CODE_BAD_PHONE, "Invalid phone number");
            }
            String code = String.format("%06d", RANDOM.nextInt(1000000));
            store.smsCodes.put(phone, code);
            stub.log("SMS to " + phone + ": your code is " + code);
            JSONObject data = new JSONObject();
            data.put("resend_time", RESEND_TIME);
            return Reply.ok("Code sent", data);
        });

        stub.on("/user/register", request -> {
            Reply missing = require(request, "phone", "passwd", "vcode");
            if (missing != null) {
                return missing;
            }
            String phone = request.param("phone");
            if (!takeCode(store, phone, request.param("vcode"))) {
                return Reply.fail(CODE_WRONG_SMS, "Wrong or expired code");
            }
            User user = store.findByPhone(phone);
            if (user == null) {
                user = store.addUser(phone, null);
            }
            user.password = request.param("passwd");
            return Reply.ok("Password set", null);
        });

        stub.on("/user/bindWechat", request -> {
            // The WeChat authorisation code stands for the WeChat identity here.
            Reply missing = require(request, "code", "bind_action");
            if (missing != null) {
                return missing;
            }
            String wechatId = "wx:" + request.param("code");
            String action = request.param("bind_action");
            User user = store.findByWechat(wechatId);
            if ("1".equals(action)) {
                if (user == null) {
                    return Reply.fail(CODE_WECHAT_UNBOUND, "Bind a phone number to finish the WeChat login");
                }
            } else if ("2".equals(action)) {
                missing = require(request, "phone", "passwd");
                if (missing != null) {
                    return missing;
                }
                String phone = request.param("phone");
                boolean codeNeeded = !request.has("region") || "0".equals(request.param("region"));
                if (codeNeeded && !takeCode(store, phone, request.param("vcode"))) {
                    return Reply.fail(CODE_WRONG_SMS, "Wrong or expired code");
                }
                User phoneUser = store.findByPhone(phone);
                if (phoneUser == null) {
                    phoneUser = store.addUser(phone, null);
                }
                if (user != null && user != phoneUser) {
                    user.wechatId = null;
                }
                user = phoneUser;
                user.password = request.param("passwd");
                user.wechatId = wechatId;
            } else if ("0".equals(action)) {
                if (user == null) {
                    user = store.addUser(null, null);
                    user.wechatId = wechatId;
                }
            } else {
                return Reply.fail(CODE_MISSING, "Unknown bind_action");
            }
            return Reply.ok("Logged in", store.login(user));
        });

        stub.on("/user/info", request -> {
            User user = store.users.get(request.param("uin"));
            if (user == null) {
                return Reply.fail(CODE_NO_USER, "No such user");
            }
            return Reply.ok(user.toJson());
        });
    }

    /** A failure naming the first missing parameter, or null when all are there. */
    static Reply require(Request request, String... names) {
        for (String name : names) {
            if (!request.has(name)) {
                return Reply.fail(CODE_MISSING, "Missing " + name);
            }
        }
        return null;
    }

    /** True (and the code is used up) when code is the last one sent to phone. */
    private static boolean takeCode(CloudStore store, String phone, String code) {
        String sent = store.smsCodes.get(phone);
        if (sent == null || !sent.equals(code)) {
            return false;
        }
        store.smsCodes.remove(phone);
        return true;
    }
}
