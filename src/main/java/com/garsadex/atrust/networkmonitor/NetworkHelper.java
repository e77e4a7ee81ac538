/*
 * Reads the device's current connection details from Android system services and turns them into
 * strings and type codes: the Wi-Fi SSID, IP address and gateway, the SIM operator, the active
 * network's subtype and a transport-based network type. Every method is static and queries its
 * service again on each call, so nothing is shared between calls except the constants.
 * getNetworkType maps the network held by NetworkMonitor to the TYPE_ codes. getNetworkCheckInfo
 * takes such a code and chooses between the operator code for mobile and an "ssid@gateway" string
 * for Wi-Fi. Most lookups fall back to "", null, -1 or false when a service or its data is
 * missing.
 */
package com.garsadex.atrust.networkmonitor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.garsadex.atrust.SdpLog.Log;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

public class NetworkHelper {
    private static final String TAG = "NetworkInfoHelper";

    public static final int TYPE_NONE = -1;
    public static final int TYPE_MOBILE = ConnectivityManager.TYPE_MOBILE;
    public static final int TYPE_WIFI = ConnectivityManager.TYPE_WIFI;
    /**
     * BLUETOOTH and ETHERNET are class-local codes, not read from ConnectivityManager, and
     * getNetworkType is the only method here that returns them.
     */
    public static final int TYPE_BLUETOOTH = 2;
    public static final int TYPE_ETHERNET = 3;


    /**
     * Reads the SSID from the current connection. If that is empty or the "<unknown ssid>"
     * placeholder, it falls back to the saved configuration with the same network id. Either way
     * the result loses its surrounding double quotes, and it is "" whenever a step yields nothing.
     */
    public static String getWiFiSSID(Context ctx) {
        String ssid = "";

        WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm == null) {
            return "";
        }

        WifiInfo info = wm.getConnectionInfo();
        if (info == null) {
            return "";
        }

        ssid = info.getSSID();

        if (!TextUtils.isEmpty(ssid) && !ssid.equalsIgnoreCase("<unknown ssid>"))
        {
            //去掉两边的双引号，ssid的长度至少是2，且开头结尾字符都是双引号，很多路由器ssid并非这个格式，所以要加一个判断否则substring会越界
            int ssidLength = ssid.length();
            if (ssidLength >= 2
                    && ssid.charAt(0) == '\"'
                    && ssid.charAt(ssidLength-1) == '\"') {
                ssid = ssid.substring(1, ssidLength-1);
            }

            return ssid;
        }

        //SSID可能是<unknown ssid>等无效的SSID，此时应在WiFi配置信息中去查找与info中的network id相同项的SSID
        int networkId = info.getNetworkId();
        // With no network id there is nothing to match in the saved list, so the lookup stops
        // here.
        if (networkId == WifiConfiguration.INVALID_NETWORK_ID) {
            return "";
        }

        List<WifiConfiguration> configurations = wm.getConfiguredNetworks();
        if (configurations == null) {
            return "";
        }

        // Only the first configuration with the matching id is used; if none matches, "" is
        // returned instead of the invalid value read from the connection info.
        ssid = "";
        for (WifiConfiguration configuration : configurations) {
            // found the item
            if (configuration.networkId == networkId) {
                // SSID
                if (TextUtils.isEmpty(configuration.SSID)) {
                    // A matching entry with an empty SSID still ends the search, with "" as the
                    // result.
                    ssid = "";
                } else {
                    ssid = configuration.SSID;
                    int ssidLength = ssid.length();
                    if (ssidLength >= 2
                            && ssid.charAt(0) == '\"'
                            && ssid.charAt(ssidLength-1) == '\"')
                    {
                        ssid = ssid.substring(1, ssidLength-1);
                    }
                }
                break;
            }
        }

        return ssid;
    }

    /**
     * Unlike most lookups here, this returns null rather than "" when no WifiManager or connection
     * info is available. An address of 0 formats as 0.0.0.0.
     */
    public static String getWiFiIPAddress(Context ctx) {
        WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm == null) {
            return null;
        }

        WifiInfo wifiInfo = wm.getConnectionInfo();
        if (wifiInfo != null) {
            return intToIp(wifiInfo.getIpAddress());
        }

        return null;
    }

    /*IP地址网关：{Gateway}*/
    public static String getGatewayIP(Context ctx) {
        WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm == null) {
            return "";
        }

        DhcpInfo dhcpInfo = wm.getDhcpInfo();
        if (dhcpInfo != null) {
            return intToIp(dhcpInfo.gateway);
        }

        return "";
    }


    public static String getNetworkOperatorName(Context ctx) {
        TelephonyManager tm = (TelephonyManager) ctx.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            return tm.getNetworkOperatorName();
        }

        return "";
    }

    /**
     * Returns the SIM operator code. On API 21 and 22 it uses reflection: it asks
     * SubscriptionManager for the default data phone id and passes that id to the getSimOperator
     * overload taking a long (API 21) or an int (API 22). Any exception on that path, such as a
     * missing method, falls back to the plain getSimOperator().
     */
    public static String getNetworkOperator(Context ctx) {
        TelephonyManager tm = (TelephonyManager) ctx.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return "";
        }

        String simOperator = "";
        int apiVersion = Build.VERSION.SDK_INT;

        if (apiVersion != Build.VERSION_CODES.LOLLIPOP
                && apiVersion != Build.VERSION_CODES.LOLLIPOP_MR1) {
            simOperator = tm.getSimOperator();
        } else {
            Object subscriptionManager = ctx.getApplicationContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            try {
                Class<?> subscriptionManagerClass = Class.forName("android.telephony.SubscriptionManager");
                Method getDefaultPhoneIdMethod = subscriptionManagerClass.getDeclaredMethod("getDefaultDataPhoneId");
                getDefaultPhoneIdMethod.setAccessible(true);

                Object idObject = getDefaultPhoneIdMethod.invoke(subscriptionManager);
                Method simMethod = null;
                if (apiVersion == Build.VERSION_CODES.LOLLIPOP) {
                    simMethod = tm.getClass().getDeclaredMethod("getSimOperator", long.class);
                } else {
                    simMethod = tm.getClass().getDeclaredMethod("getSimOperator", int.class);
                }
                simMethod.setAccessible(true);
                Object simObject = simMethod.invoke(tm, idObject);
                // A null from the reflected call gives "" rather than triggering the fallback.
                if (simObject != null) {
                    simOperator = (String) simObject;
                }
                else {
                    simOperator = "";
                }
            } catch (Exception e) {
                Log.e(TAG, "Reflect get SimOperator failed.");
                simOperator = tm.getSimOperator();
            }
        }

        return simOperator;
    }

    /**
     * Returns -1 when there is no active network or it is not available; otherwise returns the
     * subtype code from NetworkInfo.
     */
    public static int getSubType(Context ctx) {
        NetworkInfo networkInfo = getActiveNetworkInfo(ctx);
        if (networkInfo != null && networkInfo.isAvailable()) {
            return networkInfo.getSubtype();
        } else {
            return -1;
        }
    }

    public static String getSubtypeName(Context ctx) {
        NetworkInfo networkInfo = getActiveNetworkInfo(ctx);
        if (networkInfo != null && networkInfo.isAvailable()) {
            return networkInfo.getSubtypeName();
        } else {
            return "";
        }
    }

    /**
     * Judges the network that NetworkMonitor currently holds, which must report internet
     * capability. The transport checks run in order and the first match wins. A network listing
     * VPN among its transports therefore gives TYPE_NONE even if it also lists Wi-Fi, and one with
     * both Wi-Fi and cellular counts as TYPE_WIFI.
     */
    public static int getNetworkType(Context ctx) {
        Network network = NetworkMonitor.getInstance().getCurNetwork();
        if (network == null) {
            return TYPE_NONE;
        }

        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);

        if (capabilities == null) {
            return TYPE_NONE;
        }

        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return TYPE_NONE;
        }

        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            return TYPE_NONE;
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return TYPE_WIFI;
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return TYPE_MOBILE;
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
            return TYPE_BLUETOOTH;
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return TYPE_ETHERNET;
        }

        return TYPE_NONE;
    }

    public static NetworkInfo getActiveNetworkInfo(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return null;
        }
        return connectivityManager.getActiveNetworkInfo();
    }

    public static boolean isNetworkConnected(Context ctx) {
        NetworkInfo networkInfo = getActiveNetworkInfo(ctx);
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Uses the same active-network lookup as getActiveNetworkInfo, but returns true only when that
     * network is connected and of Wi-Fi type.
     */
    public static boolean isWiFiConnected(Context ctx) {
        boolean result = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return result;
        }

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                result = true;
            }
        }

        return result;
    }

    public static String getMobileCheckInfo(Context ctx) {
        return NetworkHelper.getNetworkOperator(ctx);
    }

    public static String getWiFiCheckInfo(Context ctx) {
        String ssid = getWiFiSSID(ctx);
        String gatewayIP = getGatewayIP(ctx);

        Log.d(TAG,"ssid:" + ssid + ", gateway:" + gatewayIP);

        if (!TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(gatewayIP)
                && !TextUtils.equals(ssid, DEFAULT_ADDR) && !TextUtils.equals(gatewayIP, DEFAULT_ADDR)) {
            return String.format(Locale.getDefault(), "%s@%s", ssid, gatewayIP);
        }

        return "";
    }

    /**
     * Any networkType other than TYPE_MOBILE or TYPE_WIFI, including TYPE_NONE, gives "".
     */
    public static String getNetworkCheckInfo(Context ctx, int networkType) {
        String checkInfo = "";
        if (networkType == NetworkHelper.TYPE_MOBILE) {
            checkInfo = getMobileCheckInfo(ctx);
        } else if (NetworkHelper.TYPE_WIFI == networkType) {
            checkInfo = getWiFiCheckInfo(ctx);
        }
        return checkInfo;
    }

    /**
     * Returns false when there is no WifiManager; otherwise returns whatever
     * WifiManager.disconnect() reports.
     */
    public static boolean disconnectWiFi(Context ctx) {
        WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm != null && wm.disconnect();
    }

    /**
     * Reads the int low byte first, so the lowest 8 bits become the first dotted part: 0x0101A8C0
     * gives 192.168.1.1. Each part is masked with 0xFF, so a negative int still yields parts from
     * 0 to 255 despite the sign-keeping >>.
     */
    private static String intToIp(int i) {
        // Locale.US: an address takes ASCII digits whatever the device's language.
        return String.format(Locale.US, "%d.%d.%d.%d",
                (i & 0xFF), (i >> 8 & 0xFF), (i >> 16 & 0xFF), (i >> 24 & 0xFF));
    }

    /**
     * This is the string intToIp yields for 0. getWiFiCheckInfo compares both the SSID and the
     * gateway against it.
     */
    protected static final String DEFAULT_ADDR = "0.0.0.0";
}
