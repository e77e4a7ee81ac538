/*
 * Starts the SDK once in L3VPN mode with the SDP server flag and checks that every module it wires
 * up is usable afterwards: the shared context and main-thread handler, the JNI package name, the
 * SDP and rand-code settings, network information, device-id storage, the common broadcast
 * receiver manager and foreground activity tracking. All checks share that one start, so they sit
 * in a single test and run in this order.
 */
package com.garsadex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.garsadex.SdkTestSupport;
import com.garsadex.atrust.JNIBridge.JniTool;
import com.garsadex.sdk.Internal.GarsadexCore;
import com.garsadex.sdk.base.SFSDKFlags;
import com.garsadex.sdk.base.SFSDKOptions;
import com.garsadex.sdk.base.receiver.SFCommonReceiverManager;
import com.garsadex.sdk.lifecyclemonitor.Foreground;
import com.garsadex.ssl.common.DeviceIdStorageManager;
import com.garsadex.ssl.service.netmonitor.NetworkMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    @Test
    public void initSetsEveryModuleGoing() {
        Application app = SdkTestSupport.startSdk(SFSDKFlags.FLAGS_VPN_MODE_L3VPN | SFSDKFlags.FLAGS_SDP_SERVER);

        assertSame(app, GarsadexCore.getContext());
        assertSame(Looper.getMainLooper(), GarsadexCore.getMainHandler().getLooper());
        assertEquals(app.getPackageName(), JniTool.getPackageName());
        assertTrue(SFSecuritySDK.getInstance().isSDPServer());
        // The rand SDK option reads "1" right after start.
        assertEquals("1", SFSecuritySDK.getInstance().getSDKOptions(SFSDKOptions.OPTIONS_KEY_RAND_SDK));
        assertNotNull(NetworkMonitor.getInstance().buildNetworkInformation());
        assertTrue(DeviceIdStorageManager.getInstance().isInited());

        List<String> actions = new ArrayList<>();
        // A receiver registered through the manager must hear a broadcast sent through the
        // application once the main looper has run.
        SFCommonReceiverManager.getInstance().registerReceiver(new IntentFilter("garsadex.test"),
                (context, intent) -> actions.add(intent.getAction()));
        app.sendBroadcast(new Intent("garsadex.test"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, actions.size());

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertSame(controller.get(), Foreground.get().getTopActivity());
        // Pausing the only activity leaves no top activity, so the tracker follows lifecycle
        // callbacks rather than keeping the last activity it saw.
        controller.pause();
        assertEquals(null, Foreground.get().getTopActivity());
    }
}
