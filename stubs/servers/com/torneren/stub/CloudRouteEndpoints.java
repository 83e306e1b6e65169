/*
 * STAND-IN part of the cloud server (see CloudStub): devices, drive routes and track uploads.
 */
package com.torneren.stub;

import com.alibaba.fastjson.JSONObject;
import com.torneren.stub.CloudStub.Reply;
import com.torneren.stub.CloudStub.Request;
import com.torneren.stub.CloudStore.User;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The cloud stand-in's route calls (see {@link CloudStub}): a user's dashcams, the routes of a
 * time span, one route, track upload (the dashcam's track file: lines "time s,lat,lng,speed km/h",
 * cut into routes where the points stop for over five minutes) and trip names.
 */
final class CloudRouteEndpoints {
    static final int CODE_NO_ROUTE = 2001;
    static final int CODE_NO_DEVICE = 2002;
    static final int CODE_BAD_TRACK = 2003;
    /** A gap longer than this (s) between two points starts a new route. */
    static final long ROUTE_GAP = 300;

    static class Device {
        int id;
        String uin;
        String uid;
        String mark;
    }

    static class Route {
        int id;
        int deviceId;
        long start;
        long end;
        double distance;
        double avgSpeed;
        double maxSpeed;
        String name = "";
        final List<double[]> points = new ArrayList<>();

        JSONObject toJson(boolean withTracks) {
            JSONObject json = new JSONObject(true);
            json.put("route_id", id);
            json.put("start_time", start);
            json.put("end_time", end);
            json.put("distance", Math.round(distance));
            json.put("avg_speed", Math.round(avgSpeed * 10) / 10.0);
            json.put("max_speed", maxSpeed);
            json.put("name", name);
            if (withTracks) {
                List<JSONObject> tracks = new ArrayList<>();
                for (double[] p : points) {
                    JSONObject t = new JSONObject(true);
                    t.put("la", p[1]);
                    t.put("ln", p[2]);
                    t.put("sp", (int) p[3]);
                    tracks.add(t);
                }
                json.put("tracks", tracks);
            }
            return json;
        }
    }

    private CloudRouteEndpoints() {
    }

    static void install(final CloudStub stub) {
        final CloudStore store = stub.store;
        final List<Device> devices = store.table("route_devices", ArrayList::new);
        final List<Route> routes = store.table("routes", ArrayList::new);
        // Trip names by dashcam uid: {uid, trip start (s), name}.
        final List<Object[]> trips = store.table("route_trips", ArrayList::new);

        stub.on("/route/devices", request -> {
            User user = store.userByToken(request.token);
            if (user == null) {
                return Reply.fail(CloudUserPageEndpoints.CODE_NOT_LOGGED_IN, "Not logged in");
            }
            List<JSONObject> list = new ArrayList<>();
            for (Device d : devices) {
                if (d.uin.equals(user.uin)) {
                    JSONObject json = new JSONObject(true);
                    json.put("device_id", d.id);
                    json.put("mark", d.mark);
                    list.add(json);
                }
            }
            return Reply.ok(list);
        });

        stub.on("/route/list", request -> {
            Device device = ownDevice(store, devices, request);
            if (device == null) {
                return Reply.fail(CODE_NO_DEVICE, "No such dashcam");
            }
            long from = parseLong(request.param("from"), Long.MIN_VALUE);
            long to = parseLong(request.param("to"), Long.MAX_VALUE);
            List<JSONObject> list = new ArrayList<>();
            for (Route r : routes) {
                if (r.deviceId == device.id && r.start >= from && r.start < to) {
                    list.add(r.toJson(false));
                }
            }
            list.sort((a, b) -> Long.compare(a.getLongValue("start_time"), b.getLongValue("start_time")));
            return Reply.ok(list);
        });

        stub.on("/route/get", request -> {
            Device device = ownDevice(store, devices, request);
            if (device == null) {
                return Reply.fail(CODE_NO_DEVICE, "No such dashcam");
            }
            int routeId = (int) parseLong(request.param("route_id"), 0);
            Route found = null;
            for (Route r : routes) {
                if (r.deviceId == device.id && (routeId > 0 ? r.id == routeId : found == null || r.start > found.start)) {
                    found = r;
                }
            }
            return found == null ? Reply.fail(CODE_NO_ROUTE, "No route") : Reply.ok(found.toJson(true));
        });

        stub.on("/route/upload", request -> {
            User user = store.userByToken(request.token);
            if (user == null) {
                return Reply.fail(CloudUserPageEndpoints.CODE_NOT_LOGGED_IN, "Not logged in");
            }
            CloudStub.Upload file = request.files.get("file");
            if (file == null || !request.has("uid")) {
                return Reply.fail(CloudUserEndpoints.CODE_MISSING, "Missing uid or file");
            }
            Device device = deviceOf(devices, user.uin, request.param("uid"), request.param("mark"));
            List<Route> parsed;
            try {
                parsed = parse(new String(file.bytes, StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                return Reply.fail(CODE_BAD_TRACK, "Bad track file");
            }
            int added = 0;
            for (Route r : parsed) {
                if (hasRoute(routes, device.id, r.start)) {
                    continue;
                }
                r.id = routes.size() + 1;
                r.deviceId = device.id;
                for (Object[] trip : trips) {
                    nameRoute(r, device, trip);
                }
                routes.add(r);
                added++;
            }
            stub.log("route upload from " + device.uid + ": " + added + " new route(s)");
            JSONObject data = new JSONObject(true);
            data.put("device_id", device.id);
            data.put("routes", added);
            return Reply.ok(data);
        });

        stub.on("/route/trip", request -> {
            User user = store.userByToken(request.token);
            if (user == null) {
                return Reply.fail(CloudUserPageEndpoints.CODE_NOT_LOGGED_IN, "Not logged in");
            }
            if (!request.has("uid") || !request.has("trip_id")) {
                return Reply.fail(CloudUserEndpoints.CODE_MISSING, "Missing uid or trip_id");
            }
            Object[] trip = {request.param("uid"), parseLong(request.param("trip_id"), 0), request.param("name")};
            trips.add(trip);
            for (Device d : devices) {
                for (Route r : routes) {
                    if (r.deviceId == d.id) {
                        nameRoute(r, d, trip);
                    }
                }
            }
            return Reply.ok(null);
        });
    }

    /** A trip names the route of its dashcam that it starts in (a minute early counts). */
    private static void nameRoute(Route r, Device device, Object[] trip) {
        long start = (Long) trip[1] * 1000;
        if (device.uid.equals(trip[0]) && start >= r.start - 60000 && start <= r.end && trip[2] != null) {
            r.name = (String) trip[2];
        }
    }

    private static boolean hasRoute(List<Route> routes, int deviceId, long start) {
        for (Route r : routes) {
            if (r.deviceId == deviceId && r.start == start) {
                return true;
            }
        }
        return false;
    }

    private static Device deviceOf(List<Device> devices, String uin, String uid, String mark) {
        for (Device d : devices) {
            if (d.uin.equals(uin) && d.uid.equals(uid)) {
                return d;
            }
        }
        Device d = new Device();
        d.id = devices.size() + 1;
        d.uin = uin;
        d.uid = uid;
        d.mark = mark == null || mark.isEmpty() ? uid : mark;
        devices.add(d);
        return d;
    }

    private static Device ownDevice(CloudStore store, List<Device> devices, Request request) {
        User user = store.userByToken(request.token);
        int id = (int) parseLong(request.param("device_id"), 0);
        for (Device d : devices) {
            if (user != null && d.id == id && d.uin.equals(user.uin)) {
                return d;
            }
        }
        return null;
    }

    /** Lines "time s,lat,lng,speed" in time order, cut into routes at gaps over ROUTE_GAP. */
    static List<Route> parse(String text) {
        List<Route> routes = new ArrayList<>();
        Route current = null;
        double[] last = null;
        for (String line : text.split("\n")) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            String[] parts = line.split(",");
            double[] p = {Double.parseDouble(parts[0]), Double.parseDouble(parts[1]),
                    Double.parseDouble(parts[2]), Double.parseDouble(parts[3])};
            if (current == null || p[0] - last[0] > ROUTE_GAP) {
                current = new Route();
                current.start = (long) p[0] * 1000;
                routes.add(current);
            } else {
                current.distance += meters(last, p);
            }
            current.points.add(p);
            current.end = (long) p[0] * 1000;
            current.maxSpeed = Math.max(current.maxSpeed, p[3]);
            last = p;
        }
        for (Route r : routes) {
            long seconds = (r.end - r.start) / 1000;
            r.avgSpeed = seconds > 0 ? r.distance / seconds * 3.6 : 0;
        }
        return routes;
    }

    private static double meters(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[1]);
        double lat2 = Math.toRadians(b[1]);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(b[2] - a[2]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static long parseLong(String value, long fallback) {
        try {
            return value == null ? fallback : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
