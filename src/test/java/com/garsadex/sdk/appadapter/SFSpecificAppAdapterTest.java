/*
 * Checks how the app adapter recognises specific apps by comparing the running context's package
 * name with fixed names, and that isJnhbApp also needs a given device model and manufacturer.
 */
package com.garsadex.sdk.appadapter;

import static org.junit.Assert.*;

import android.content.ContextWrapper;

import com.garsadex.SdkTestSupport;
import com.garsadex.atrust.JNIBridge.JniTool;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SFSpecificAppAdapterTest {

    private final SFSpecificAppAdapter adapter = SFSpecificAppAdapter.getInstance();

    @After
    public void tearDown() {
        SdkTestSupport.resetSdk();
    }

    @Test
    public void specificAppsAreMatchedByTheRunningPackage() {
        runAs("com.android.chrome");
        assertTrue(adapter.isSpecificApp("com.android.chrome"));
        // Only the running package matches; the other known names return false.
        assertFalse(adapter.isSpecificApp("com.huawei.ybsit") || adapter.isSpecificApp("com.kook.im"));
        runAs("com.huawei.ybsit");
        assertTrue(adapter.isSpecificApp("com.huawei.ybsit"));
        assertFalse(adapter.isSpecificApp("com.android.chrome"));
        runAs("COM.ANDROID.CHROME");
        // Matching is case-sensitive: an upper-cased package name satisfies neither isSpecificApp
        // nor isAndroidChromeApp.
        assertFalse(adapter.isSpecificApp("COM.ANDROID.CHROME") || adapter.isAndroidChromeApp());
    }

    @Test
    public void jnhbNeedsYbsitOnAMeizu15() {
        runAs("com.huawei.ybsit");
        assertFalse(adapter.isJnhbApp());
        ShadowBuild.setModel("15");
        assertFalse(adapter.isJnhbApp());
        ShadowBuild.setManufacturer("MEIZU");
        // isJnhbApp needs all three: the ybsit package, model "15" and the manufacturer set here;
        // with any one missing it returns false.
        assertTrue(adapter.isJnhbApp());
        runAs("com.jdee.jnhb");
        // Running as the jnhb package itself does not count.
        assertFalse(adapter.isJnhbApp());
    }

    private static void runAs(String packageName) {
        // Replaces the static context JniTool holds with a wrapper reporting the given package
        // name, so the adapter sees that package as the running app.
        ReflectionHelpers.setStaticField(JniTool.class, "sContext", new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return packageName;
            }
        });
    }
}
