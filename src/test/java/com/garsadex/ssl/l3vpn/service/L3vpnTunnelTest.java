/*
 * Drives EasyappSvpnService under Robolectric and checks the tunnel it builds, as recorded by
 * ShadowVpnServiceBuilder: addresses, routes, DNS servers and allowed apps. setUp resets the
 * engine and the builder record, starts the SDK in L3VPN mode, sets one IPv4 DNS server and
 * records status events in heard. tearDown closes any open tunnel, and when a test started a
 * server it also logs out and stops that server. The first test gets its resources through a real
 * login; the others set them directly on ResourceManager. start() and intent() pass the launch
 * mode and login state as intent extras.
 */
package com.garsadex.ssl.l3vpn.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.LinkProperties;

import com.garsadex.SdkTestSupport;
import com.garsadex.sdk.base.SFConstants;
import com.garsadex.sdk.base.SFSDKFlags;
import com.garsadex.ssl.StatusChangeManager;
import com.garsadex.ssl.service.auth.AuthManager;
import com.garsadex.ssl.service.auth.AuthType;
import com.garsadex.ssl.service.setting.ResourceManager;
import com.garsadex.stubs.Engine;
import com.garsadex.stubs.ShadowVpnServiceBuilder;
import com.garsadex.stubs.ShadowVpnServiceBuilder.Config;
import com.garsadex.stubs.VpnServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class L3vpnTunnelTest {

    /**
     * Status events as "status/reason", in delivery order.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Set only by the test that logs in, which is how tearDown knows to quit and stop the server.
     */
    private VpnServerStandIn server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        // Clears the last established config and the establish count left by earlier tests.
        ShadowVpnServiceBuilder.reset();
        app = SdkTestSupport.startSdk(SFSDKFlags.FLAGS_VPN_MODE_L3VPN);
        // The active network's DNS server is routed into the tunnel, so it comes first in every
        // route list.
        setDns("10.0.0.53");
        StatusChangeManager.getInstance().addStatusChangedListener((status, reason) -> heard.add(status + "/" + reason));
    }

    @After
    public void tearDown() {
        // A tunnel left open here would carry into the next test, so it is closed first.
        EasyappSvpnService.IManager tunnel = VpnServiceManager.getInstance().getTunnelManager();
        if (tunnel != null) {
            tunnel.closeTunnel();
        }
        if (server != null) {
            AuthManager.getInstance().quit();
            server.stop();
        }
    }

    @Test
    public void loginThenServiceOpensTheTunnelAndDestroyClosesIt() throws Exception {
        server = new VpnServerStandIn().start();
        // One TCP range (protocol 6) and one UDP host (protocol 17).
        server.setResources(Arrays.asList(new VpnServerStandIn.Rc("10.8.0.1~10.8.0.6", "80~443", 6),
                new VpnServerStandIn.Rc("192.168.10.5", "53", 17)));
        // Login completes asynchronously, so the service is started only after onAuthSuccess
        // releases this latch.
        CountDownLatch loggedIn = new CountDownLatch(1);
        AuthManager auth = AuthManager.getInstance();
        auth.registerAuthListener(new AuthManager.AuthResultListener() {
            public void onAuthSuccess(AuthType currAuth, AuthManager.AuthResult result) {
                loggedIn.countDown();
            }

            public void onShouldNextAuth(AuthType currAuth, AuthType nextAuth) {
            }

            public void onAuthFailed(AuthType currAuth, int error, String notes) {
            }
        });
        // The server address is set before startAuth.
        auth.initAuthInfo(server.getUrl());
        Map<String, String> user = new HashMap<>();
        user.put(SFConstants.AUTH_KEY_USERNAME, VpnServerStandIn.USER_NAME);
        user.put(SFConstants.AUTH_KEY_PASSWORD, VpnServerStandIn.USER_PASSWORD);
        auth.startAuth(AuthType.AUTH_TYPE_LOCAL_PASS, user);
        assertTrue(loggedIn.await(20, TimeUnit.SECONDS));

        ServiceController<EasyappSvpnService> service = start(LaunchMode.NET_TYPE_VPN);
        Config tun = ShadowVpnServiceBuilder.getLastEstablished();
        assertEquals(Arrays.asList("2.3.2.1/32"), tun.getAddresses());
        assertEquals(Arrays.asList("10.0.0.53/32", "10.8.0.1/32", "10.8.0.2/31", "10.8.0.4/31", "10.8.0.6/32",
                "192.168.10.5/32"), tun.getRoutes());
        assertEquals(Arrays.asList("10.0.0.53"), tun.getDnsServers());
        // Plain VPN mode sets no allowed-app list, so the tunnel is not limited to chosen apps.
        assertNull(tun.getAllowedApplications());
        assertEquals(Arrays.asList("VPNONLINE/STATUS_LOGIN_SUCCESS"), heard);
        assertTrue(VpnServiceManager.getInstance().getTunnelManager().protect(new Socket()));

        service.destroy();
        // Destroying the service closes the tun descriptor and reports STATUS_SERVICE_SHUTDOWN.
        assertFalse(tun.getDescriptor().getFileDescriptor().valid());
        assertEquals("VPNOFFLINE/STATUS_SERVICE_SHUTDOWN", heard.get(1));
    }

    /** Ranges become aligned CIDR blocks; the virtual address avoids their networks; a reversed range adds nothing. */
    @Test
    public void rangesSplitIntoCidrBlocksAndTheAddressAvoidsThem() {
        ResourceManager.getInstance().setResources(Arrays.asList(res("2.3.2.1", "2.3.2.6"),
                res("10.1.0.0", "10.1.255.255"), res("172.16.0.3", "172.16.0.17"), res("240.0.0.0", "255.255.255.255"),
                res("10.9.0.9", "10.9.0.1")));
        start(LaunchMode.NET_TYPE_VPN);
        Config tun = ShadowVpnServiceBuilder.getLastEstablished();
        assertEquals(Arrays.asList("2.3.2.8/32"), tun.getAddresses());
        assertEquals(Arrays.asList("10.0.0.53/32", "2.3.2.1/32", "2.3.2.2/31", "2.3.2.4/31", "2.3.2.6/32",
                "10.1.0.0/16", "172.16.0.3/32", "172.16.0.4/30", "172.16.0.8/29", "172.16.0.16/31", "240.0.0.0/4"),
                tun.getRoutes());
    }

    /** An IPv6 DNS server (sorted last) is left out of the IPv4 tunnel, and the resource routes stay. */
    @Test
    public void ipv6DnsServerIsLeftOutAndTheResourceRoutesStay() throws Exception {
        setDns("10.0.0.53", "fd00::53");
        ResourceManager.getInstance().setResources(Arrays.asList(res("10.8.0.0", "10.8.0.255")));
        start(LaunchMode.NET_TYPE_VPN);
        Config tun = ShadowVpnServiceBuilder.getLastEstablished();
        assertEquals(Arrays.asList("10.0.0.53"), tun.getDnsServers());
        assertTrue("resource routes lost: " + tun.getRoutes(), tun.getRoutes().contains("10.8.0.0/24"));
    }

    /** Only isolation mode limits the tunnel to the white-listed apps; no extras means the default mode. */
    @Test
    public void isolationModeAllowsOnlyTheWhiteListedApps() {
        PackageInfo mail = new PackageInfo();
        mail.packageName = "com.example.mail";
        shadowOf(app.getPackageManager()).installPackage(mail);
        // The own package is listed twice, but the expected allowed apps hold it once.
        AppStore.getInstance().addWhiteAppList(Arrays.asList(app.getPackageName(), "com.example.mail", app.getPackageName()));
        ResourceManager.getInstance().setResources(Arrays.asList(res("10.8.0.1", "10.8.0.1")));

        // Destroyed at once so the start below establishes a fresh tunnel.
        start(LaunchMode.NET_TYPE_ISOLATION).destroy();
        assertEquals(Arrays.asList(app.getPackageName(), "com.example.mail"),
                ShadowVpnServiceBuilder.getLastEstablished().getAllowedApplications());

        // No extras: the launch mode falls to LAUNCH_TYPE_LAST and no allowed-app list is set.
        Robolectric.buildService(EasyappSvpnService.class, new Intent()).create().startCommand(0, 1);
        assertEquals(LaunchMode.LAUNCH_TYPE_LAST, VpnServiceManager.getInstance().getLaunchMode());
        assertNull(ShadowVpnServiceBuilder.getLastEstablished().getAllowedApplications());
        // One tunnel from the isolation start and one from the start without extras.
        assertEquals(2, ShadowVpnServiceBuilder.getEstablishCount());
    }

    /** A restart (a re-login) reopens the tunnel, revoke closes it but keeps the service, destroy ends it. */
    @Test
    public void restartRevokeAndDestroy() {
        ResourceManager.getInstance().setResources(Arrays.asList(res("10.8.0.1", "10.8.0.1")));
        ServiceController<EasyappSvpnService> controller = Robolectric.buildService(EasyappSvpnService.class).create();
        // A null intent returns START_STICKY and opens no tunnel.
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(null, 0, 1));
        assertNull(ShadowVpnServiceBuilder.getLastEstablished());

        controller.get().onStartCommand(intent(LaunchMode.NET_TYPE_VPN), 0, 2);
        Config first = ShadowVpnServiceBuilder.getLastEstablished();
        // Login state 1 is a re-login: the first tunnel is closed, a new one opened, and
        // STATUS_RELOGIN_SUCCESS reported.
        controller.get().onStartCommand(intent(LaunchMode.NET_TYPE_VPN).putExtra("vpnservice.launch.loginstate", 1), 0, 3);
        Config second = ShadowVpnServiceBuilder.getLastEstablished();
        assertFalse(first.getDescriptor().getFileDescriptor().valid());
        assertTrue(second.getDescriptor().getFileDescriptor().valid());

        // Revoke closes the tunnel and reports STATUS_OTHER, but the tunnel manager stays set
        // until the service is destroyed.
        controller.get().onRevoke();
        assertFalse(second.getDescriptor().getFileDescriptor().valid());
        assertNotNull(VpnServiceManager.getInstance().getTunnelManager());
        controller.destroy();
        assertNull(VpnServiceManager.getInstance().getTunnelManager());
        // With the service gone, startVPNBusiness opens no tunnel, so the count stays at two.
        L3vpnController.getInstance().startVPNBusiness();
        assertEquals(2, ShadowVpnServiceBuilder.getEstablishCount());
        assertEquals(Arrays.asList("VPNONLINE/STATUS_LOGIN_SUCCESS", "VPNONLINE/STATUS_RELOGIN_SUCCESS",
                "VPNOFFLINE/STATUS_OTHER", "VPNOFFLINE/STATUS_SERVICE_SHUTDOWN"), heard);
    }

    private static ServiceController<EasyappSvpnService> start(LaunchMode mode) {
        return Robolectric.buildService(EasyappSvpnService.class, intent(mode)).create().startCommand(0, 1);
    }

    private static Intent intent(LaunchMode mode) {
        // Login state 0 reports STATUS_LOGIN_SUCCESS, while 1 reports STATUS_RELOGIN_SUCCESS.
        return new Intent().putExtra("vpnservice.launch.nettype", mode.intValue())
                .putExtra("vpnservice.launch.loginstate", 0);
    }

    private static ResType res(String from, String to) {
        return new ResType(from, to, 6, "1", "65535");
    }

    private void setDns(String... servers) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties lp = new LinkProperties();
        for (String dns : servers) {
            lp.addDnsServer(InetAddress.getByName(dns));
        }
        // Replaces the active network's link properties, which is where the DNS servers of the
        // tunnel come from.
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
    }
}
