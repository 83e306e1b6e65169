/*
 * STAND-IN part of the cloud server (see CloudStub): acceleration records and leaderboards.
 */
package com.torneren.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torneren.stub.CloudStub.Reply;
import com.torneren.stub.CloudStub.Upload;
import com.torneren.stub.CloudStore.User;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The cloud stand-in's 0–100 km/h calls (see {@link CloudStub}): upload a test (time, car,
 * samples, screenshot served under /files/), a test's detail (how many tests it beats, the top
 * times, comparisons), the total and weekly leaderboards and the user's own tests, 10 a page.
 * Tests live in the table "acc_tests"; a user's best one is in the user info (acc_id, acc_score).
 */
public final class CloudAccelerateEndpoints {

    static final int PAGE_SIZE = 10;
    static final long WEEK = 7L * 24 * 3600 * 1000;

    private CloudAccelerateEndpoints() {
    }

    public static List<JSONObject> tests(CloudStore store) {
        return store.table("acc_tests", ArrayList::new);
    }

    /** Adds a test of user (time in ms, taken at date ms); the upload call does the same. */
    public static JSONObject addTest(CloudStore store, User user, long millis, long date, JSONArray samples, String picUrl) {
        List<JSONObject> tests = tests(store);
        JSONObject test = new JSONObject(true);
        test.put("id", (long) tests.size() + 1);
        test.put("uin", user.uin);
        test.put("nick", user.nick);
        test.put("series_name", user.car == null ? "" : user.car.getString("series_name"));
        test.put("millis", millis);
        test.put("score", seconds(millis));
        long[] marks = {0, -1, -1, millis};
        for (int i = 0; samples != null && i < samples.size(); i++) {
            JSONObject sample = samples.getJSONObject(i);
            double vss = sample.getIntValue("type") == 0 ? parse(sample.getString("vss")) : -1;
            long time = (long) parse(sample.getString("time"));
            if (vss >= 30 && marks[1] < 0) {
                marks[1] = time;
            }
            if (vss >= 60 && marks[2] < 0) {
                marks[2] = time;
            }
        }
        marks[1] = marks[1] < 0 ? millis / 3 : marks[1];
        marks[2] = marks[2] < 0 ? millis * 2 / 3 : marks[2];
        for (int i = 1; i <= 3; i++) {
            test.put("score" + i, seconds(marks[i] - marks[i - 1]));
        }
        test.put("time", date);
        test.put("miniPicUrl", picUrl);
        test.put("obd_data", samples == null ? new JSONArray() : samples);
        tests.add(test);
        Object best = user.extra.get("acc_id");
        if (best == null || millis < tests.get(((Number) best).intValue() - 1).getLongValue("millis")) {
            user.extra.put("acc_id", test.getLongValue("id"));
            user.extra.put("acc_score", test.getString("score"));
        }
        return test;
    }

    static void install(final CloudStub stub) {
        final CloudStore store = stub.store;

        stub.on("/miniClient/upload", request -> {
            User user = store.userByToken(request.token);
            if (user == null) {
                return Reply.fail(CloudUserPageEndpoints.CODE_NOT_LOGGED_IN, "Please log in");
            }
            Upload pic = request.files.get("pic");
            long millis = (long) parse(request.param("time"));
            if (user.car == null || pic == null || millis <= 0) {
                return Reply.fail(CloudUserEndpoints.CODE_MISSING, "Missing time, car or picture");
            }
            String path = "/files/acc-" + (tests(store).size() + 1) + ".jpg";
            stub.files.put(path, pic.bytes);
            JSONObject test = addTest(store, user, millis, System.currentTimeMillis(),
                    JSON.parseArray(request.param("obd_data")), stub.getBaseUrl() + path);
            return Reply.ok("Uploaded", detail(store, test));
        });

        stub.on("/miniClient/detail", request -> {
            long id = (long) parse(request.param("id"));
            if (id < 1 || id > tests(store).size()) {
                return Reply.fail(CloudUserEndpoints.CODE_MISSING, "No such test");
            }
            return Reply.ok(detail(store, tests(store).get((int) id - 1)));
        });

        stub.on("/miniClient/allTopList", request -> Reply.ok(page(ranked(store, 0, null), request.param("pageNo"))));

        stub.on("/miniClient/weekTopList", request ->
                Reply.ok(page(ranked(store, System.currentTimeMillis() - WEEK, null), request.param("pageNo"))));

        stub.on("/miniClient/myTestList", request -> {
            User user = store.userByToken(request.token);
            if (user == null) {
                return Reply.fail(CloudUserPageEndpoints.CODE_NOT_LOGGED_IN, "Please log in");
            }
            List<JSONObject> own = ranked(store, 0, user.uin);
            own.sort(Comparator.comparingLong((JSONObject t) -> t.getLongValue("time")).reversed());
            return Reply.ok(page(own, request.param("pageNo")));
        });
    }

    /** Tests since a date (of one user, or all), fastest first, as leaderboard rows. */
    private static List<JSONObject> ranked(CloudStore store, long since, String uin) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject test : tests(store)) {
            if (test.getLongValue("time") >= since && (uin == null || uin.equals(test.getString("uin")))) {
                rows.add(row(test));
            }
        }
        rows.sort(Comparator.comparingLong(t -> t.getLongValue("millis")));
        return rows;
    }

    private static JSONObject row(JSONObject test) {
        JSONObject row = new JSONObject(true);
        for (String key : new String[]{"id", "nick", "series_name", "score", "time", "millis"}) {
            row.put(key, test.get(key));
        }
        return row;
    }

    private static JSONObject page(List<JSONObject> rows, String pageNo) {
        JSONObject data = new JSONObject();
        data.put("testList", CloudUserPageEndpoints.page(rows, pageNo, PAGE_SIZE));
        return data;
    }

    private static JSONObject detail(CloudStore store, JSONObject test) {
        long millis = test.getLongValue("millis");
        List<JSONObject> all = tests(store);
        int slower = 0, sameCar = 0, sameCarSlower = 0, close = 0;
        for (JSONObject other : all) {
            long time = other.getLongValue("millis");
            slower += time > millis ? 1 : 0;
            close += Math.abs(time - millis) <= 500 ? 1 : 0;
            if (other.getString("series_name").equals(test.getString("series_name"))) {
                sameCar++;
                sameCarSlower += time > millis ? 1 : 0;
            }
        }
        JSONObject detail = new JSONObject(true);
        detail.putAll(test);
        detail.put("scoreRate", String.valueOf(slower * 100 / all.size()));
        detail.put("topLimit", ranked(store, 0, null).subList(0, Math.min(5, all.size())));
        detail.put("carCompareScore", rates(test.getString("series_name"), sameCarSlower * 100f / sameCar));
        detail.put("sameScoreCompare", rates("±0.5 s", close * 100f / all.size()));
        return detail;
    }

    private static JSONArray rates(String name, float rate) {
        JSONObject item = new JSONObject();
        item.put("name", name);
        item.put("rate", rate);
        JSONArray array = new JSONArray();
        array.add(item);
        return array;
    }

    private static String seconds(long millis) {
        return String.format(Locale.US, "%.2f", millis / 1000d);
    }

    private static double parse(String value) {
        try {
            return Double.parseDouble(value);
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
