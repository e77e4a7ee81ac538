/*
 * Gives each Robolectric test a freshly initialised SDK. resetSdk uses reflection to put the SDK's
 * singleton fields back to their starting values. startSdk runs that reset, marks external storage
 * as mounted and calls GarsadexCore.init on the current test's Application. Fields are reset in
 * place on the existing singleton instances: scalars and references get a new value, and maps and
 * collections are cleared. The instances themselves live on between tests.
 */
package com.garsadex;

import android.app.Application;
import android.os.Environment;

import com.garsadex.atrust.JNIBridge.JniTool;
import com.garsadex.sdk.SFSecuritySDK;
import com.garsadex.sdk.Garsadex_d.SdpRandCodeManager;
import com.garsadex.sdk.Internal.GarsadexCore;
import com.garsadex.sdk.base.receiver.SFCommonReceiverManager;
import com.garsadex.sdk.lifecyclemonitor.Foreground;
import com.garsadex.sdk.netmonitor.NetworkMonitorBridge;
import com.garsadex.ssl.GarsadexAuthManager;
import com.garsadex.ssl.IConstants;
import com.garsadex.ssl.StatusChangeManager;
import com.garsadex.ssl.TicketAuthManager;
import com.garsadex.ssl.common.DeviceIdStorageManager;
import com.garsadex.ssl.l3vpn.service.AppStore;
import com.garsadex.ssl.l3vpn.service.LaunchMode;
import com.garsadex.ssl.l3vpn.service.LoginState;
import com.garsadex.ssl.l3vpn.service.VpnServiceManager;
import com.garsadex.ssl.service.auth.AuthManager;
import com.garsadex.ssl.service.netmonitor.NetworkMonitor;
import com.garsadex.ssl.service.netmonitor.NetworkMonitorReceiver;
import com.garsadex.ssl.service.setting.ResourceManager;
import com.garsadex.ssl.service.setting.SettingManager;
import com.garsadex.ssl.service.setting.SystemConfiguration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collection;
import java.util.Map;

/**
 * Starts the SDK afresh for each test. Robolectric keeps the static state of the SDK's singletons
 * from one test to the next, while each test gets a new Application, so the singletons that hold
 * the old one are set back first.
 */
public final class SdkTestSupport {

    private SdkTestSupport() {
    }

    public static Application startSdk(int flags) {
        resetSdk();
        // Marked mounted before init, so anything the SDK reads about external storage during
        // start-up sees it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        GarsadexCore.init(app, flags);
        return app;
    }

    public static void resetSdk() {
        // The core's init flag and the context fields go first, so the init that follows in
        // startSdk works from the new Application, not the last test's.
        ReflectionHelpers.setStaticField(GarsadexCore.class, "sInited", false);
        ReflectionHelpers.setStaticField(GarsadexCore.class, "sContext", null);
        ReflectionHelpers.setStaticField(JniTool.class, "sContext", null);
        reset(SFCommonReceiverManager.getInstance(), "mInit", false, "mContext", null);
        clear(SFCommonReceiverManager.getInstance(), "mGlobalReceiverList");
        // A new receiver object replaces the old one, so registration state tied to the last
        // test's context is not carried over.
        reset(NetworkMonitor.getInstance(), "mNetworkMonitorReceiver", new NetworkMonitorReceiver(),
                "mReceiverRegistered", false, "mAppContext", null);
        reset(com.garsadex.atrust.networkmonitor.NetworkMonitor.getInstance(),
                "mNetworkCallback", null, "mCurNetwork", null, "mContext", null);
        reset(Foreground.get(), "mRegistered", false, "mTopActivity", null);
        reset(NetworkMonitorBridge.getInstance(), "mLastState", null);
        clear(NetworkMonitorBridge.getInstance(), "mListeners");
        reset(DeviceIdStorageManager.getInstance(), "mContext", null);
        reset(SdpRandCodeManager.getInstance(), "randDialog", null, "authResultListener", null);
        clear(SFSecuritySDK.getInstance(), "mSDKOptions");
        clear(SettingManager.getInstance(), "mGlobalValues");
        clear(SettingManager.getInstance(), "mValues");
        clear(SystemConfiguration.getInstance(), "mConfigs");
        // Resources and the white app list are set back through their public setters, not through
        // reflection.
        ResourceManager.getInstance().setResources(null);
        AppStore.getInstance().addWhiteAppList(null);
        reset(VpnServiceManager.getInstance(), "mTunManager", null,
                "mLaunchMode", LaunchMode.LAUNCH_TYPE_LAST, "mVpnStatus", 0,
                "mLoginState", LoginState.LOGIN_STATE_UNKNOWN);
        StatusChangeManager.getInstance().clearStatusChangedListener();
        reset(GarsadexAuthManager.getInstance(), "mVpnStatus", IConstants.VPNStatus.VPNOFFLINE);
        // Listeners registered by earlier tests, such as AuthEvents instances, are removed here,
        // and the native listener pointer is zeroed on the next line.
        clear(AuthManager.getInstance(), "mListener");
        reset(AuthManager.getInstance(), "mNativeListenerPtr", 0L);
        reset(TicketAuthManager.getInstance(), "mInited", false, "mContext", null, "mVpnAddress", null,
                "mTicketCode", null, "mTicketEnable", false);
    }

    /**
     * Takes alternating field names and values, so the array must have an even length with a
     * String at each even index. For example (x, "mInit", false, "mContext", null) sets two
     * fields. Each value is written as given, including null.
     */
    private static void reset(Object target, Object... namesAndValues) {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            ReflectionHelpers.setField(target, (String) namesAndValues[i], namesAndValues[i + 1]);
        }
    }

    /**
     * The field must hold a non-null Map or Collection. It is emptied in place rather than
     * replaced, so any code holding the same object sees it empty too.
     */
    private static void clear(Object target, String field) {
        Object value = ReflectionHelpers.getField(target, field);
        if (value instanceof Map) {
            ((Map<?, ?>) value).clear();
        } else {
            ((Collection<?>) value).clear();
        }
    }
}
