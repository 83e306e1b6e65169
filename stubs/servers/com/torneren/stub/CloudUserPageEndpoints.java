/*
 * STAND-IN part of the cloud server (see CloudStub): user pages, avatars, cars, fans and follows.
 */
package com.torneren.stub;

import com.alibaba.fastjson.JSONObject;
import com.torneren.stub.CloudStub.Reply;
import com.torneren.stub.CloudStub.Upload;
import com.torneren.stub.CloudStore.User;

import java.util.ArrayList;
import java.util.List;

/**
 * The cloud stand-in's calls of the profile and home pages (see {@link CloudStub}): avatar
 * upload (served under /files/), editing the user (nickname, car), the car series, fans and
 * following. Follows are kept in the table "follows" as {fan uin, followed uin} pairs; there is no
 * follow call in the app, so {@link #follow} adds one (a seeded relation).
 */
public final class CloudUserPageEndpoints {

    static final int CODE_NOT_LOGGED_IN = 401;
    static final int PAGE_SIZE = 20;
    private static final String[][] CAR_SERIES = {{"1", "Golf"}, {"2", "Civic"}, {"3", "Model 3"}, {"4", "Corolla"}};

    private CloudUserPageEndpoints() {
    }

    static List<String[]> follows(CloudStore store) {
        return store.table("follows", ArrayList::new);
    }

    static List<JSONObject> cars(CloudStore store) {
        List<JSONObject> cars = store.table("cars", ArrayList::new);
        if (cars.isEmpty()) {
            for (String[] series : CAR_SERIES) {
                JSONObject car = new JSONObject(true);
                car.put("series_id", series[0]);
                car.put("series_name", series[1]);
                cars.add(car);
            }
        }
        return cars;
    }

    /** fan follows target; their fans and following counts follow. */
    public static void follow(CloudStore store, User fan, User target) {
        synchronized (store) {
            follows(store).add(new String[]{fan.uin, target.uin});
            count(store, fan);
            count(store, target);
        }
    }

    private static void count(CloudStore store, User user) {
        int fans = 0;
        int following = 0;
        for (String[] pair : follows(store)) {
            fans += pair[1].equals(user.uin) ? 1 : 0;
            following += pair[0].equals(user.uin) ? 1 : 0;
        }
        user.extra.put("fans_num", fans);
        user.extra.put("attention_num", following);
    }

    static void install(final CloudStub stub) {
        final CloudStore store = stub.store;

        stub.on("/upload/file", request -> {
            User user = store.userByToken(request.token);
            if (user == null) {
                return Reply.fail(CODE_NOT_LOGGED_IN, "Please log in");
            }
            Upload img = request.files.get("img");
            if (!"1".equals(request.param("type")) || img == null || img.bytes.length == 0) {
                return Reply.fail(CloudUserEndpoints.CODE_MISSING, "Missing img");
            }
            String name = img.fileName.contains(".") ? img.fileName.substring(img.fileName.lastIndexOf('.')) : ".jpg";
            String path = "/files/avatar-" + user.uin + "-" + System.nanoTime() + name;
            stub.files.put(path, img.bytes);
            user.headUrl = stub.getBaseUrl() + path;
            JSONObject data = new JSONObject();
            data.put("head_url", user.headUrl);
            return Reply.ok("Avatar saved", data);
        });

        stub.on("/user/editUser", request -> {
            User user = store.userByToken(request.token);
            if (user == null) {
                return Reply.fail(CODE_NOT_LOGGED_IN, "Please log in");
            }
            if (request.has("nick")) {
                user.nick = request.param("nick");
            } else if (request.has("series_id")) {
                JSONObject chosen = null;
                for (JSONObject car : cars(store)) {
                    if (car.getString("series_id").equals(request.param("series_id"))) {
                        chosen = car;
                    }
                }
                if (chosen == null) {
                    return Reply.fail(CloudUserEndpoints.CODE_MISSING, "No such car");
                }
                user.car = chosen;
            } else {
                return Reply.fail(CloudUserEndpoints.CODE_MISSING, "Nothing to change");
            }
            return Reply.ok("Saved", user.toJson());
        });

        stub.on("/car/list", request -> Reply.ok(cars(store)));

        stub.on("/user/relationList", request -> {
            String uin = request.param("uin");
            boolean fans = "100".equals(request.param("type"));
            List<JSONObject> users = new ArrayList<>();
            for (String[] pair : follows(store)) {
                if ((fans ? pair[1] : pair[0]).equals(uin)) {
                    users.add(store.users.get(fans ? pair[0] : pair[1]).toJson());
                }
            }
            return Reply.ok(page(users, request.param("page"), PAGE_SIZE));
        });
    }

    /** One page (from 1) of size rows. */
    static <T> List<T> page(List<T> rows, String page, int size) {
        int number;
        try {
            number = Math.max(1, Integer.parseInt(page));
        } catch (RuntimeException e) {
            number = 1;
        }
        int from = Math.min(rows.size(), (number - 1) * size);
        return new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + size)));
    }
}
