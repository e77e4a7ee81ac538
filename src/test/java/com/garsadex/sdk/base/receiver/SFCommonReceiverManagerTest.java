/*
 * Exercises the common receiver manager: receivers are registered with a filter and removed singly
 * or all at once, and null arguments or calls on an SDK that is not started are refused with
 * runtime exceptions. Broadcasts go through the application, and the main looper is idled so
 * delivery happens before each check.
 */
package com.garsadex.sdk.base.receiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.garsadex.SdkTestSupport;
import com.garsadex.sdk.base.SFSDKFlags;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SFCommonReceiverManagerTest {

    private final List<String> heard = new ArrayList<>();
    private final SFCommonReceiverManager manager = SFCommonReceiverManager.getInstance();

    @Test
    public void receiversAreRemovedOneByOneOrAllTogether() {
        Application app = SdkTestSupport.startSdk(SFSDKFlags.FLAGS_VPN_MODE_L3VPN);
        BroadcastReceiver a = register("a");
        register("b");
        send(app);
        manager.unregisterReceiver(a);
        send(app);
        // The first send reaches a and b, the second only b.
        assertEquals("[a, b, b]", heard.toString());
        // Removing the same receiver a second time is an error.
        expectError(() -> manager.unregisterReceiver(a));

        BroadcastReceiver c = register("c");
        manager.unregisterAllReceiver();
        send(app);
        // The receiver returned by register stops forwarding once removed, even when onReceive is
        // called on it directly.
        c.onReceive(app, new Intent("garsadex.test"));
        assertEquals("[a, b, b]", heard.toString());
    }

    @Test
    public void misuseIsRefused() {
        SdkTestSupport.startSdk(SFSDKFlags.FLAGS_VPN_MODE_L3VPN);
        expectError(() -> manager.registerReceiver(null, (context, intent) -> { }));
        expectError(() -> manager.registerReceiver(new IntentFilter("x"), null));
        // After the reset the manager refuses every call, including removal with null.
        SdkTestSupport.resetSdk();
        expectError(() -> register("x"));
        expectError(() -> manager.unregisterAllReceiver());
        expectError(() -> manager.unregisterReceiver(null));
    }

    private BroadcastReceiver register(String name) {
        // Returns the receiver handed back by registerReceiver, which is what unregisterReceiver
        // later takes.
        return manager.registerReceiver(new IntentFilter("garsadex.test"), (context, intent) -> heard.add(name));
    }

    private static void send(Application app) {
        app.sendBroadcast(new Intent("garsadex.test"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void expectError(Runnable call) {
        try {
            call.run();
            // fail throws an AssertionError, which the RuntimeException catch does not swallow, so
            // a call that does not throw still fails the test.
            fail("no error");
        } catch (RuntimeException expected) {
        }
    }
}
