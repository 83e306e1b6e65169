/*
 * Reads the phone's current Wi-Fi connection through WifiManager and can drop it. Each method
 * fetches a fresh WifiInfo, so answers reflect the moment of the call, and getDeviceModel just
 * reuses the SSID. The singleton holds no state; switchToNetwork disables the current network and
 * asks Wi-Fi to reconnect.
 */
package com.torneren.V3;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/** The phone's Wi-Fi: the network it is on, and leaving the device's access point. */
public class AppNetworkManager {
    private static AppNetworkManager instance;
    private AppNetworkManager() {
    }

    /** Looked up on each use, so it is always the running application's. */
    private static WifiManager wifiManager() {
        return (WifiManager) TornerenApplication.getContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Synchronized so two threads asking first get the same instance.
     */
    public static synchronized AppNetworkManager getInstance() {
        if (instance == null) {
            instance = new AppNetworkManager();
        }
        return instance;
    }

    private WifiInfo info() {
        WifiManager wifiManager = wifiManager();
        return wifiManager == null ? null : wifiManager.getConnectionInfo();
    }

    public boolean isWifiConnected() {
        WifiInfo info = info();
        // A network id of -1 means the phone is on no configured network.
        return info != null && info.getNetworkId() != -1;
    }

    /** The SSID the phone is on, without quotes; "" when none. */
    public String getWifiName() {
        WifiInfo info = info();
        // Android reports "<unknown ssid>" when the name is not available to the app, and that
        // case also gives "".
        if (!isWifiConnected() || info.getSSID() == null || "<unknown ssid>".equals(info.getSSID())) {
            return "";
        }
        // Android wraps a readable SSID in double quotes; every quote character is removed here.
        return info.getSSID().replace("\"", "");
    }

    /** The device's name, which is the SSID of its access point the phone is on. */
    public String getDeviceModel() {
        return getWifiName();
    }

    /** The phone's Wi-Fi address as WifiInfo gives it (little-endian int). */
    public int getIpAddress() {
        WifiInfo info = info();
        return info == null ? 0 : info.getIpAddress();
    }

    /** Leaves the device's access point so the phone falls back to an internet network. */
    public void switchToNetwork() {
        WifiInfo info = info();
        // Same -1 test as isWifiConnected: with no network there is nothing to disable.
        if (info != null && info.getNetworkId() != -1) {
            wifiManager().disableNetwork(info.getNetworkId());
            wifiManager().reconnect();
        }
    }
}
