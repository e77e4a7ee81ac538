/*
 * Caches the outcome of line selection for each network type in private shared preferences and
 * decides when selection must run again; it also feeds network and Wi-Fi broadcasts to listeners
 * through one receiver. A process-wide singleton holds the app context that startMonitor or
 * stopMonitor sets, and every preference read or write goes through it, so before either call
 * reads give empty strings and writes are dropped. updateCacheNetworkInfo reads the stored JSON,
 * rebuilds it with fromJson, replaces Host and the current network's block, and writes it back
 * with toJson. isNeedSelectLine reads the same JSON to check the block's age, the stored host and
 * the stored network Info.
 */
package com.garsadex.ssl.service.netmonitor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.garsadex.atrust.networkmonitor.NetworkHelper;
import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.line.LineResult;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to monitor the netWork changes.
 */
public class NetworkMonitor {
    private static final String TAG = "NetworkMonitor";
    /**
     * Receiver for network and WiFi state changes. It holds the listeners, so it lives as long as
     * the monitor; mReceiverRegistered tells whether it is registered with the app context.
     */
    private NetworkMonitorReceiver mNetworkMonitorReceiver = new NetworkMonitorReceiver();
    private boolean mReceiverRegistered = false;
    /**
     * 86400 * 1000 = 86,400,000 ms, one day; the product fits in int before widening to long. A
     * block stamped at time t stays valid while t + 86,400,000 is greater than the current time.
     */
    private static final long CACHE_VALID_PERIOD = 86400* 1000;
    /**
     * App context.
     */
    private Context mAppContext;

    /**
     * Cache information for network line.
     */
    private static final String KEY_NETWORK_CACHE_INFO = "key.NETWORK_CACHE_INFO";

    /**
     * Private, so getInstance is the only way to reach the monitor and all callers share one
     * context and one receiver.
     */
    private NetworkMonitor() {
    }

    /**
     * Singleton
     */
    private static class SingletonHolder {
        /**
         * The holder class is loaded on the first getInstance call, so INSTANCE is created then,
         * and the JVM's class initialisation creates it only once even with concurrent callers.
         */
        private static final NetworkMonitor INSTANCE = new NetworkMonitor();
    }

    public static final NetworkMonitor getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Start network monitor.
     * @param context app context.
     */
    public void startMonitor(Context context) {
        // Use application context.
        mAppContext = context.getApplicationContext();
        //Monitor netWork change
        if (!mReceiverRegistered) {
            // The flag is set before registering, so repeated startMonitor calls register the
            // receiver once; each call still replaces mAppContext.
            mReceiverRegistered = true;
            // Register receiver.
            IntentFilter intentFilter = new IntentFilter();
            // Connectivity changes and Wi-Fi enable-state changes both go to the same receiver,
            // which keeps the network listeners and the Wi-Fi listeners.
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);


            // Registering on the application context ties the receiver to the process rather than
            // to the Activity or Service that called startMonitor.
            mAppContext.registerReceiver(mNetworkMonitorReceiver, intentFilter);
        }
    }

    /**
     * Stop network monitor.
     * @param context app context.
     */
    public void stopMonitor(Context context) {
        // Use application context.
        mAppContext = context.getApplicationContext();
        if (mReceiverRegistered) {
            // The flag guard matters because Android's unregisterReceiver throws
            // IllegalArgumentException for a receiver that is not registered, as with stop before
            // start or a second stop.
            mAppContext.unregisterReceiver(mNetworkMonitorReceiver);
            // Clearing the flag lets a later startMonitor register the receiver again, with its
            // listeners.
            mReceiverRegistered = false;
        }
    }

    /**
     * Every preference-backed method and each network-type lookup starts here, because mAppContext
     * stays null until startMonitor or stopMonitor has run.
     */
    private boolean isAppContextValid() {
        if (mAppContext == null) {
            Log.debug(TAG, "App Context is invalid.");
            return false;
        }
        return true;
    }

    /**
     * Register NetworkListener.
     */
    public void registerNetworkMonitor(NetworkListener networkListener) {
        // Null listeners are logged and dropped. Listeners may be added before startMonitor, but a
        // receiver gets broadcasts only while it is registered.
        if (networkListener == null) {
            Log.error(TAG, "Register network monitor fail, NetworkListener is null");
            return;
        }

        mNetworkMonitorReceiver.registerNetworkMonitorListener(networkListener);
    }

    /**
     * Unregister NetworkListener.
     */
    public void unRegisterNetworkMonitor(NetworkListener networkListener) {
        if (networkListener == null) {
            Log.error(TAG, "Unregister network monitor fail, NetworkListener is null");
            return;
        }

        mNetworkMonitorReceiver.unRegisterNetworkMonitorListener(networkListener);
    }

    /**
     * Register WiFi change Listener.
     */
    public void registerWiFiStateListener(WiFiStateListener listener) {
        if (listener == null) {
            Log.error(TAG, "Register wifi change listener fail, WiFiStateListener is null");
            return;
        }
        mNetworkMonitorReceiver.registerWiFiStateListener(listener);
    }

    /**
     * Unregister WiFi change Listener.
     */
    public void unRegisterWiFiStateListener(WiFiStateListener listener) {
        if (listener == null) {
            Log.error(TAG, "Unregister wifi change listener fail, WiFiStateListener is null");
            return;
        }
        mNetworkMonitorReceiver.unRegisterWiFiStateListener(listener);
    }

    /**
     * Store cache string.
     */
    private void updateCacheNetworkInfo(String json) {
        // The whole cache is one JSON string under one key, so each update rewrites both blocks
        // and the host together.
        putStringValue(KEY_NETWORK_CACHE_INFO, json);
    }

    /**
     * Get cache.
     */
    private String getCacheNetworkInfo() {
        // Gives an empty string when there is no context or nothing has been stored yet.
        return getStringValue(KEY_NETWORK_CACHE_INFO);
    }

    /**
     * Network cache is like this:
     *  {
     *      "Host":"Host",
     *      "WiFi":{
     *          "Line":"xxxxxxxx",
     *          "Info":"xxxxxxxxx",
     *          "Time":"xxxxx",
     *          "Candidate":"xxxxx;xxxx"
     *       },
     *       "Mobile":{
     *          "Line":"xxxxxxxx",
     *          "Info":"xxxxxxxxx",
     *          "Time":"xxxxxxx",
     *          "Candidate":"xxxxx;xxxx"
     *       },
     *   }
     */
    protected String getCacheNetworkInfo(int type) {
        // Returns the stored Info string of the block for the given type; any type other than
        // mobile or Wi-Fi gives an empty string. checkNetworkChanged compares this value with live
        // network check info.
        String json = getCacheNetworkInfo();
        String str = "";
        switch (type) {
            case NetworkHelper.TYPE_MOBILE:
                JSONObject object = JsonUtils.getJSONObject(json, "Mobile");
                str = JsonUtils.getString(object, "Info", "");
                break;
            case NetworkHelper.TYPE_WIFI:
                object = JsonUtils.getJSONObject(json, "WiFi");
                str = JsonUtils.getString(object, "Info", "");
                break;
            default:
                break;
        }
        return str;
    }

    public String getCacheHostInfo(){
        // Host is a top-level field holding the normalised host written by updateCacheNetworkInfo,
        // such as "a:443" or "a".
        return JsonUtils.getString(getCacheNetworkInfo(), "Host", "");
    }

    /**
     * Update network info and select line.
     */
    public void updateCacheNetworkInfo(String host, LineResult selectResult, NetworkBean networkBean) {
        // Any missing input ends the update before reading, so the stored cache is left as it was.
        if (TextUtils.isEmpty(host) || selectResult == null || networkBean == null) {
            Log.error(TAG, "select result is error");
            return;
        }

        String currentJson = getCacheNetworkInfo();
        // The current cache is read first so the other network type's block is written back as
        // read; on an empty cache fromJson gives an empty host and blank blocks.
        NetworkCacheInfo networkCacheInfo = fromJson(currentJson);

        String vpn = getHostFromUrl(host);
        int port = getPortFromUrl(host);
        if (port != -1) {
            networkCacheInfo.setHost(String.format(Locale.getDefault(), "%s:%s", vpn, port));
        } else {
            networkCacheInfo.setHost(vpn);
        }

        // Get new select line.
        String line = String.format(Locale.getDefault(), "%s;%s", selectResult.selectUrl, selectResult.vpnAddress);
        // Epoch milliseconds as a decimal string; checkCacheValid parses it back with
        // Long.parseLong.
        String time = String.valueOf(System.currentTimeMillis());

        StringBuilder stringBuilder = new StringBuilder();
        String[] candidate = selectResult.candidate;
        // Joins candidates with ";" and no trailing separator: ["a","b","c"] gives "a;b;c", an
        // empty array gives "". getCacheCandidates splits this string back.
        for(int i = 0; i< candidate.length;i++) {
            if (i < candidate.length - 1) {
                stringBuilder.append(candidate[i]);
                stringBuilder.append(";");

            }else{
                stringBuilder.append(candidate[i]);
            }
        }
        Log.info(TAG, "Candidates:" + Arrays.toString(candidate));

        // Argument order is line, info, candidate, time, the same order fromJson uses when
        // rebuilding blocks.
        NetworkCacheInfo.InfoBlock block = new NetworkCacheInfo.InfoBlock(
                line, networkBean.networkInfo, stringBuilder.toString(), time);
        // Only Wi-Fi and mobile have a block; any other type returns before writing, so the host
        // set above is not stored either.
        if (NetworkHelper.TYPE_WIFI == networkBean.networkType) {
            networkCacheInfo.setWifiInfo(block);
        } else if (networkBean.networkType == NetworkHelper.TYPE_MOBILE) {
            networkCacheInfo.setMobileInfo(block);
        } else {
            Log.error(TAG, "Wrong network type!");
            return;
        }

        // toJson writes all four fields of both blocks, so the untouched block goes back with
        // whatever fromJson read.
        String newJson = NetworkMonitor.toJson(networkCacheInfo);
        Log.info(TAG, "Update New cache json:" + newJson);

        updateCacheNetworkInfo(newJson);
    }

    /**
     * Line is stored as "selectUrl;vpnAddress" and this returns the part before the first ";":
     * "u;v" gives "u". A single segment gives "", and so does "u;" because String.split drops
     * trailing empty strings and leaves one element.
     */
    public String getCacheSelectLine(int networkType) {
        String json = getCacheNetworkInfo();
        if (networkType == NetworkHelper.TYPE_MOBILE) {
            JSONObject object = JsonUtils.getJSONObject(json, "Mobile");
            String url = JsonUtils.getString(object, "Line", "");
            if (!TextUtils.isEmpty(url)) {
                String[] lines = url.split(";");
                if (lines.length > 1) {
                    return lines[0];
                }
            }
        } else if (NetworkHelper.TYPE_WIFI == networkType) {
            JSONObject object = JsonUtils.getJSONObject(json, "WiFi");
            String url = JsonUtils.getString(object, "Line", "");
            if (!TextUtils.isEmpty(url)) {
                String[] lines = url.split(";");
                if (lines.length > 1) {
                    return lines[0];
                }
            }
        }
        return "";
    }

    /**
     * Returns the whole split array only when it has at least two parts, e.g. "u;v" gives
     * ["u","v"]; every other case, including an unknown type, gives an empty array, never null.
     */
    public String[] getCacheSelectLineWithAddress(int networkType) {
        String json = getCacheNetworkInfo();
        if (networkType == NetworkHelper.TYPE_MOBILE) {
            JSONObject object = JsonUtils.getJSONObject(json, "Mobile");
            String url = JsonUtils.getString(object, "Line", "");
            if (!TextUtils.isEmpty(url)) {
                String[] lines = url.split(";");
                return lines.length > 1 ? lines : new String[0];
            } else {
                return new String[0];
            }
        } else if (NetworkHelper.TYPE_WIFI == networkType) {
            JSONObject object = JsonUtils.getJSONObject(json, "WiFi");
            String url = JsonUtils.getString(object, "Line", "");
            if (!TextUtils.isEmpty(url)) {
                String[] lines = url.split(";");
                return lines.length > 1 ? lines : new String[0];
            } else {
                return new String[0];
            }
        }
        return new String[0];
    }

    /**
     * Unlike the Line getters, one part is enough: "a" gives ["a"]. A string made only of
     * separators, such as ";;", splits to length zero and yields an empty array.
     */
    public String[] getCacheCandidates(int networkType) {
        String json = getCacheNetworkInfo();
        if (networkType == NetworkHelper.TYPE_MOBILE) {
            JSONObject object = JsonUtils.getJSONObject(json, "Mobile");
            String url = JsonUtils.getString(object, "Candidate", "");
            if (!TextUtils.isEmpty(url)) {
                String[] lines = url.split(";");
                return lines.length > 0 ? lines : new String[0];
            } else {
                return new String[0];
            }
        } else if (NetworkHelper.TYPE_WIFI == networkType) {
            JSONObject object = JsonUtils.getJSONObject(json, "WiFi");
            String url = JsonUtils.getString(object, "Candidate", "");
            if (!TextUtils.isEmpty(url)) {
                String[] lines = url.split(";");
                return lines.length > 0 ? lines : new String[0];
            } else {
                return new String[0];
            }
        }
        return new String[0];
    }

    /**
     * Returns the joined Candidate string unsplit, e.g. "a;b;c", or "" for an unknown type.
     */
    public String getCacheCandidate(int networkType) {
        String json = getCacheNetworkInfo();
        if (networkType == NetworkHelper.TYPE_MOBILE) {
            JSONObject object = JsonUtils.getJSONObject(json, "Mobile");
            return JsonUtils.getString(object, "Candidate", "");
        } else if (NetworkHelper.TYPE_WIFI == networkType) {
            JSONObject object = JsonUtils.getJSONObject(json, "WiFi");
            return JsonUtils.getString(object, "Candidate", "");
        }
        return "";
    }

    /**
     * Uses the live network type, so on Wi-Fi it reads the Wi-Fi block's candidates even if the
     * mobile block holds others.
     */
    public Set<String> getCandidateHost() {
        int networkType =  NetworkHelper.getNetworkType(mAppContext);
        String[] candidates = NetworkMonitor.getInstance().getCacheCandidates(networkType);
        return getCandidateHost(candidates);
    }

    private Set<String> getCandidateHost(String[] candidates) {
        if (candidates == null) {
            return null;
        }

        Set<String> hosts = new HashSet<>();
        for (String str : candidates) {
            String host = getHostFromUrl(str);
            if (!TextUtils.isEmpty(host)) {
                hosts.add(host);
            }
        }

        return hosts;
    }

    /**
     * Cache is valid only if it exists and its time stamp is within CACHE_VALID_PERIOD.
     */
    public boolean checkCacheValid(int networkType) {
        // The whole cached JSON, both blocks included, is logged on each check.
        String json = getCacheNetworkInfo();
        Log.info(TAG, "Current Cache Info:" + json);
        if (TextUtils.isEmpty(json)) {
            return false;
        }

        String time = "";
        // time stays "" for any type other than mobile or Wi-Fi, so such types fall through to
        // false.
        if (networkType == NetworkHelper.TYPE_MOBILE) {
            JSONObject object = JsonUtils.getJSONObject(json, "Mobile");
            time = JsonUtils.getString(object, "Time", "");
        }

        if (NetworkHelper.TYPE_WIFI == networkType) {
            JSONObject object = JsonUtils.getJSONObject(json, "WiFi");
            time = JsonUtils.getString(object, "Time", "");
        }

        // The catch covers a Time that is not a number, where Long.parseLong throws
        // NumberFormatException; it counts as an invalid cache.
        try{
            if (!TextUtils.isEmpty(time)) {
                long cacheTimestamp = Long.parseLong(time);
                long nowTimestamp = System.currentTimeMillis();
                // Strictly greater: stamped at 1,000,000 the block is valid at 86,500,000
                // (87,400,000 is larger) but invalid from 87,400,000 on.
                if ((cacheTimestamp + CACHE_VALID_PERIOD) > nowTimestamp) {
                    return true;
                }else {
                    return false;
                }
            }
        } catch (Exception e) {
            Log.error(TAG, "check cache valid error, ", e);
            return false;
        }
        return false;
    }

    /**
     * Returns true, meaning changed, when there is no context or no stored Info, so callers fall
     * back to a new selection; otherwise stored and live check info for the current type must
     * match exactly.
     */
    public boolean checkNetworkChanged() {
        int networkType;
        String cacheInfo;
        String currentNetInfo;

        if (!isAppContextValid()) {
            return true;
        }

        networkType = NetworkHelper.getNetworkType(mAppContext);
        cacheInfo = NetworkMonitor.getInstance().getCacheNetworkInfo(networkType);
        if (TextUtils.isEmpty(cacheInfo)) {
            return true;
        }

        currentNetInfo = NetworkHelper.getNetworkCheckInfo(mAppContext, networkType);
        return !TextUtils.equals(currentNetInfo, cacheInfo);
    }

    /**
     * Returns null without a context. The bean's info comes from the same getNetworkCheckInfo call
     * that checkNetworkChanged uses, so an unchanged network compares equal later.
     */
    public NetworkBean buildNetworkInformation() {
        if (!isAppContextValid()) {
            return null;
        }

        int networkType = NetworkHelper.getNetworkType(mAppContext);
        String networkCheckInfo = NetworkHelper.getNetworkCheckInfo(mAppContext, networkType);
        return new NetworkBean(networkType, networkCheckInfo);
    }

    /**
     * Implemented by callers and added through registerWiFiStateListener; the receiver holds the
     * registered instances.
     */
    public interface WiFiStateListener {
        void onWiFiChanged(int newState, int previousState);
    }

    /**
     * Implemented by callers and added through registerNetworkMonitor; the receiver holds the
     * registered instances.
     */
    public interface NetworkListener {
        void onNetworkChanged(NetworkInfo networkInfo, boolean isNetworkAvailable);
    }

    /**
     * Checks run in order and the first true wins: empty location, no context, expired block for
     * the current type, host mismatch, then changed network. Only when all pass is the cached line
     * reused.
     */
    public boolean isNeedSelectLine(String vpnLocation){
        if(TextUtils.isEmpty(vpnLocation)){
            return true;
        }

        if(!isAppContextValid()){
            return true;
        }

        NetworkMonitor networkInstance = NetworkMonitor.getInstance();
        int networkType = NetworkHelper.getNetworkType(mAppContext);
        boolean isCacheValid = networkInstance.checkCacheValid(networkType);
        if(!isCacheValid){
            Log.warn(TAG, "Cache Line is invalid, need reselect line.");
            return true;
        }

        // If the Select line host is not equals to vpnLocation, or network info has update.
        // We should reselect line
        String vpn = getHostFromUrl(vpnLocation);
        int port = getPortFromUrl(vpnLocation);
        if(port != -1) {
            vpn =  String.format(Locale.getDefault(), "%s:%s", vpn, port);
        }


        String cacheVpn = networkInstance.getCacheHostInfo();
        if(!TextUtils.equals(vpn, cacheVpn)){
            Log.warn(TAG, "VPN host is different, need reselect line." + vpn + "  " + cacheVpn);
            return true;
        }

        // Reached only when the cache is fresh and the host matches, so the result rests on
        // whether the network identity differs from the stored Info.
        return networkInstance.checkNetworkChanged();
    }

    /**
     * Input host can be different.
     * Host can be only domain or domain:port
     * If url has http and https proto head, should extract host from it.
     */
    private String getHostFromUrl(String input) {
        String url = input;
        if (!url.startsWith(PROTO_HTTP_HEAD) && !url.startsWith(PROTO_HTTPS_HEAD)) {
            url = String.format(Locale.getDefault(), "%s%s", PROTO_HTTP_HEAD, input);
        }

        String vpn = "";
        try {
            URL u = new URL(url);
            vpn = u.getHost();
        } catch (MalformedURLException e) {
            Log.error(TAG, "Get host from url fail.", e);
        }

        return vpn;
    }

    /**
     * Input host can be different.
     * Host can be only domain or domain:port
     * If url has http and https proto head, should extract port from it.
     */
    private int getPortFromUrl(String input) {
        // Empty input gives -1, the same value URL.getPort uses for no explicit port.
        if(TextUtils.isEmpty(input)){
            return -1;
        }
        int port = -1;
        String url = input;
        if (!url.startsWith(PROTO_HTTP_HEAD) && !url.startsWith(PROTO_HTTPS_HEAD)) {
            url = String.format(Locale.getDefault(), "%s%s", PROTO_HTTP_HEAD, input);
        }

        try {
            URL u = new URL(url);
            port = u.getPort();
            Log.info(TAG, "From select url, port:" + port);
            // The default port checks the original input, not url, so only an explicit scheme
            // gives 80 or 443; a schemeless input without a port keeps -1.
            if(port == -1){
                if(input.startsWith(PROTO_HTTP_HEAD)){
                    port = 80;
                }
                if(input.startsWith(PROTO_HTTPS_HEAD)){
                    port = 443;
                }
            }
        } catch (MalformedURLException e) {
            Log.error(TAG, "Get host from url fail.", e);
        }

        return port;
    }


    private static final String PROTO_HTTP_HEAD = "http://";
    private static final String PROTO_HTTPS_HEAD = "https://";
    /**
     * One private preference file holds the cache; putStringValue, getStringValue and
     * clearSelectLineCache all open it by this name.
     */
    private static final String PREFERENCE_NAME = "com.network.prefs";

    // Convert network cache json string to NetworkCacheInfo.
    private static NetworkCacheInfo fromJson(String json) {
        NetworkCacheInfo networkCacheInfo = new NetworkCacheInfo();
        // An empty cache yields a complete object with blank blocks, so toJson can read both
        // blocks without null checks.
        if(TextUtils.isEmpty(json)){
            networkCacheInfo.setHost("")
                    .setWifiInfo(new NetworkCacheInfo.InfoBlock())
                    .setMobileInfo(new NetworkCacheInfo.InfoBlock());
            return networkCacheInfo;
        }

        String host = JsonUtils.getString(json, "Host", "");

        //WiFi
        JSONObject object = JsonUtils.getJSONObject(json, "WiFi");
        String info = JsonUtils.getString(object, "Info", "");
        String line = JsonUtils.getString(object, "Line", "");
        String time = JsonUtils.getString(object, "Time", "");
        String candidates = JsonUtils.getString(object, "Candidate", "");
        NetworkCacheInfo.InfoBlock wifiInfoBlock = new NetworkCacheInfo.InfoBlock(line, info, candidates, time);

        //Mobile
        object = JsonUtils.getJSONObject(json, "Mobile");
        info = JsonUtils.getString(object, "Info", "");
        line = JsonUtils.getString(object, "Line", "");
        time = JsonUtils.getString(object, "Time", "");
        candidates = JsonUtils.getString(object, "Candidate", "");
        NetworkCacheInfo.InfoBlock mobileInfoBlock = new NetworkCacheInfo.InfoBlock(line, info, candidates, time);

        networkCacheInfo.setHost(host)
                .setWifiInfo(wifiInfoBlock)
                .setMobileInfo(mobileInfoBlock);
        return networkCacheInfo;
    }

    // Convert NetworkCacheInfo to json string.
    private static String toJson(NetworkCacheInfo networkCacheInfo) {
        if (networkCacheInfo == null) {
            Log.error(TAG, "Network Cache info is null!");
            return null;
        }

        // Field names match the ones the getters and fromJson read, so a written document reads
        // back unchanged.
        JSONObject jsonObject = new JSONObject();
        try {
            // Host
            jsonObject.put("Host", networkCacheInfo.getHost());

            // WiFi
            JSONObject jsonWiFi = new JSONObject();
            jsonWiFi.put("Line", networkCacheInfo.getWifiInfo().line);
            jsonWiFi.put("Info", networkCacheInfo.getWifiInfo().networkInfo);
            jsonWiFi.put("Time", networkCacheInfo.getWifiInfo().time);
            jsonWiFi.put("Candidate", networkCacheInfo.getWifiInfo().candidate);
            jsonObject.put("WiFi", jsonWiFi);

            // Mobile
            JSONObject jsonMobile = new JSONObject();
            jsonMobile.put("Line", networkCacheInfo.getMobileInfo().line);
            jsonMobile.put("Info", networkCacheInfo.getMobileInfo().networkInfo);
            jsonMobile.put("Time", networkCacheInfo.getMobileInfo().time);
            jsonMobile.put("Candidate", networkCacheInfo.getMobileInfo().candidate);
            jsonObject.put("Mobile", jsonMobile);

            return jsonObject.toString();
        } catch (JSONException e) {
            Log.error(TAG, "Error:", e);
        }

        return null;
    }

    /**
     * Save value to preference.
     */
    @SuppressLint("ApplySharedPref")
    private void putStringValue(String key, String value) {
        // Without a context the write is dropped silently apart from the log line in
        // isAppContextValid.
        if (!isAppContextValid()) {
            return;
        }

        SharedPreferences sp = mAppContext.getSharedPreferences(PREFERENCE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(key, value);
        // commit writes synchronously on the calling thread and returns only after the write
        // finishes; the lint warning for that is suppressed above.
        edit.commit();
    }

    private String getStringValue(String key) {
        if (!isAppContextValid() ) {
            return "";
        }

        SharedPreferences sp = mAppContext.getSharedPreferences(PREFERENCE_NAME,
                Context.MODE_PRIVATE);
        // Returns "" for a missing key, the value the JSON readers treat as no cache.
        return sp.getString(key, "");
    }

    public void clearSelectLineCache(){
        if (!isAppContextValid()) {
            return;
        }
        SharedPreferences sp = mAppContext.getSharedPreferences(PREFERENCE_NAME,
                Context.MODE_PRIVATE);
        // clear removes every key in the file, so the whole cache, both blocks and host, goes;
        // apply writes later, but in-memory values clear at once, so the next checkCacheValid
        // returns false.
        if(sp != null){
            SharedPreferences.Editor edit = sp.edit();
            edit.clear();
            edit.apply();
            Log.info(TAG, "Clear Select Line Cache.");
        }
    }
}
