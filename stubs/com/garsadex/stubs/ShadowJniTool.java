// Stands in for the native half of atrust/JNIBridge/JniTool (the engine's network hooks in the
// JNI library): what the Java side tells the engine about network changes is recorded in Engine.
package com.garsadex.stubs;

import com.garsadex.atrust.JNIBridge.JniTool;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Shadow of JniTool's native methods.
 */
@Implements(JniTool.class)
public class ShadowJniTool {

    /** connected: 1 when a network is up, 0 when none is left. */
    @Implementation
    protected static void native_onNetworkChanged(int connected) {
        Engine.networkChanged(connected);
    }
}
