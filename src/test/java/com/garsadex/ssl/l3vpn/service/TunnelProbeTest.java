/*
 * Checks that DTGarsadexTunnelSocket.detectTunnel reports a tunnel only after a login, and only
 * for the VpnServerStandIn's own loopback host and port. It reports none after a quit or once the
 * server stops. Each test resets Engine, starts the server with its probe listener, then starts
 * the SDK in L3VPN mode; tearDown resets Engine again and stops the server.
 */
package com.garsadex.ssl.l3vpn.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garsadex.AuthEvents;
import com.garsadex.SdkTestSupport;
import com.garsadex.sdk.base.SFSDKFlags;
import com.garsadex.ssl.service.auth.AuthManager;
import com.garsadex.stubs.Engine;
import com.garsadex.stubs.VpnServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TunnelProbeTest {

    private final VpnServerStandIn server = new VpnServerStandIn();

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        server.start();
        // UDP port 1111 is fixed: wait for another test JVM to let it go.
        for (int i = 0; i < 150 && !server.isProbeListening(); i++) {
            server.stop();
            Thread.sleep(200);
            server.start();
        }
        assertTrue("probe port 1111 busy", server.isProbeListening());
        SdkTestSupport.startSdk(SFSDKFlags.FLAGS_VPN_MODE_L3VPN);
    }

    @After
    public void tearDown() {
        Engine.reset();
        server.stop();
    }

    @Test
    public void onlineOnlyWhileTheTunnelAnswersZero() throws Exception {
        String vpnhost = "127.0.0.1:" + server.getPort();
        assertFalse("not logged in", DTGarsadexTunnelSocket.detectTunnel(vpnhost));
        AuthEvents.attach(server).login();
        assertTrue(DTGarsadexTunnelSocket.detectTunnel(vpnhost));
        // The login still holds here, so the false answer comes from the address asked, not from
        // the session.
        assertFalse("another gateway", DTGarsadexTunnelSocket.detectTunnel("10.0.0.1"));

        AuthManager.getInstance().quit();
        assertFalse(DTGarsadexTunnelSocket.detectTunnel(vpnhost));
        server.stop();
        assertFalse("no answer", DTGarsadexTunnelSocket.detectTunnel(vpnhost));
    }
}
