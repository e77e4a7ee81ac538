package com.garsadex.ssl;

import static org.junit.Assert.assertEquals;

import com.garsadex.SdkTestSupport;
import com.garsadex.sdk.base.SFSDKFlags;
import com.garsadex.ssl.l3vpn.service.VpnServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VpnStatusTest {

    private final List<String> heard = new ArrayList<>();
    private final StatusChangeManager manager = StatusChangeManager.getInstance();
    private final GarsadexAuthManager auth = GarsadexAuthManager.getInstance();

    @Test
    public void tunnelStatusReachesListenersAndAuthManager() {
        SdkTestSupport.startSdk(SFSDKFlags.FLAGS_VPN_MODE_L3VPN);
        OnStatusChangedListener listener = (status, reason) -> heard.add(status + "/" + reason);
        manager.addStatusChangedListener(listener);
        manager.addStatusChangedListener(listener);
        VpnServiceManager.getInstance().dispatchVpnStatusChangedEvent(1, 1);

        assertEquals("[VPNONLINE/STATUS_LOGIN_SUCCESS]", heard.toString());
        assertEquals(IConstants.VPNStatus.VPNONLINE, auth.queryStatus());
        assertEquals(2, auth.getVpnMode());
    }

    @Test
    public void statusRulesAndVpnModes() {
        SdkTestSupport.startSdk(SFSDKFlags.FLAGS_VPN_MODE_TCP);
        assertEquals(IConstants.VPNStatus.VPNOFFLINE, auth.queryStatus());
        assertEquals(1, auth.getVpnMode());
        OnStatusChangedListener a = (status, reason) -> heard.add("a:" + status + "/" + reason);
        manager.addStatusChangedListener(a);
        manager.addStatusChangedListener((status, reason) -> heard.add("b:" + auth.queryStatus()));
        VpnServiceManager.getInstance().dispatchVpnStatusChangedEvent(1, 8);
        VpnServiceManager.getInstance().dispatchVpnStatusChangedEvent(5, 99);
        manager.removeStatusChangedListener(a);
        VpnServiceManager.getInstance().dispatchVpnStatusChangedEvent(0, 3);
        assertEquals("[a:VPNONLINE/STATUS_TUNNEL_RECONNECTED, b:VPNONLINE, a:VPNOFFLINE/STATUS_OTHER, b:VPNOFFLINE, "
                + "b:VPNOFFLINE]", heard.toString());

        SdkTestSupport.startSdk(SFSDKFlags.FLAGS_NONE | SFSDKFlags.FLAGS_SDP_SERVER);
        assertEquals(0, auth.getVpnMode());
        SdkTestSupport.startSdk(SFSDKFlags.FLAGS_VPN_MODE_TCP | SFSDKFlags.FLAGS_VPN_MODE_L3VPN);
        assertEquals(2, auth.getVpnMode());
    }
}
