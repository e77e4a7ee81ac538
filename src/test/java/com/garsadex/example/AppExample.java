package com.garsadex.example;

import android.app.Application;
import android.content.Intent;

import com.garsadex.sdk.Internal.GarsadexCore;
import com.garsadex.sdk.base.SFConstants;
import com.garsadex.sdk.base.SFSDKFlags;
import com.garsadex.ssl.StatusChangeManager;
import com.garsadex.ssl.l3vpn.service.EasyappSvpnService;
import com.garsadex.ssl.l3vpn.service.LaunchMode;
import com.garsadex.ssl.service.auth.AuthManager;
import com.garsadex.ssl.service.auth.AuthType;
import com.garsadex.stubs.ShadowVpnServiceBuilder;
import com.garsadex.stubs.VpnServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * What an app does with the SDK, run under Robolectric against the stand-ins (the VPN server, the
 * native engine and the TUN device): start the SDK, log in, start the VPN service, and print what
 * the SDK computed. Not a test (surefire does not pick it up by default); run it with
 * {@code mvn -B -q test -Dtest=AppExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

    @Test
    public void connect() throws Exception {
        // Resources are given as address range, port range and a number, ranges written
        // first~last.
        VpnServerStandIn server = new VpnServerStandIn().start();
        server.setResources(Arrays.asList(new VpnServerStandIn.Rc("10.8.0.0~10.8.0.7", "80~443", 6),
                new VpnServerStandIn.Rc("192.168.10.5~192.168.10.6", "53", 17)));
        try {
            // 1. Start the SDK once.
            Application app = RuntimeEnvironment.getApplication();
            GarsadexCore.init(app, SFSDKFlags.FLAGS_VPN_MODE_L3VPN);

            // 2. Log in with a user name and password; the result comes on an engine thread.
            BlockingQueue<String> login = new LinkedBlockingQueue<>();
            AuthManager auth = AuthManager.getInstance();
            // Registered before startAuth, whose result comes on an engine thread.
            auth.registerAuthListener(new AuthManager.AuthResultListener() {
                public void onAuthSuccess(AuthType type, AuthManager.AuthResult result) {
                    login.add("success, twfid=" + result.twfid);
                }

                public void onShouldNextAuth(AuthType type, AuthType next) {
                    login.add("next step " + next);
                }

                public void onAuthFailed(AuthType type, int error, String notes) {
                    login.add("failed, error " + error + ": " + notes);
                }
            });
            auth.initAuthInfo(server.getUrl());
            Map<String, String> user = new HashMap<>();
            user.put(SFConstants.AUTH_KEY_USERNAME, VpnServerStandIn.USER_NAME);
            user.put(SFConstants.AUTH_KEY_PASSWORD, VpnServerStandIn.USER_PASSWORD);
            auth.startAuth(AuthType.AUTH_TYPE_LOCAL_PASS, user);
            // Waits up to 30 s; on timeout this prints null rather than failing, since this is not
            // an assertion.
            System.out.println("login: " + login.poll(30, TimeUnit.SECONDS));

            // 3. Listen to the VPN status and start the VPN service (launch mode, login state 0 = first login).
            List<String> status = new ArrayList<>();
            // Added before the service starts, so the statuses it reports while starting are
            // captured.
            StatusChangeManager.getInstance().addStatusChangedListener((vpn, reason) -> status.add(vpn + " (" + reason + ")"));
            // The net type goes as its int value.
            Intent intent = new Intent(app, EasyappSvpnService.class)
                    .putExtra("vpnservice.launch.nettype", LaunchMode.NET_TYPE_VPN.intValue())
                    .putExtra("vpnservice.launch.loginstate", 0);
            // Runs create and then startCommand with flags 0 and start id 1, on this thread.
            Robolectric.buildService(EasyappSvpnService.class, intent).create().startCommand(0, 1);
            System.out.println("vpn status: " + String.join(", ", status));

            // 4. The tunnel the service opened, as the TUN device stand-in received it.
            ShadowVpnServiceBuilder.Config tunnel = ShadowVpnServiceBuilder.getLastEstablished();
            System.out.println("tunnel address: " + String.join(", ", tunnel.getAddresses()));
            System.out.println("tunnel routes: " + tunnel.getRoutes());
            System.out.println("tunnel dns: " + tunnel.getDnsServers());
            // Quits while the server is still up; the finally then stops it.
            auth.quit();
        } finally {
            server.stop();
        }
    }
}
