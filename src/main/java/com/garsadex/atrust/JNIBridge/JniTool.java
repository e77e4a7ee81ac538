/*
 * Exposes device, app and network facts to native code through static calls that return plain
 * strings, JSON text, booleans or numbers, and reports network state changes back to native code.
 * Nearly every static method reads the application Context saved by setContext, so setContext must
 * run before them; setAppInfo likewise fills the version fields used by the version getters. DNS
 * lookup runs from getDnsList through getDnsServer. getDnsServer tries per-network LinkProperties
 * first, then system properties by reflection, then the getprop command, and sortDns puts IPv4
 * addresses first. The singleton instance listens to NetworkMonitorBridge between
 * startNetworkMonitor and stopNetworkMonitor, and passes 0 or 1 to native_onNetworkChanged.
 */
package com.garsadex.atrust.JNIBridge;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.garsadex.atrust.appStore.AppStore;
import com.garsadex.atrust.appStore.installer.AppUninstaller;
import com.garsadex.atrust.networkmonitor.NetworkHelper;
import com.garsadex.sdk.Garsadex_c.Garsadex_b.EmulatorChecker;
import com.garsadex.sdk.Garsadex_c.Garsadex_c.RootChecker;
import com.garsadex.sdk.SFSecuritySDKFactory;
import com.garsadex.sdk.customtoast.CustomToastManager;
import com.garsadex.sdk.device.StoreInfoManager;
import com.garsadex.sdk.device.utils.RomUtils;
import com.garsadex.sdk.netmonitor.NetworkMonitorBridge;
import com.garsadex.sdk.netruletoast.NetRuleToast;
import com.garsadex.sdk.utils.SFLogN;
import com.garsadex.ssl.common.DeviceIdStorageManager;
import com.garsadex.ssl.common.IDeviceIdStorage;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  JniTool
 *  说明：提供Jni调用方法的工具类
 *  */
public class JniTool implements NetworkMonitorBridge.NetworkStateListener {
    private static final String TAG = "JniTool.java";
    /**
     * Fallback used by getDnsList when no usable DNS address is found on a device outside the
     * named brand groups; it holds two addresses joined by ";" in the same format getDnsList
     * returns.
     */
    private static final String DEFAULT_DNS_SERVER = "8.8.8.8;114.114.114.114";
    private static final String VIVO_DEFAULT_DNS_SERVER = "8.8.8.8";
    private static final String OPTION_SUCCESS = "success";
    private static final String OPTION_FAILED = "failed";
    private static final String HUAWEI_DEFAULT_DNS_SERVER = "114.114.114.114";
    private static final String XIAOMI_DEFAULT_DNS_SERVER = "8.8.8.8";
    /**
     * Starts as an empty string, so the version getters return text even before setAppInfo runs;
     * the two fields below start as null.
     */
    private static String sVersionName = ""; // 版本号
    private static String sBuildShortTime; // 构建时间
    private static String sVcsShortHash; // git 标签
    private static final String OS_ANDROID = "Android";
    private static final String OS_HARMONY = "HarmonyOS";
    private static final String HARMONY_OS_CLASS_NAME = "ohos.utils.system.SystemCapability";
    /**
     * Meta-data key read from another app's manifest by getAppInstalledInfo; its string value is
     * reported as appMark.
     */
    private static final String EASYAPP_META_MARK = "com.garsadex.easyapp.version";

    /**
     * Implemented in the native library, which must already be loaded when this is called, or the
     * JVM throws UnsatisfiedLinkError.
     */
    public static native void native_onNameserverChanged();

    /**
     * Receives 0 for disconnected and 1 for connected, as chosen in onNetworkStateChanged.
     */
    public static native void native_onNetworkChanged(int connected); // 网络状态变化回调函数

    /**
     * The ordinals of these constants are the numeric codes in the JSON replies (SUCCESS is 0,
     * FAILED is 1), so reordering them changes what callers receive.
     */
    private enum ResultCode {
        SUCCESS,
        FAILED;
    }

    /**
     * Shared by almost every method here; set once by setContext and never cleared, so it should
     * hold the application context rather than an Activity.
     */
    private static Context sContext = null;

    /**
     * 获取ATrust客户端的版本号；版本号.编译时间-标签
     *
     * @return String
     */
    public static String getATrustClientVersion() {
        // Joins the three fields set by setAppInfo, e.g. "2.3.0", "1530", "abc123" gives
        // "2.3.0.1530-abc123". Before setAppInfo runs, String.format prints the two null fields as
        // "null", giving ".null-null".
        return String.format("%s.%s-%s", sVersionName, sBuildShortTime, sVcsShortHash);
    }

    /**
     * 设置客户端版本信息
     *
     * @param versionName    版本号
     * @param buildShortTime 构建时间
     * @param vcsShortHash   git 标签
     */
    public static void setAppInfo(String versionName, String buildShortTime, String vcsShortHash) {
        // Overwrites all three fields on every call, with no check for null values.
        sVersionName = versionName;
        sBuildShortTime = buildShortTime;
        sVcsShortHash = vcsShortHash;
    }

    /**
     * 获取Android安装target目录的地址，如"/data/user/0/com.garsadex.atrust/files"
     *
     * @return String
     */
    public static String getAndroidDirPath() {
        // Internal app files directory; sContext must already be set, because this dereferences it
        // without a check.
        return sContext.getFilesDir().getAbsolutePath();
    }

    /**
     * 获取应用的包名
     *
     * @return String
     */
    public static String getPackageName() {
        return sContext.getPackageName();
    }

    /**
     * 获取应用的名称
     *
     * @return String
     */
    public static String getAppName() {
        String appName = "";
        try {
            // Any failure in this block, including a missing package, is caught below and leaves
            // appName as "".
            PackageManager packageManager = sContext.getPackageManager();
            String packageName = sContext.getPackageName();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            ApplicationInfo appInfo = packageInfo.applicationInfo;
            int stringId = appInfo.labelRes;
            // A labelRes of 0 means the label was given as a literal string rather than a
            // resource, so nonLocalizedLabel is used; if that is also null, the resulting
            // exception is caught and "" is returned.
            appName = stringId == 0 ? appInfo.nonLocalizedLabel.toString() : sContext.getResources().getString(stringId);
        } catch (Throwable e) {
            SFLogN.warn(TAG, "getAppName fail because:" + e.getMessage());
        }
        return appName;
    }

    /**
     * 获取运行应用的系统版本号
     * <p>
     * 如果是鸿蒙OS，则返回鸿蒙版本号，否则返回程序运行环境的版本信息
     *
     * @return String
     */
    public static String getOsVersion() {
        // If the probe class is present, the version comes from a system property read through
        // getProp, and is "" when that property is missing.
        if (isHarmonyOs()) {
            return getHarmonyVersion();
        }

        // On plain Android this is the release string, such as "13".
        return Build.VERSION.RELEASE;
    }

    /**
     * 获取运行应用的系统类型
     *
     * @return String
     */
    public static String getSubOs() {
        // Uses the same class probe as getOsVersion, so both methods agree on which OS is
        // reported.
        if (isHarmonyOs()) {
            return OS_HARMONY;
        }

        return OS_ANDROID;
    }

    /**
     * 判断是否为鸿蒙OS
     *
     * @return boolean
     */
    public static boolean isHarmonyOs() {
        // The platform is detected only by whether HARMONY_OS_CLASS_NAME can be loaded. On plain
        // Android every call logs a warning, because the result is not cached.
        try {
            // If class not exist, will throw exception
            Class.forName(HARMONY_OS_CLASS_NAME);
            return true;
        } catch (Throwable e) {
            SFLogN.warn(TAG, "is Not Harmony OS");
            return false;
        }
    }

    /**
     * 判断是否安装了某应用
     *
     * @param packageName 需要检查的应用的包名
     */
    public static boolean isAppInstalled(final String packageName) {
        // Null and "" both short-circuit to false, so PackageManager is never asked about an empty
        // name.
        if (TextUtils.isEmpty(packageName)) {
            SFLogN.warn(TAG, "isAppInstalled failed!The packageName can't be null!");
            return false;
        }

        PackageManager pm = sContext.getPackageManager();
        try {
            // Only the throw matters here: a missing package raises NameNotFoundException, which
            // is caught as Exception. GET_UNINSTALLED_PACKAGES widens the lookup to packages the
            // platform still records after uninstall with data kept.
            pm.getPackageInfo(packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_META_DATA);
        } catch (Exception e) {
            SFLogN.warn(TAG, "There is no sdk that packageName is " + packageName, e);
            return false;
        }

        return true;
    }

    /**
     * 获取应用安装信息
     *
     * @param packageName 需要查询的应用的包名
     * @return json格式String
     */
    public static String getAppInstalledInfo(final String packageName) {
        // An empty name returns "" rather than the JSON envelope built below, so callers must
        // handle both shapes.
        if (TextUtils.isEmpty(packageName)) {
            SFLogN.warn(TAG, "getAppInstalledInfo failed!The packageName can't be null!");
            return "";
        }

        PackageManager pm = sContext.getPackageManager();
        boolean isInstalled = false;
        long installedTime = 0;
        int versionCode = 0;
        // These defaults are what the JSON reports when the package is not found: isInstalled
        // false, time 0, versionCode 0.
        String versionName = "";
        ApplicationInfo applicationInfo = null;
        List<String> pubKeyInfo = new ArrayList<>();
        String appMark = "";

        try {
            // firstInstallTime, read below, is in milliseconds since the epoch, as reported by
            // PackageManager.
            PackageInfo packageInfo = pm.getPackageInfo(packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_META_DATA);
            applicationInfo = packageInfo.applicationInfo;
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
            installedTime = packageInfo.firstInstallTime;
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            SFLogN.info(TAG, "There is no  installed app that packageName is " + packageName);
        } catch (Exception e) {
            SFLogN.warn(TAG, "There is no sdk that packageName is " + packageName, e);
        }

        ResultCode code = ResultCode.SUCCESS;
        String message = OPTION_SUCCESS;

        // A null applicationInfo makes the reply code 1 and the message "failed", and skips
        // signature and meta-data reading, so signInfo stays an empty array.
        if (applicationInfo == null) {
            code = ResultCode.FAILED;
            message = OPTION_FAILED;
        } else {
            // Signature data comes from AppStore; an empty result is logged but does not change
            // the success code.
            pubKeyInfo = AppStore.getInstance().getSignInfo(sContext, packageName);
            if (pubKeyInfo.isEmpty()){
                SFLogN.error(TAG, "isCurrentVpnAppInternal failed", "getPubKeyInfo return empty,pkg:" + packageName);
            }
            Bundle metaData = applicationInfo.metaData;
            if (metaData != null) {
                // Bundle.getString returns null when the key is absent or holds a non-string
                // value; the check below turns that into "".
                appMark = metaData.getString(EASYAPP_META_MARK);
            }

            if (appMark == null) {
                SFLogN.warn2(TAG, "not get appMark", "metaData not contain appMark info");
                appMark = "";
            }
        }

        // Reply shape:
        // {"code":0|1,"data":{"signInfo":[...],"isInstalled":..,"installedTime":..,"versionCode":..,"versionName":..,"appMark":..},"message":"success"|"failed"}.
        JSONObject object = new JSONObject();
        JSONObject dataObj = new JSONObject();
        JSONArray pubKeyInfoArray = new JSONArray(pubKeyInfo);
        try {
            dataObj.put("signInfo", pubKeyInfoArray);
            dataObj.put("isInstalled", isInstalled);
            dataObj.put("installedTime", installedTime);
            dataObj.put("versionCode", versionCode);
            dataObj.put("versionName", versionName);
            dataObj.put("appMark", appMark);

            // code is the ResultCode ordinal, so SUCCESS is written as 0 and FAILED as 1.
            object.put("code", code.ordinal());
            object.put("data", dataObj);
            object.put("message", message);
        } catch (JSONException e) {
            // On a JSON error, the fields already put are kept and the partly filled object is
            // still returned.
            SFLogN.warn(TAG, "generate sdk info failed!", e);
        }

        return object.toString();
    }

    public static void setContext(Context context) {

        Log.i(TAG, "setContext " + context);
        // Only the first call takes effect; later calls log the context they were given and return
        // without replacing it.
        if (sContext != null) {
            return;
        }

        // Keeping the application context, when there is one, avoids holding a short-lived
        // component such as an Activity in this static field.
        sContext = (context.getApplicationContext() == null) ? context : context.getApplicationContext();
    }

    /**
     * 获取Android安装targetExternal目录的地址，如"/storage/emulated/0/Android/data/com.garsadex.atrust/files"
     *
     * @return String
     */
    public static String getAndroidExternalDirPath() {
        if (null == sContext) {
            SFLogN.error(TAG, "getAndroidExternalDirPath context is null");
            return "";
        }

        // Null while external storage is unavailable.
        File dir = sContext.getExternalFilesDir(null);
        // An unavailable volume therefore yields "" rather than null, the same result as a missing
        // context.
        return dir == null ? "" : dir.getAbsolutePath();
    }


    static String getGateway() {
        // Delegates the gateway lookup to NetworkHelper using the shared context.
        return NetworkHelper.getGatewayIP(sContext);
    }

    /**
     * 获取网络的DNS服务器ip列表，每个ip用";"分割，如"8.8.8.8;114.114.114.114"
     *
     * @return String
     */
    public static String getDnsList() {
        // getDnsServer never returns null, so the loop below is safe even when every source fails.
        List<InetAddress> dnsList = getDnsServer(sContext);
        StringBuilder allDns = new StringBuilder();

        for (InetAddress address : dnsList) {
            // Skip empty addresses and addresses starting with "0."
            String thisDns = address.getHostAddress();
            if (!TextUtils.isEmpty(thisDns) && !thisDns.startsWith("0.")) {
                allDns.append(";");
                allDns.append(thisDns);
            }
        }
        StringBuilder dnsServerBuilder = new StringBuilder(allDns.toString().replaceFirst(";", ""));

        SFLogN.info(TAG, "getDnsServerFromJava getDnsServer=" + dnsServerBuilder);
        // When nothing usable was found, one fallback is chosen by device brand through RomUtils
        // checks. Brands not matched get DEFAULT_DNS_SERVER, so the result is never empty.
        if (TextUtils.isEmpty(dnsServerBuilder)) {
            SFLogN.info(TAG, "getDnsServerFromJava is empty, use default dns server");
            // 华为、荣耀手机默认返回114.114.114.114的dns
            if (RomUtils.checkIsHuaweiBrand() || RomUtils.checkIsHonorBrand()) {
                dnsServerBuilder.append(HUAWEI_DEFAULT_DNS_SERVER);
            } else if (RomUtils.checkIsXiaomiBrand()) {
                //小米手机默认返回8.8.8.8 的dns
                dnsServerBuilder.append(XIAOMI_DEFAULT_DNS_SERVER);
            } else if (RomUtils.checkIsVivoBrand()) {
                dnsServerBuilder.append(VIVO_DEFAULT_DNS_SERVER);
            } else {
                dnsServerBuilder.append(DEFAULT_DNS_SERVER);
            }
        }

        return dnsServerBuilder.toString();
    }

    @SuppressLint("NewApi")
    static String getNetworkDetail() {
        String ssid = "";
        // Any network type other than WiFi returns "" at once, without touching WifiManager.
        if (NetworkHelper.getNetworkType(sContext) != NetworkHelper.TYPE_WIFI) {
            return ssid;
        }

        WifiManager wifiManager = ((WifiManager) sContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            ssid = wifiInfo.getSSID();
        }
        // The platform reports "<unknown ssid>" when the caller may not read the real name. The
        // code then looks for the saved WiFi configuration with the same networkId, but only if
        // fine location permission is granted; otherwise it returns "".
        if (ssid.equalsIgnoreCase("<unknown ssid>")) {
            int networkId = wifiInfo.getNetworkId();
            if (sContext.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return "";
            }
            List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
            for (WifiConfiguration wificonfig : networks) {
                if (wificonfig.networkId == networkId) {
                    // Configured SSIDs carry the same surrounding quotes as the connection info,
                    // which the last line strips.
                    ssid = wificonfig.SSID;
                    break;
                }
            }
        }
        // If no saved configuration matched, the placeholder is still in place and "" is returned
        // instead.
        if (ssid.equalsIgnoreCase("<unknown ssid>")) {
            return "";
        }
        // Removes the quotes the platform puts around text SSIDs, e.g. "\"Office\"" becomes
        // Office.
        return ssid.replace("\"", "");
    }

    /**
     * Get Dns server from system properties by reflection.
     *
     * @return Dns server
     */
    public static List<InetAddress> getByReflection() {
        try {
            // android.os.SystemProperties is a hidden class, so it is reached only through
            // reflection; any reflective failure falls into the catch and the method returns null.
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method get = systemPropertiesClass.getMethod("get", String.class);
            if (get == null) {
                return null;
            }
            List<InetAddress> ret = new ArrayList();
            // Only these four fixed keys are read. Empty values are skipped, so a device that sets
            // just net.dns1 yields a one-element list.
            String[] dnsPropertyKeys = {"net.dns1", "net.dns2", "net.dns3", "net.dns4"};
            for (String dnsPropertyKey : dnsPropertyKeys) {
                // SystemProperties.get is static, which is why the receiver passed to invoke is
                // null.
                String dns = (String) get.invoke(null, dnsPropertyKey);
                if (!TextUtils.isEmpty(dns)) {
                    InetAddress address = InetAddress.getByName(dns);
                    if (address != null) {
                        if (!TextUtils.isEmpty(address.getHostAddress())) {
                            // InetAddress.equals compares addresses, so the same server listed
                            // under two keys is kept once.
                            if (!ret.contains(address)) {
                                ret.add(address);
                            }
                        }
                    }
                }
            }

            // An empty scan returns null rather than an empty list; getDnsServer checks for both.
            if (ret.size() > 0) {
                return ret;
            }
        } catch (Exception e) {
            SFLogN.error(TAG, "Exception in findDNSByReflection", e);
        }
        return null;
    }

    /**
     * Find DNS by invoke getprop.
     *
     * @return DNS server
     */
    public static List<InetAddress> getByCommand() {
        Process p = null;
        try {
            p = Runtime.getRuntime().exec("getprop");
            InputStream ins = p.getInputStream();
            LineNumberReader input = new LineNumberReader(new InputStreamReader(ins));
            List<InetAddress> ret = new ArrayList<>(5);
            String line;
            while ((line = input.readLine()) != null) {

                // Lines without the "]: [" separator, such as continuation lines of multi-line
                // values, are skipped.
                int splitIdx = line.indexOf("]: [");
                if (splitIdx == -1) {
                    continue;
                }
                String key = line.substring(1, splitIdx);
                String value = line.substring(splitIdx + 4, line.length() - 1);

                // Matching by suffix accepts any prefix, so keys for several interfaces (for
                // example one ending in ".dns1" and "net.dns2") all contribute.
                if (key.endsWith(".dns") || key.endsWith(".dns1") || key.endsWith(".dns2") || key.endsWith(".dns3") || key.endsWith(".dns4")) {
                    // An empty value makes getByName return the loopback address, and a
                    // non-numeric value is resolved as a hostname.
                    InetAddress address = InetAddress.getByName(value);
                    if (address != null) {
                        if (!TextUtils.isEmpty(address.getHostAddress())) {
                            if (!ret.contains(address)) {
                                ret.add(address);
                            }
                        }
                    }
                }
            }
            if (ret.size() > 0) {
                return ret;
            }
        } catch (IOException e) {
            // UnknownHostException is an IOException, so one unresolvable value ends the whole
            // scan and the method returns null, dropping any addresses already found.
            SFLogN.error(TAG, "Exception in findDNSByExec", e);
        } finally {
            // destroy also closes the process's streams.
            if (p != null) {
                p.destroy();
            }
        }
        return null;
    }

    /**
     * 获取网络的DNS服务器的InetAddress列表
     *
     * @param context
     * @return List<InetAddress>
     */
    public static List<InetAddress> getDnsServer(Context context) {
        // This list is returned even when every source fails, so callers get an empty list, never
        // null.
        List<InetAddress> dnsList = new ArrayList<>();
        // LinkProperties per network is only available from API 21. Older devices skip straight to
        // the property-based fallbacks.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (NetworkHelper.isWiFiConnected(context)) {
                SFLogN.info(TAG, "wifi connected, get dns server from wifi");
                // On WiFi only the WiFi network is read; otherwise every connected non-WiFi,
                // non-VPN network is read.
                dnsList = getDnsServerFromWifi(context);
            } else {
                SFLogN.info(TAG, "wifi disconnected, get dns server from mobile");
                dnsList = getDnsServerFromMobile(context);
            }

            if (!dnsList.isEmpty()) {
                // The first source that yields anything wins, and its result is reordered
                // IPv4-first.
                return sortDns(dnsList);
            }
            //如果 DNS 为空 需要标识这里查询DNS失败了，然后帮助分析原因
            SFLogN.warn(TAG, "getdnsserver from LinkProperties failed.will try another way.");
        }

        // The two fallbacks run in order: properties by reflection, then the getprop command. The
        // command runs only when reflection found nothing.
        List fallbackDns = getByReflection();
        if (fallbackDns != null && fallbackDns.size() > 0) {
            SFLogN.info(TAG, "getByReflection");
            // dnsList is empty here, either fresh or from an empty LinkProperties result, so
            // addAll fills it with only the fallback result.
            dnsList.addAll(sortDns(fallbackDns));
            return dnsList;
        }

        fallbackDns = getByCommand();
        if (fallbackDns != null && fallbackDns.size() > 0) {
            SFLogN.info(TAG, "getByCommand");
            dnsList.addAll(sortDns(fallbackDns));
        }

        return dnsList;
    }

    /**
     * 获取wifi网络的DNS服务器的InetAddress列表
     *
     * @param context
     * @return List<InetAddress>
     */
    private static List<InetAddress> getDnsServerFromWifi(Context context) {
        // Addresses from several matching networks are appended in network order without removing
        // duplicates.
        List<InetAddress> dnsServer = new ArrayList<>();
        try {
            SFLogN.info(TAG, "Build.VERSION.SDK_INT =" + android.os.Build.VERSION.SDK_INT + " getdnsserver from LinkProperties");
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // All active networks.
            Network[] networks;
            if (connectivityManager == null) {
                networks = null;
            } else {
                networks = connectivityManager.getAllNetworks();
            }
            if (networks == null) {
                return dnsServer;
            }
            for (Network curNetwork : networks) {
                // getNetworkInfo is deprecated in newer APIs but is still what decides the
                // connection state and type here.
                NetworkInfo curNetworkInfo = connectivityManager
                        .getNetworkInfo(curNetwork);
                String curNetworkInfoName = curNetworkInfo.getTypeName();
                // Only a connected, non-VPN WiFi network is read. The VPN exclusion keeps a
                // tunnel's own DNS out of the reported list.
                if (curNetworkInfo.getState().equals(NetworkInfo.State.CONNECTED) &&
                        !"VPN".equalsIgnoreCase(curNetworkInfoName) && curNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    SFLogN.info(TAG, "getDnsServerFromWifi networkInfo.getTypeName=" + curNetworkInfoName);
                    LinkProperties linkProperties = connectivityManager.getLinkProperties(curNetwork);
                    if (linkProperties != null) {
                        // getDnsServers returns every server on the link, IPv4 and IPv6, in the
                        // link's own order; sortDns reorders them later.
                        dnsServer.addAll(linkProperties.getDnsServers());
                    }
                }
            }

            if (dnsServer.size() > 0) {
                SFLogN.info(TAG, "getDnsServerFromWifi dnsServer: " + dnsServer);
                return dnsServer;
            }
        } catch (Exception e) {
            SFLogN.error(TAG, "Exception in getDnsServer", e);
        }

        // Both the no-match case and an exception return the empty list.
        return dnsServer;

    }

    /**
     * 获取移动网络的DNS服务器的InetAddress列表
     *
     * @param context
     * @return List<InetAddress>
     */
    private static List<InetAddress> getDnsServerFromMobile(Context context) {
        // Mirror of getDnsServerFromWifi with the WiFi test inverted: any connected, non-VPN,
        // non-WiFi network counts, so Ethernet and cellular both contribute.
        List<InetAddress> dnsServer = new ArrayList<>();
        try {
            SFLogN.info(TAG, "Build.VERSION.SDK_INT =" + android.os.Build.VERSION.SDK_INT + " getdnsserver from LinkProperties");
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // All active networks.
            Network[] networks;
            if (connectivityManager == null) {
                networks = null;
            } else {
                networks = connectivityManager.getAllNetworks();
            }
            if (networks == null) {
                return dnsServer;
            }
            for (Network curNetwork : networks) {
                NetworkInfo curNetworkInfo = connectivityManager
                        .getNetworkInfo(curNetwork);
                String curNetworkInfoName = curNetworkInfo.getTypeName();
                // The VPN exclusion compares the type name text "VPN", so the tunnel's DNS servers
                // are kept out of the mobile list as well.
                if (curNetworkInfo.getState().equals(NetworkInfo.State.CONNECTED) &&
                        !"VPN".equalsIgnoreCase(curNetworkInfoName) && curNetworkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                    SFLogN.info(TAG, "getDnsServerFromMobile networkInfo.getTypeName=" + curNetworkInfoName);
                    LinkProperties linkProperties = connectivityManager.getLinkProperties(curNetwork);
                    if (linkProperties != null) {
                        dnsServer.addAll(linkProperties.getDnsServers());
                    }
                }
            }

            if (dnsServer.size() > 0) {
                SFLogN.info(TAG, "getDnsServerFromMobile dnsServer: " + dnsServer);
                return dnsServer;
            }
        } catch (Exception e) {
            SFLogN.error(TAG, "Exception in getDnsServer", e);
        }

        return dnsServer;
    }

    private static List<InetAddress> sortDns(List<InetAddress> list) {
        // A null input yields null, and an empty input is returned as the same object rather than
        // a new list.
        if (list == null) {
            SFLogN.warn2(TAG, "sortDns fail", "list is null");
            return null;
        }
        if (list.size() == 0) {
            SFLogN.warn2(TAG, "sortDns fail", "list size is 0");
            return list;
        }

        SFLogN.info(TAG, "sortDns before:" + list.toString());
        List<InetAddress> sorted = new ArrayList<>();
        List<InetAddress> v4List = new ArrayList<>();
        List<InetAddress> v6List = new ArrayList<>();

        for (int index = 0; index < list.size(); index++) {
            InetAddress inetAddress = list.get(index);
            if (inetAddress instanceof Inet4Address) {
                v4List.add(inetAddress);
            } else {
                v6List.add(inetAddress);
            }
        }

        if (v4List.size() > 0) {
            sorted.addAll(v4List);
        }
        if (v6List.size() > 0) {
            sorted.addAll(v6List);
        }

        return sorted;
    }

    /**
     * 判断是否设置了锁屏密码
     *
     * @return boolean
     */
    public static boolean isKeyguardSecure() {
        if (null == sContext) {
            SFLogN.error(TAG, "isKeyguardSecure context is null");
        }

        // KeyguardManager reports true when a PIN, pattern or password secures the lock screen,
        // and false for swipe-only or no lock.
        KeyguardManager keyguardManager =
                (KeyguardManager) sContext.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.isKeyguardSecure();
    }

    /**
     * 获取系统设置的语言类型
     *
     * @return String
     */
    public static String getSystemLang() {
        // An in-app language choice stored by StoreInfoManager takes priority over the system
        // default.
        Locale loc = StoreInfoManager.getInstance().getAppLocale();
        if (null == loc) {
            SFLogN.debug(TAG, "appLocale is null getSystemLang using sys language");
            return Locale.getDefault().getLanguage();
        }

        // Only the language code is returned, such as "zh" or "en", without a country part.
        return loc.getLanguage();
    }

    /**
     * 安装APP，
     * 注意：只负责安装app，不做权限检查
     *
     * @param installParameter app安装路径等参数
     * @return String
     */
    public static String installApp(String installParameter) {
        // Permission granting during install is switched on only when bit 0x4000 is set in the
        // security SDK flags.
        boolean needGrantPermission = (SFSecuritySDKFactory.getInstance().getSecuritySDK().getFlags() & 0x4000) != 0;
        // The success flag comes from AppStore.installApp; this method only wraps it in the JSON
        // reply.
        boolean isInstallSuccess = AppStore.getInstance().installApp(sContext, installParameter, needGrantPermission);
        return getOptionResult(isInstallSuccess, "install");
    }

    /**
     * 卸载APP
     *
     * @param packageName 包名
     * @return String
     */
    public static String unInstallApp(String packageName) {
        // Returns the same JSON envelope as installApp, based only on AppUninstaller's boolean.
        boolean isUnInstallSuccess = AppUninstaller.uninstall(sContext, packageName);
        return getOptionResult(isUnInstallSuccess, "unInstall");
    }

    /**
     * The answer of an app store action: {"code": 0 or 1, "data": "", "message": "success" or "failed"}.
     */
    private static String getOptionResult(boolean isSuccess, String option) {
        // option is used only in the log message; the reply is the same for every action.
        ResultCode code = isSuccess ? ResultCode.SUCCESS : ResultCode.FAILED;
        String message = isSuccess ? OPTION_SUCCESS : OPTION_FAILED;

        JSONObject object = new JSONObject();
        try {
            object.put("code", code.ordinal());
            object.put("data", "");
            object.put("message", message);
        } catch (JSONException e) {
            // On a JSON error the object may be partly filled, but it is still serialised and
            // returned.
            SFLogN.warn(TAG, "generate app " + option + " result failed!", e);
        }

        return object.toString();
    }

    /**
     * 启动APP
     *
     * @param packageName  包名
     * @return String
     */
    public static String openApp(String packageName) {
        boolean isOpenSuccess = false;
        // Null when the package is not installed or has no launcher activity, which leads to a
        // "failed" reply.
        Intent launchIntent = sContext.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            // Needed because the stored application context is not an Activity, and starting an
            // activity from such a context requires a new task.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sContext.startActivity(launchIntent);
            // Success means the start request was issued without throwing, not that the app
            // reached the foreground.
            isOpenSuccess = true;
        }
        return getOptionResult(isOpenSuccess, "open");
    }

    /**
     * 获取客户端的所有Ip，多个Ip用";"分隔，如"203.0.113.10;10.10.10.10"
     *
     * @return String
     */
    public static String getClientIps() {
        // getIps gathers addresses from every connected non-VPN network, so IPv4 and IPv6
        // addresses of WiFi and cellular can all appear.
        List<LinkAddress> allIps = getIps(sContext);
        StringBuilder allIpBuilder = new StringBuilder();
        for (LinkAddress linkAddress : allIps) {
            InetAddress inetAddress = linkAddress.getAddress();
            String hostAddress = inetAddress.getHostAddress();
            if (!TextUtils.isEmpty(hostAddress)) {
                allIpBuilder.append(";");
                allIpBuilder.append(hostAddress);
            }
        }
        String allIp = allIpBuilder.toString().replaceFirst(";", "");

        SFLogN.info(TAG, "getClientIps From Java:" + allIp);
        return allIp;
    }

    /**
     * 获取设备型号Model
     *
     * @return String
     */
    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * 获取设备品牌
     *
     * @return 设备品牌
     */
    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    /**
     * Get system property.
     *
     * @param key          key
     * @param defaultValue default value
     * @return system property
     */
    private static String getProp(String key, String defaultValue) {
        // A missing property, an empty value, or any reflective failure all return defaultValue.
        String ret = "";
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            // getDeclaredMethod finds the hidden public get(String) on SystemProperties.
            Method m = c.getDeclaredMethod("get", String.class);
            // The target is static, so the Class object passed as receiver is ignored by invoke.
            ret = (String) m.invoke(c, key);
            if (TextUtils.isEmpty(ret)) {
                ret = defaultValue;
            }
        } catch (Throwable e) {
            SFLogN.warn(TAG, "getProp property is fail", e);
            ret = defaultValue;
        }

        return ret;
    }

    /**
     * Get Harmony version.
     *
     * @return Harmony version
     */
    public static String getHarmonyVersion() {
        // This property is the source of the version string that getOsVersion reports on that
        // platform.
        return getProp("hw_sc.build.platform.version", "");
    }

    /**
     * 获取运行环境CPU架构
     *
     * @return 运行环境CPU架构
     */
    public static String getOsArch() {
        Process process = null;
        try {
            // Only the first output line is read, which holds the primary ABI value.
            process = Runtime.getRuntime().exec("getprop ro.product.cpu.abi");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String cpuAbi = reader.readLine();
            // "x86" is tested first, so an x86_64 device is also reported as "x86". An ABI
            // matching none of the three tests is reported as "armeabi".
            if (cpuAbi.contains("x86")) {
                return "x86";
            } else if (cpuAbi.contains("armeabi-v7a")) {
                return "armeabi-v7a";
            } else if (cpuAbi.contains("arm64-v8a")) {
                return "arm64-v8a";
            } else {
                return "armeabi";
            }
        } catch (Exception e) {
            // Any failure, including a missing output line that makes contains throw, also yields
            // "armeabi".
            return "armeabi";
        } finally {
            if (process != null) {
                // Destroying the process releases it even after an early return from inside the
                // try block.
                process.destroy();
            }
        }
    }

    /**
     * 获取系统开机到现在的时间，单位毫秒
     *
     * @return 系统开机到现在的时间
     */
    public static long getElapsedRealtime() {
        // Counts milliseconds since boot, including deep sleep, and is unaffected by wall-clock
        // changes.
        return SystemClock.elapsedRealtime();
    }

    /**
     * 获取AtrustBase版本号
     *
     * @return 返回AtrustBase版本号
     */
    public static String getAtrustBaseVersion() {
        // Only the version name set by setAppInfo, without the build time or hash that
        // getATrustClientVersion adds.
        return sVersionName;
    }

    public static JniTool getInstance() {
        // Returns the one instance used as the network listener; the holder class is initialised
        // on the first call, and class loading makes that thread-safe.
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private static final JniTool INSTANCE = new JniTool();
    }

    /**
     * 检查设备是否root
     *
     * @return 是否root
     */
    public static boolean isDeviceRooted() {
        return RootChecker.isRooted();
    }

    /**
     * 检查设备是否运行在模拟器中
     *
     * @return 是否运行在模拟器
     */
    public static boolean isRunOnEmulator() {
        return EmulatorChecker.getInstance().isEmulator();
    }

    /**
     * 获取设备IMEI
     *
     * @return IMEI String
     */
    public static String getImei() {
        // Every path below leaves a non-null string: the permission check, a missing service and a
        // caught throw all fall back to "".
        String imei = "";
        try {
            int permission = sContext.checkPermission(
                    "android.permission.READ_PHONE_STATE",
                    android.os.Process.myPid(),
                    android.os.Process.myUid());
            // Without the permission, or on any failure, the IMEI is an empty string, never null.
            if (permission == PackageManager.PERMISSION_GRANTED) {
                SFLogN.info(TAG, "getHardId, has READ_PHONE_STATE permission,get imei");
                TelephonyManager tm = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    // getDeviceId can itself return null or throw. A throw is caught below, and a
                    // null is turned into "" by the check after the try block.
                    imei = tm.getDeviceId();
                }
            }
        } catch (Throwable e) {
            SFLogN.warn(TAG, "getHardId failed!", e);
        }

        if (imei == null) {
            SFLogN.info(TAG, "get imei ret null,will return empty str");
            imei = "";
        }
        return imei;
    }

    /**
     * 获取AndroidId
     *
     * @return AndroidId
     */
    public static String getAndroidId() {
        String androidId = DeviceIdStorageManager.getInstance().getId(IDeviceIdStorage.IdType.ANDROID_ID);
        // A null ID from the storage manager is turned into "", so native callers always get a
        // string.
        return androidId == null ? "" : androidId;
    }

    /**
     * 获取网络类型
     *
     * @return 网络类型（0-WiFi， 1-移动网络，255-其他）
     */
    public static int getNetworkType() {
        // Maps NetworkHelper types to the codes native code expects: WiFi 0, mobile 1, anything
        // else (including no network) 255.
        switch (NetworkHelper.getNetworkType(sContext)) {
            case NetworkHelper.TYPE_MOBILE:
                return 1;
            case NetworkHelper.TYPE_WIFI:
                return 0;
            default:
                return 255;
        }
    }

    public static List<LinkAddress> getIps(Context context) {
        // Addresses from each connected non-VPN network are appended in network order; the list
        // may contain IPv6 and link-local addresses.
        List<LinkAddress> ipList = new LinkedList<>();
        try {
            SFLogN.info(TAG, "Build.VERSION.SDK_INT =" + android.os.Build.VERSION.SDK_INT + " get LinkAddresses from LinkProperties");
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // All active networks.
            Network[] networks;
            if (connectivityManager == null) {
                networks = null;
            } else {
                networks = connectivityManager.getAllNetworks();
            }
            if (networks == null) {
                return ipList;
            }
            for (Network curNetwork : networks) {
                NetworkInfo curNetworkInfo = connectivityManager
                        .getNetworkInfo(curNetwork);
                String curNetworkInfoName = curNetworkInfo.getTypeName();
                // VPN networks are skipped, so tunnel interface addresses are left out of the client
                // IP list.
                if (curNetworkInfo.isConnected() && curNetworkInfo.getType() != ConnectivityManager.TYPE_VPN) {
                    SFLogN.info(TAG, "networkInfo.getTypeName=" + curNetworkInfoName);
                    LinkProperties linkProperties = connectivityManager.getLinkProperties(curNetwork);
                    if (linkProperties != null) {
                        // Each LinkAddress carries an address with its prefix length; getClientIps
                        // keeps only the address text.
                        ipList.addAll(linkProperties.getLinkAddresses());
                    }
                }
            }
            if (ipList.size() > 0) {
                SFLogN.info(TAG, "getIps:" + ipList);
                return ipList;
            }
        } catch (Throwable e) {
            // Any throw, including a null NetworkInfo for a network that disappeared during the
            // loop, returns whatever was gathered so far.
            SFLogN.error(TAG, "Exception in getIps", e);
        }
        return ipList;
    }

    public static boolean showNetForbidToast(String json) {
        // The JSON text is passed on unparsed; this always returns true whatever the toast manager
        // does.
        NetRuleToast.getInstance().showNetForbidToast(json);
        return true;
    }

    public static boolean showToast(String title, String message, int duration, boolean isCenter) {
        // Unlike showNetForbidToast, the manager's own result is passed back to the caller.
        return CustomToastManager.getInstance().showToast(title, message, duration, isCenter);
    }

    @Override
    public void onNetworkStateChanged(Map<String, String> now, Map<String, String> last) {
        SFLogN.info(TAG, "onNetworkStateChanged called");
        // A null current-state map is treated as disconnected.
        if (null == now) {
            SFLogN.info(TAG, "onNetworkStateChanged dispatch network disabled");
            native_onNetworkChanged(0);
        } else {
            // Only the status "no network", or a null map, is passed to native code as 0
            // (disconnected); any other status, including a missing key, is passed as 1.
            if (TextUtils.equals(now.get("network_status"), NetworkMonitorBridge.NETWORK_STATUS_NONE)) {
                SFLogN.info(TAG, "onNetworkStateChanged dispatch network disabled");
                native_onNetworkChanged(0);
            } else {
                SFLogN.info(TAG, "onNetworkStateChanged dispatch network enabled");
                native_onNetworkChanged(1);
            }
        }
    }

    /**
     * Valid means a cellular, WiFi, Bluetooth or Ethernet transport.
     */
    boolean isNetworkCapabilitiesValid(NetworkCapabilities networkCapabilities) {
        return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
    }

    public static boolean isNetworkAvailable() {
        // Checks only the default active network; the stored sContext must be set.
        ConnectivityManager cm = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == cm) {
            SFLogN.error(TAG, "isNetworkAvailable called, getSystemService CONNECTIVITY_SERVICE ret null");
            return false;
        }

        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null, which is reported as unavailable.
        return (info != null && info.isConnected());
    }

    public void startNetworkMonitor() {
        // Registers this singleton with the bridge; onNetworkStateChanged then fires until
        // stopNetworkMonitor removes it, so the two calls should be paired.
        NetworkMonitorBridge.getInstance().registerNetworkStateListener(this);
    }

    public void stopNetworkMonitor() {
        // Must pass the same instance that was registered, which holds as long as both calls go
        // through getInstance.
        NetworkMonitorBridge.getInstance().unRegisterNetworkStateListener(this);
    }

    public static String convertAppList(String appListString) {
        try {
            // Expected input: {"appList":[{"apps":[{"packageID":"..."}]}]}. Each app object gets
            // "isInstalled" set to 1 or 0, and the whole document is serialised again.
            JSONObject mainObj = new JSONObject(appListString);
            JSONArray appArray = mainObj.optJSONArray("appList");
            if (null == appArray) {
                // Without an "appList" array, or with an empty one, the input string is returned
                // unchanged.
                return appListString;
            }
            int appListSize = appArray.length();

            if (appListSize <= 0) {
                SFLogN.info(TAG, "convertAppList fail, there is no appList array");
                return appListString;
            }

            SFLogN.info(TAG, "applist size = " + appListSize);
            for (int i = 0; i < appListSize; i++) {
                JSONObject appObj = appArray.getJSONObject(i);
                // getJSONArray throws when an entry has no "apps" array. That throw ends the whole
                // conversion, and the original string is returned.
                JSONArray appInfoArray = appObj.getJSONArray("apps");
                int appInfoSize = appInfoArray.length();
                if (appInfoSize <= 0) {
                    SFLogN.info(TAG, "convertAppList fail, there is no apps array");
                    continue;
                }

                for (int u = 0; u < appInfoSize; u++) {
                    JSONObject appInfoObj = appInfoArray.getJSONObject(u);
                    // A missing "packageID" also throws and discards the marks already added,
                    // because only the untouched input is returned from the catch.
                    String pkg = appInfoObj.getString("packageID");
                    SFLogN.info(TAG, "get packageName = " + pkg);
                    // For example, {"packageID":"com.example.mail"} becomes
                    // {"packageID":"com.example.mail","isInstalled":1} when that package is found
                    // by isAppInstalled.
                    appInfoObj.put("isInstalled", JniTool.isAppInstalled(pkg) ? 1 : 0);
                }
            }

            return mainObj.toString();
        } catch (Exception ex) {
            // Any parse or lookup failure falls back to the caller's original text, so the output
            // is always valid input for the caller.
            SFLogN.info(TAG, "convertAppList fail, there is a JSONException = " + ex.toString());
            return appListString;
        }
    }

}
