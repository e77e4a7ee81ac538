/*
 * Checks how a tunnel status event reaches StatusChangeManager listeners and GarsadexAuthManager.
 * The event is raised either by VpnServiceManager directly or by the service's lifecycle. It is
 * delivered as a status name and a reason name, and it also sets the status and VPN mode the auth
 * manager reports. Each test starts the SDK in the mode it needs, and every listener records into
 * the one shared list.
 */
package com.garsadex.ssl;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.garsadex.SdkTestSupport;
import com.garsadex.sdk.base.SFSDKFlags;
import com.garsadex.ssl.l3vpn.service.EasyappSvpnService;
import com.garsadex.ssl.l3vpn.service.VpnServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VpnStatusTest {

    /**
     * Each listener appends "status/reason" here, so the list order is the delivery order.
     */
    private final List<String> heard = new ArrayList<>();
    private final StatusChangeManager manager = StatusChangeManager.getInstance();
    private final GarsadexAuthManager auth = GarsadexAuthManager.getInstance();

    @Test
    public void tunnelStatusReachesListenersAndAuthManager() {
        SdkTestSupport.startSdk(SFSDKFlags.FLAGS_VPN_MODE_L3VPN);
        OnStatusChangedListener listener = (status, reason) -> heard.add(status + "/" + reason);
        manager.addStatusChangedListener(listener);
        // Adding the same listener twice still gives one delivery, as the single entry asserted
        // below shows.
        manager.addStatusChangedListener(listener);
        // Status 1 with reason 1 is expected as VPNONLINE with STATUS_LOGIN_SUCCESS.
        VpnServiceManager.getInstance().dispatchVpnStatusChangedEvent(1, 1);

        assertEquals("[VPNONLINE/STATUS_LOGIN_SUCCESS]", heard.toString());
        assertEquals(IConstants.VPNStatus.VPNONLINE, auth.queryStatus());
        // Starting with the L3VPN flag is expected to report VPN mode 2.
        assertEquals(2, auth.getVpnMode());
    }

    /** A removed listener hears no more; an unknown reason is STATUS_OTHER. */
    @Test
    public void removedListenerAndUnknownReason() {
        SdkTestSupport.startSdk(SFSDKFlags.FLAGS_VPN_MODE_TCP);
        OnStatusChangedListener a = (status, reason) -> heard.add("a:" + status + "/" + reason);
        manager.addStatusChangedListener(a);
        // Reason 99 has no named value, so it arrives as STATUS_OTHER; status 5 arrives as
        // VPNOFFLINE.
        VpnServiceManager.getInstance().dispatchVpnStatusChangedEvent(5, 99);
        manager.removeStatusChangedListener(a);
        // This event comes after the removal and is not heard, so the list keeps only the first
        // event.
        VpnServiceManager.getInstance().dispatchVpnStatusChangedEvent(1, 3);
        assertEquals("[a:VPNOFFLINE/STATUS_OTHER]", heard.toString());
    }

    /** The app clearing its listeners leaves queryStatus following the tunnel. */
    @Test
    public void queryStatusFollowsTheTunnelAfterTheListenersAreCleared() {
        SdkTestSupport.startSdk(SFSDKFlags.FLAGS_VPN_MODE_L3VPN);
        ServiceController<EasyappSvpnService> service =
                Robolectric.buildService(EasyappSvpnService.class, new Intent()).create().startCommand(0, 1);
        assertEquals(IConstants.VPNStatus.VPNONLINE, auth.queryStatus());
        manager.clearStatusChangedListener();
        // Clearing the listeners must not cut the auth manager off, so the service's destroy still
        // turns queryStatus offline.
        service.destroy();
        assertEquals(IConstants.VPNStatus.VPNOFFLINE, auth.queryStatus());
    }
}
