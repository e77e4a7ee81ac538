/*
 * Checks how the Android ID is kept in two places: the app's private preferences and a shared
 * storage other apps can read. Starting the SDK runs the sync, and a shared value outranks the
 * system one. A later change to the private copy is copied back to the shared storage. With no ID
 * anywhere, JniTool reports an empty string and nothing is stored. sharedId() reads the shared
 * storage the way another app would.
 */
package com.garsadex.ssl.common;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;

import com.garsadex.SdkTestSupport;
import com.garsadex.atrust.JNIBridge.JniTool;
import com.garsadex.sdk.base.SFSDKFlags;
import com.garsadex.ssl.common.IDeviceIdStorage.IdType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdStorageManagerTest {

    /**
     * Preference key that holds the private copy of the ID.
     */
    private static final String KEY = "key.private_storage.android_id";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void systemAndroidIdIsKeptInBothStorages() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "sys-id");
        SdkTestSupport.startSdk(SFSDKFlags.FLAGS_VPN_MODE_L3VPN);
        assertEquals("sys-id", JniTool.getAndroidId());
        assertEquals("sys-id", prefs().getString(KEY, null));
        // The system ID is also written to the shared storage.
        assertEquals("sys-id", sharedId(null));
    }

    @Test
    public void sharedIdWinsAndAPrivateChangeResyncs() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Written before the SDK starts, so the sync finds a shared ID that differs from the
        // system ID.
        sharedId("shared-id");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "sys-id");
        SdkTestSupport.startSdk(SFSDKFlags.FLAGS_VPN_MODE_L3VPN);
        // The shared ID wins over the system ID and is copied into the private storage.
        assertEquals("shared-id", DeviceIdStorageManager.getInstance().getId(IdType.ANDROID_ID));
        assertEquals("shared-id", prefs().getString(KEY, null));

        // Another app of the same maker writes the private copy: the manager re-syncs.
        prefs().edit().putString(KEY, "private-id").commit();
        // The next read picks up the changed private copy without a restart, and the new value is
        // then found in the shared storage.
        assertEquals("private-id", JniTool.getAndroidId());
        assertEquals("private-id", sharedId(null));
    }

    @Test
    public void noIdAnywhereGivesEmpty() {
        SdkTestSupport.startSdk(SFSDKFlags.FLAGS_VPN_MODE_L3VPN);
        // With no system ID the result is empty and neither storage gets a key.
        assertEquals("", JniTool.getAndroidId());
        assertNull(prefs().getString(KEY, null));
        assertNull(sharedId(null));
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("com.garsadex.private_storage", Context.MODE_PRIVATE);
    }

    /** Reads the shared storage as another app would, writing newId first when given. */
    private String sharedId(String newId) {
        SharedDeviceIdStorage shared = SharedDeviceIdStorage.create(app);
        // The storage is locked and loaded before any read or write, and saved and released only
        // after the read.
        shared.lockAndLoad();
        if (newId != null) {
            shared.putId(IdType.ANDROID_ID, newId);
        }
        String id = shared.getId(IdType.ANDROID_ID);
        shared.saveAndRelease();
        return id;
    }
}
