/*
 * Checks the network type NetworkHelper gives for the default network and the check string it
 * builds per type. The type comes from the default network's capabilities. Each case row gives the
 * expected type followed by the transports to set on the mobile network, always with the internet
 * capability. The connectivity callback then moves the default network between Wi-Fi and mobile.
 * The check info combines the SSID and DHCP gateway for Wi-Fi and the SIM operator for mobile.
 * tearDown puts the JVM-wide default locale back, since one test changes it.
 */
package com.garsadex.atrust.networkmonitor;

import static android.net.NetworkCapabilities.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.*;
import android.net.wifi.*;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.garsadex.SdkTestSupport;
import com.garsadex.sdk.base.SFSDKFlags;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NetworkHelperTest {

    private Application app;

    @Before
    public void setUp() {
        app = SdkTestSupport.startSdk(SFSDKFlags.FLAGS_VPN_MODE_L3VPN);
    }

    @After
    public void tearDown() {
        Locale.setDefault(Locale.US);
    }

    @Test
    public void networkTypeOfTheDefaultNetwork() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network mobile = cm.getActiveNetwork();
        Network wifi = cm.getAllNetworks()[1];
        int[][] cases = {{NetworkHelper.TYPE_BLUETOOTH, TRANSPORT_BLUETOOTH}, {NetworkHelper.TYPE_ETHERNET, TRANSPORT_ETHERNET},
                {NetworkHelper.TYPE_NONE, TRANSPORT_VPN, TRANSPORT_WIFI}, {NetworkHelper.TYPE_MOBILE, TRANSPORT_CELLULAR}};
        for (int[] c : cases) {
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addCapability(NET_CAPABILITY_INTERNET);
            for (int i = 1; i < c.length; i++) {
                shadowOf(caps).addTransportType(c[i]);
            }
            shadowOf(cm).setNetworkCapabilities(mobile, caps);
            assertEquals(c[0], NetworkHelper.getNetworkType(app));
        }
        NetworkCapabilities noInternet = ShadowNetworkCapabilities.newInstance();
        shadowOf(noInternet).addTransportType(TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(wifi, noInternet);
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        // Wi-Fi without the internet capability becomes the default, giving TYPE_NONE. After
        // mobile becomes available and Wi-Fi is lost, mobile's last capabilities, cellular with
        // internet, give TYPE_MOBILE. Losing mobile too leaves TYPE_NONE.
        callback.onAvailable(wifi);
        assertEquals(NetworkHelper.TYPE_NONE, NetworkHelper.getNetworkType(app));
        callback.onAvailable(mobile);
        callback.onLost(wifi);
        assertEquals(NetworkHelper.TYPE_MOBILE, NetworkHelper.getNetworkType(app));
        callback.onLost(mobile);
        assertEquals(NetworkHelper.TYPE_NONE, NetworkHelper.getNetworkType(app));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wifiAndMobileCheckInfo() {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("office");
        shadowOf(wm).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo keeps the first octet in the lowest byte, so 0x0108A8C0 reads C0, A8, 08, 01,
        // which is 192.168.8.1.
        dhcp.gateway = 0x0108A8C0;
        shadowOf(wm).setDhcpInfo(dhcp);
        // The Wi-Fi check info is the SSID and the gateway joined by @.
        assertEquals("office@192.168.8.1", NetworkHelper.getNetworkCheckInfo(app, NetworkHelper.TYPE_WIFI));
        Locale.setDefault(Locale.forLanguageTag("ar"));
        // The gateway text keeps ASCII digits even with an Arabic default locale.
        assertEquals("ASCII digits in any language", "192.168.8.1", NetworkHelper.getGatewayIP(app));

        // A hidden SSID is looked up among the saved networks by network id.
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"hidden\"";
        shadowOf(info).setSSID("");
        // With an empty SSID, the name comes from the saved configuration with the same network
        // id, with its surrounding quotes removed.
        shadowOf(info).setNetworkId(wm.addNetwork(saved));
        assertEquals("hidden", NetworkHelper.getWiFiSSID(app));
        dhcp.gateway = 0;
        // A zero gateway makes the Wi-Fi check info empty even though the SSID is known. Mobile
        // gives the SIM operator code and Ethernet an empty string.
        assertEquals("", NetworkHelper.getNetworkCheckInfo(app, NetworkHelper.TYPE_WIFI));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46001");
        assertEquals("46001", NetworkHelper.getNetworkCheckInfo(app, NetworkHelper.TYPE_MOBILE));
        assertEquals("", NetworkHelper.getNetworkCheckInfo(app, NetworkHelper.TYPE_ETHERNET));
    }
}
