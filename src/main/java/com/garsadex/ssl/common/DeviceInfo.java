package com.garsadex.ssl.common;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

/**
 * Hardware facts of the device.
 */
public class DeviceInfo {

    // Android 6+ hands this out instead of the real address to apps without the right permission.
    private static final String PLACEHOLDER_MAC = "02:00:00:00:00:00";

    private DeviceInfo() {
    }

    /**
     * The Wi-Fi MAC address from the current connection info, or null when there is no context,
     * no Wi-Fi service or connection info, or only the placeholder address.
     */
    public static String getWifiMac(Context context) {
        if (context == null) {
            return null;
        }
        // The Wi-Fi service is taken from the application context, so it does not hold on to an
        // activity context.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return null;
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null) {
            return null;
        }
        String mac = info.getMacAddress();
        // Empty and the placeholder both mean the real address is not readable, so both give null.
        if (TextUtils.isEmpty(mac) || PLACEHOLDER_MAC.equals(mac)) {
            return null;
        }
        return mac;
    }
}
