/*
 * Reports whether the phone has a connected network, using the ConnectivityManager of a given
 * context or of the application context.
 */
package com.torneren.V3.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torneren.V3.TornerenApplication;

/** The phone's network state. */
public class NetworkUtils {
    public static final int NETWORK_OK = 0;
    public static final int NETWORK_NONE = 1;

    /** NETWORK_OK (0) when the phone has a connected network, else NETWORK_NONE. */
    public static int checkNetwork() {
        // Uses the application context, so it can be called from code that has no context of its
        // own.
        return isNetworkAvailable(TornerenApplication.getContext()) ? NETWORK_OK : NETWORK_NONE;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Having no service and having no active network both count as not connected.
        return info != null && info.isConnected();
    }
}
