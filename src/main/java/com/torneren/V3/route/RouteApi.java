/*
 * Builds the parameters for each route endpoint and hands them to ApiClient, returning its
 * HttpResult unchanged. Every number travels as a decimal string. None of the methods check their
 * arguments, and each blocks its caller until ApiClient returns.
 */
package com.torneren.V3.route;

import com.torneren.V3.http.ApiClient;
import com.torneren.V3.model.HttpResult;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The route calls of the cloud server. Synchronous: run them on a background thread.
 */
public final class RouteApi {

    private RouteApi() {
    }

    /**
     * data: the signed-in user's dashcams, [{"device_id", "mark"}].
     */
    public static HttpResult getDevices() {
        return ApiClient.get("/route/devices", null);
    }

    /**
     * data: the routes of a device that start in [from, to) (ms), without their points.
     */
    public static HttpResult getRoutes(int deviceId, long from, long to) {
        // from and to are sent as given; the caller chooses the span's boundaries.
        Map<String, String> params = new HashMap<>();
        params.put("device_id", String.valueOf(deviceId));
        params.put("from", String.valueOf(from));
        params.put("to", String.valueOf(to));
        return ApiClient.get("/route/list", params);
    }

    /**
     * data: one route with its points; routeId 0 asks for the device's latest. A non-zero code
     * when there is none.
     */
    public static HttpResult getRoute(int deviceId, int routeId) {
        Map<String, String> params = new HashMap<>();
        params.put("device_id", String.valueOf(deviceId));
        // Without route_id the request asks for the latest route, so any id of 0 or below behaves
        // like 0.
        if (routeId > 0) {
            params.put("route_id", String.valueOf(routeId));
        }
        return ApiClient.get("/route/get", params);
    }

    /**
     * Uploads a track file read from the dashcam uid (named mark). data: {"device_id", "routes"}.
     */
    public static HttpResult uploadTrack(String uid, String mark, File file) {
        Map<String, String> fields = new HashMap<>();
        fields.put("uid", uid);
        fields.put("mark", mark);
        // The file goes under the part name "file", with its own file name and type text/plain,
        // beside the uid and mark fields.
        return ApiClient.upload("/route/upload", fields, "file", file.getName(), "text/plain", file);
    }

    /**
     * Tells the server the name of a trip of dashcam uid (tripId: its start, s).
     */
    public static HttpResult uploadTrip(String uid, long tripId, String name) {
        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("trip_id", String.valueOf(tripId));
        params.put("name", name);
        // Unlike the other calls, this one is a POST.
        return ApiClient.post("/route/trip", params);
    }
}
