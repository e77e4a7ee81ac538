/*
 * Tests how the network change manager reacts to connectivity broadcasts while the VPN service
 * runs on a test tunnel file. start saves a line, starts the SDK and starts the service with a
 * tunnel manager that counts openTunnel calls and returns either a real file descriptor or null. A
 * broadcast triggers line reselection, which updates the Engine's forwarder and saves the line,
 * and only for an online L3VPN tunnel also reopens the tunnel and restarts the L3VPN business.
 * These later steps run on other threads, so the tests poll the Engine's counters with time
 * limits.
 */
package com.garsadex.ssl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.garsadex.SdkTestSupport;
import com.garsadex.sdk.base.SFSDKFlags;
import com.garsadex.ssl.l3vpn.service.EasyappSvpnService;
import com.garsadex.ssl.l3vpn.service.LaunchMode;
import com.garsadex.ssl.l3vpn.service.LoginState;
import com.garsadex.ssl.l3vpn.service.TunConfig;
import com.garsadex.ssl.l3vpn.service.VpnServiceManager;
import com.garsadex.ssl.service.line.LineResult;
import com.garsadex.ssl.service.setting.SettingManager;
import com.garsadex.stubs.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class NetworkChangeManagerTest {

    /**
     * Counts openTunnel calls; start resets it, and the service start itself makes the first call.
     */
    private final AtomicInteger opened = new AtomicInteger();
    private Application app;
    private ServerSocket line;
    private String newLine;
    private ParcelFileDescriptor tunFd;

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        line = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // The saved line and the reselected line are the same literal IP, and the line selection
        // tests show a literal IP line counts as changed on every selection.
        newLine = "127.0.0.1:" + line.getLocalPort();
    }

    @After
    public void tearDown() throws Exception {
        Engine.reset();
        line.close();
        // Both tests call start, which opens tunFd.
        tunFd.close();
    }

    @Test
    public void connectivityBroadcastReselectsTheLineAndRestartsTheTunnel() throws Exception {
        start(SFSDKFlags.FLAGS_VPN_MODE_L3VPN, true);
        assertEquals(IConstants.VPNStatus.VPNONLINE, GarsadexAuthManager.getInstance().queryStatus());
        assertEquals(1, opened.get());

        broadcast(NetworkInfo.State.CONNECTED, false);
        // A connected network with the tunnel online reopens it at once; the restart opens it a
        // third time later.
        assertEquals("the running tunnel was reopened", 2, opened.get());
        awaitForwarderUpdates(1);
        // The forwarder host is the IPv4 address packed into a long: 0x7F000001 is 127.0.0.1.
        assertEquals(0x7F000001L, Engine.getForwarderHost());
        assertEquals(line.getLocalPort(), Engine.getForwarderPort());
        assertEquals(newLine, SettingManager.getInstance().getGlobalValue("global_host"));
        // Polls up to about five seconds for the restart's openTunnel call.
        for (int i = 0; i < 200 && opened.get() < 3; i++) {
            Thread.sleep(25);
        }
        assertEquals("the L3VPN business restarted", 3, opened.get());
    }

    @Test
    public void onlyAConnectedNetworkAndAChangedLineOnlineInL3vpnActs() throws Exception {
        start(SFSDKFlags.FLAGS_VPN_MODE_L3VPN, false);
        // A disconnected network with no connectivity must trigger nothing; the sleep gives any
        // stray work time to show up.
        broadcast(NetworkInfo.State.DISCONNECTED, true);
        Thread.sleep(300);
        assertEquals(0, Engine.getForwarderUpdateCount());
        broadcast(NetworkInfo.State.CONNECTED, false);
        awaitForwarderUpdates(1);
        Thread.sleep(100);
        // With openTunnel returning null the tunnel is offline, so only reselection happens.
        assertEquals("the tunnel is offline: neither reopened nor restarted", 1, opened.get());

        NetworkChangeManager manager = NetworkChangeManager.getInstance();
        LineResult other = new LineResult("other:443", 2, "10.0.0.2:8443", new String[0]);
        // A result marked unchanged neither updates the forwarder nor saves the line.
        manager.onSelectLineSuccess(other, false);
        assertEquals(1, Engine.getForwarderUpdateCount());
        assertEquals(newLine, SettingManager.getInstance().getGlobalValue("global_host"));

        // Restarting in TCP mode resets the counter, and the service start opens the tunnel once.
        start(SFSDKFlags.FLAGS_VPN_MODE_TCP, true);
        manager.onSelectLineSuccess(other, true);
        assertEquals(0x0A000002L + "/8443", Engine.getForwarderHost() + "/" + Engine.getForwarderPort());
        assertEquals("TCP mode: no L3VPN restart", 1, opened.get());
    }

    /** Starts the SDK with the line saved and the VPN service running on a tunnel that opens or fails. */
    private void start(int flags, boolean tunnelOpens) throws Exception {
        opened.set(0);
        app = SdkTestSupport.startSdk(flags);
        // Saves newLine as a type 1 line before the service starts.
        LineSelectionModel.getInstance().saveSelectInfo(newLine, new LineResult(newLine, 1, "10.0.0.9:443", new String[0]));
        File tun = new File(app.getFilesDir(), "tun");
        tun.createNewFile();
        // Closes the descriptor from an earlier start in the same test before opening a new one.
        if (tunFd != null) {
            tunFd.close();
        }
        tunFd = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        VpnServiceManager.getInstance().onServiceStart(new EasyappSvpnService.IManager() {
            @Override
            public ParcelFileDescriptor openTunnel(TunConfig config) {
                opened.incrementAndGet();
                // Returning null makes the tunnel fail to open, leaving the VPN offline.
                return tunnelOpens ? tunFd : null;
            }

            @Override
            public void closeTunnel() {
            }

            @Override
            public boolean protect(int socket) {
                return true;
            }

            @Override
            public boolean protect(Socket socket) {
                return true;
            }
        }, LaunchMode.NET_TYPE_VPN, LoginState.LOGIN_STATE_LOGIN);
    }

    private void broadcast(NetworkInfo.State state, boolean noConnectivity) {
        // The detailed state is looked up by the coarse state's name, which works for CONNECTED
        // and DISCONNECTED because both enums have those names; the network is reported as mobile.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
                ConnectivityManager.TYPE_MOBILE, 0, true, state);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, noConnectivity));
        // Idling delivers the broadcast to receivers that run on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void awaitForwarderUpdates(int count) throws InterruptedException {
        for (int i = 0; i < 400 && Engine.getForwarderUpdateCount() < count; i++) {
            Thread.sleep(25);
        }
        assertEquals(count, Engine.getForwarderUpdateCount());
    }
}
