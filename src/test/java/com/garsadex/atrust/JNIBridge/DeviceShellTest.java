/*
 * Checks JniTool facts that come from the device shell, here the stub getprop under stubs/bin. It
 * also checks how network changes from the ConnectivityManager callback reach the engine stub, and
 * the root and emulator checks. setUp resets the engine stub's counters before the SDK starts, and
 * that start registers the network callback the second test drives.
 */
package com.garsadex.atrust.JNIBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.garsadex.SdkTestSupport;
import com.garsadex.sdk.Garsadex_c.Garsadex_c.RootChecker;
import com.garsadex.sdk.base.SFSDKFlags;
import com.garsadex.ssl.service.auth.AuthManager;
import com.garsadex.stubs.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The JniTool facts read through the device's shell (stubs/bin/getprop), the network state told to the engine, device checks. */
@RunWith(RobolectricTestRunner.class)
public class DeviceShellTest {

    private Application app;

    @Before
    public void setUp() {
        Engine.reset();
        app = SdkTestSupport.startSdk(SFSDKFlags.FLAGS_VPN_MODE_L3VPN);
    }

    @Test
    public void dnsAndArchFromGetprop() throws Exception {
        assertEquals(Arrays.asList(InetAddress.getByName("192.168.1.1"), InetAddress.getByName("8.8.8.8")),
                JniTool.getByCommand());
        // With no DNS servers on the active network, the list falls back to getprop's servers,
        // joined with ';' in the order getprop gives them.
        assertEquals("no DNS on the network: getprop's", "192.168.1.1;8.8.8.8", JniTool.getDnsList());
        assertEquals("arm64-v8a", JniTool.getOsArch());
    }

    @Test
    public void defaultNetworkLossAndReturnReachTheEngine() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        // This is the first callback registered with the shadow ConnectivityManager, taken before
        // initAuthInfo runs, so it is the one set up during SDK start.
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        // The engine's first use: it registers for network changes itself.
        AuthManager.getInstance().initAuthInfo("https://127.0.0.1");
        callback.onLost(network);
        assertEquals(0, Engine.getLastNetworkState());
        callback.onAvailable(network);
        assertEquals(1, Engine.getLastNetworkState());
        // A capabilities change on the same network keeps state 1, so the count stays at the two
        // changes from onLost and onAvailable.
        callback.onCapabilitiesChanged(network, new NetworkCapabilities());
        assertEquals("the same state is not told again", 2, Engine.getNetworkChangeCount());

        // Once the monitor is stopped, a loss is no longer forwarded and the count stays at 2.
        JniTool.getInstance().stopNetworkMonitor();
        callback.onLost(network);
        assertEquals(2, Engine.getNetworkChangeCount());
    }

    @Test
    public void rootAndEmulatorChecks() throws Exception {
        // The stand-in is a userdebug device with ro.debuggable=1 and service.adb.root=1; its su
        // waits on stdin.
        assertTrue(CompletableFuture.supplyAsync(RootChecker::isRooted).get(10, TimeUnit.SECONDS));
        // JniTool's own root check agrees with RootChecker on this device.
        assertTrue(JniTool.isDeviceRooted());

        assertFalse(JniTool.isRunOnEmulator());
        // The default shadow hardware does not count as an emulator; this hardware name does.
        ShadowBuild.setHardware("ranchu");
        assertTrue(JniTool.isRunOnEmulator());
    }
}
