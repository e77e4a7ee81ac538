/*
 * Tests NetworkMonitor's per-network cache of selected VPN lines, which it stores as JSON in
 * shared preferences, and its Wi-Fi state listeners. setUp starts the SDK and makes Robolectric
 * report a cellular network with internet access and SIM operator 46001; changing the operator
 * later makes the network count as changed. The tests store line results per network type and read
 * them back in several shapes. They also check when a VPN URL needs a new line selection, age the
 * stored cache past one day, and send Wi-Fi broadcasts through the main looper.
 */
package com.garsadex.ssl.service.netmonitor;

import static com.garsadex.atrust.networkmonitor.NetworkHelper.TYPE_ETHERNET;
import static com.garsadex.atrust.networkmonitor.NetworkHelper.TYPE_MOBILE;
import static com.garsadex.atrust.networkmonitor.NetworkHelper.TYPE_WIFI;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.garsadex.SdkTestSupport;
import com.garsadex.sdk.base.SFSDKFlags;
import com.garsadex.ssl.NetworkChangeManager;
import com.garsadex.ssl.service.line.LineResult;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorCacheTest {

    private static final long DAY = 86_400_000L;
    private static final String VPN = "https://vpn.example.com";
    /**
     * A line result with a selected host and port, a chosen address and two candidate addresses;
     * the cache getters below return these parts for TYPE_MOBILE.
     */
    private static final LineResult MOBILE_LINE = new LineResult("vpn.example.com:443", 2, "10.0.0.1:443",
            new String[] {"10.0.0.1:443", "10.0.0.2:443"});

    private final NetworkMonitor monitor = NetworkMonitor.getInstance();
    private Application app;
    private TelephonyManager tm;

    @Before
    public void setUp() {
        app = SdkTestSupport.startSdk(SFSDKFlags.FLAGS_VPN_MODE_L3VPN);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperator("46001");
    }

    @Test
    public void cachedLineServesUntilTheNetworkChanges() {
        NetworkBean network = monitor.buildNetworkInformation();
        // The cellular network from setUp prints as type 0 with the operator code as its info.
        assertEquals("0/46001", network.networkType + "/" + network.networkInfo);
        // Nothing is cached yet, so the VPN URL needs a line selection.
        assertTrue(monitor.isNeedSelectLine(VPN));

        monitor.updateCacheNetworkInfo(VPN, MOBILE_LINE, network);
        assertEquals("vpn.example.com:443", monitor.getCacheSelectLine(TYPE_MOBILE));
        // getCacheSelectLineWithAddress pairs the selected line with its chosen address;
        // getCacheCandidate joins the candidates with semicolons, and getCandidateHost strips
        // their ports.
        assertArrayEquals(new String[] {"vpn.example.com:443", "10.0.0.1:443"}, monitor.getCacheSelectLineWithAddress(TYPE_MOBILE));
        assertArrayEquals(MOBILE_LINE.candidate, monitor.getCacheCandidates(TYPE_MOBILE));
        assertEquals("10.0.0.1:443;10.0.0.2:443", monitor.getCacheCandidate(TYPE_MOBILE));
        assertEquals(new HashSet<>(Arrays.asList("10.0.0.1", "10.0.0.2")), monitor.getCandidateHost());
        assertEquals("vpn.example.com:443", monitor.getCacheHostInfo());
        assertTrue(monitor.checkCacheValid(TYPE_MOBILE));
        // The entry matches the current network and is fresh, so the same URL no longer needs
        // selection.
        assertFalse(monitor.checkNetworkChanged());
        assertFalse(monitor.isNeedSelectLine(VPN));

        // A new operator code changes the network facts, so checkNetworkChanged reports true and
        // selection is needed again.
        shadowOf(tm).setSimOperator("46002");
        assertTrue(monitor.checkNetworkChanged());
        assertTrue(monitor.isNeedSelectLine(VPN));

        monitor.clearSelectLineCache();
        // After clearSelectLineCache the selected line reads as an empty string and the entry is
        // no longer valid.
        assertEquals("", monitor.getCacheSelectLine(TYPE_MOBILE));
        assertFalse(monitor.checkCacheValid(TYPE_MOBILE));
    }

    @Test
    public void blocksPerNetworkHostPortAndExpiry() throws Exception {
        monitor.updateCacheNetworkInfo(VPN, MOBILE_LINE, monitor.buildNetworkInformation());
        LineResult wifiLine = new LineResult("vpn.example.com:443", 2, "10.0.1.1:443", new String[] {"10.0.1.1:443"});
        // Entries are kept per network type: the Wi-Fi and Ethernet writes leave the mobile entry
        // and its address in place.
        monitor.updateCacheNetworkInfo("vpn.example.com:8443", wifiLine, new NetworkBean(TYPE_WIFI, "office@192.168.8.1"));
        monitor.updateCacheNetworkInfo("other.example.com", wifiLine, new NetworkBean(TYPE_ETHERNET, ""));
        assertEquals("vpn.example.com:443;10.0.0.1:443", String.join(";", monitor.getCacheSelectLineWithAddress(TYPE_MOBILE)));
        assertEquals("vpn.example.com:443;10.0.1.1:443", String.join(";", monitor.getCacheSelectLineWithAddress(TYPE_WIFI)));
        assertEquals("vpn.example.com:8443", monitor.getCacheHostInfo());

        // A URL matches by host and port, with or without a scheme; a host with no port, another
        // host and an empty string all need selection.
        assertFalse(monitor.isNeedSelectLine("vpn.example.com:8443"));
        assertFalse(monitor.isNeedSelectLine("http://vpn.example.com:8443"));
        assertTrue("no port given", monitor.isNeedSelectLine("vpn.example.com"));
        assertTrue(monitor.isNeedSelectLine("https://other.example.com:8443"));
        assertTrue(monitor.isNeedSelectLine(""));

        // Just under a day old, the mobile entry is valid; one second past a day it is not, and
        // the matching URL needs selection again.
        ageMobileCache(DAY - 60_000);
        assertTrue(monitor.checkCacheValid(TYPE_MOBILE));
        ageMobileCache(DAY + 1000);
        assertFalse("a day old", monitor.checkCacheValid(TYPE_MOBILE));
        assertTrue(monitor.isNeedSelectLine("vpn.example.com:8443"));

        // After resetSdk no network information is built, so the network counts as changed and the
        // cleared cache reads empty.
        SdkTestSupport.resetSdk();
        monitor.clearSelectLineCache();
        assertNull(monitor.buildNetworkInformation());
        assertTrue(monitor.checkNetworkChanged());
        assertEquals("", monitor.getCacheSelectLine(TYPE_MOBILE));
    }

    @Test
    public void wifiStateListenerHearsTheBroadcast() {
        List<String> heard = new ArrayList<>();
        // The listener records previous>new state; WIFI_STATE_DISABLED is 1 and WIFI_STATE_ENABLED
        // is 3, so a single 1>3 shows the duplicate registration is called once and the broadcast
        // after unregistering is not heard.
        NetworkMonitor.WiFiStateListener listener = (now, before) -> heard.add(before + ">" + now);
        monitor.registerWiFiStateListener(listener);
        monitor.registerWiFiStateListener(listener);
        sendWifiState(WifiManager.WIFI_STATE_ENABLED, WifiManager.WIFI_STATE_DISABLED);
        monitor.unRegisterWiFiStateListener(listener);
        sendWifiState(WifiManager.WIFI_STATE_DISABLED, WifiManager.WIFI_STATE_ENABLED);
        assertEquals(Arrays.asList("1>3"), heard);

        // Listeners outlive a stop: unregistering after it, or registering before the next start.
        monitor.stopMonitor(app);
        monitor.unRegisterNetworkMonitor(NetworkChangeManager.getInstance());
        // The listener was unregistered above, so this registers it afresh while the monitor is
        // stopped.
        monitor.registerWiFiStateListener(listener);
        monitor.startMonitor(app);
        sendWifiState(WifiManager.WIFI_STATE_ENABLED, WifiManager.WIFI_STATE_DISABLED);
        assertEquals(Arrays.asList("1>3", "1>3"), heard);
    }

    /** Dates the Mobile block of the stored cache (the JSON NetworkMonitor documents) back by the age. */
    private void ageMobileCache(long ageMillis) throws Exception {
        // Uses the preferences file and key the monitor writes, sets the Mobile block's Time to
        // now minus the age as a millisecond string, and commits synchronously so the next check
        // reads it.
        SharedPreferences prefs = app.getSharedPreferences("com.network.prefs", Context.MODE_PRIVATE);
        JSONObject cache = new JSONObject(prefs.getString("key.NETWORK_CACHE_INFO", ""));
        cache.getJSONObject("Mobile").put("Time", String.valueOf(System.currentTimeMillis() - ageMillis));
        prefs.edit().putString("key.NETWORK_CACHE_INFO", cache.toString()).commit();
    }

    private void sendWifiState(int now, int before) {
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, now).putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, before));
        // Running the main looper delivers the broadcast to the receivers before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
