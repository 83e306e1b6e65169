/*
 * Runs the device-list and latest-route requests on one background thread, in the order they are
 * asked, and posts each reply to the main thread for a single listener. requestDevices and
 * requestRoute only queue work. The listener is read when a reply is delivered, not when the
 * request is made. So a listener removed in between receives nothing, and one set since receives
 * the earlier request's reply.
 */
package com.torneren.V3.route;

import android.os.Handler;
import android.os.Looper;

import com.torneren.V3.model.HttpResult;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Asks the cloud for the user's dashcams and a dashcam's latest route, one request at a time on a
 * background thread, and hands each reply (null when the server could not be reached) to the
 * listener on the main thread.
 */
public class DriveRouteParseManager {

    /**
     * Tells the listener which request a reply answers.
     */
    public enum RouteParseType {
        ROUTE_DEVICE, ROUTE_REFRESH
    }

    public interface OnRouteParsedListener {
        void onRouteParsed(RouteParseType type, HttpResult result);
    }

    private static DriveRouteParseManager instance;

    /**
     * A single thread, so requests run one after another in call order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile OnRouteParsedListener listener;

    private DriveRouteParseManager() {
    }

    public static synchronized DriveRouteParseManager getInstance() {
        if (instance == null) {
            instance = new DriveRouteParseManager();
        }
        return instance;
    }

    /** The one listener; a later one replaces it. */
    public void setOnRouteParsedListener(OnRouteParsedListener listener) {
        this.listener = listener;
    }

    /** Drops listener if it is still the one. */
    public void removeOnRouteParsedListener(OnRouteParsedListener listener) {
        // Compared by identity, so a leaving screen doesn't drop a listener that another screen
        // has set since.
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    public void requestDevices() {
        request(RouteParseType.ROUTE_DEVICE, 0);
    }

    public void requestRoute(int deviceId) {
        request(RouteParseType.ROUTE_REFRESH, deviceId);
    }

    private void request(final RouteParseType type, final int deviceId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Route id 0 makes RouteApi ask for the device's latest route.
                final HttpResult result = type == RouteParseType.ROUTE_DEVICE
                        ? RouteApi.getDevices() : RouteApi.getRoute(deviceId, 0);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Read once so the null check and the call see the same listener even if
                        // it changes in between.
                        OnRouteParsedListener current = listener;
                        if (current != null) {
                            current.onRouteParsed(type, result);
                        }
                    }
                });
            }
        });
    }
}
