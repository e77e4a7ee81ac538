/*
 * Starts the SDK once per process: it keeps the application context, a main-thread Handler and the
 * flags for other classes to read, then initialises the modules one after another on the caller's
 * thread. Later callers read these values through the static getters, which return null or 0 until
 * init has run. Setting up Foreground depends on an Application context, and the device-id storage
 * depends on external storage being available. Any later call is logged and ignored.
 */
package com.garsadex.sdk.Internal;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garsadex.atrust.JNIBridge.JniTool;
import com.garsadex.sdk.Garsadex_d.SdpRandCodeManager;
import com.garsadex.sdk.base.receiver.SFCommonReceiverManager;
import com.garsadex.sdk.lifecyclemonitor.Foreground;
import com.garsadex.sdk.utils.SFLogN;
import com.garsadex.ssl.LineSelectionModel;
import com.garsadex.ssl.TicketAuthManager;
import com.garsadex.ssl.common.DeviceIdStorageManager;
import com.garsadex.ssl.common.PrivateDeviceIdStorage;
import com.garsadex.ssl.common.SharedDeviceIdStorage;

/**
 * SDK的启动入口：应用调用一次init，保存application context、主线程Handler和SDK标志位，并启动各模块。
 * Only the first init call takes effect; later calls are logged and ignored.
 */
public class GarsadexCore {
    private static final String TAG = "GarsadexCore";

    /**
     * volatile lets other threads see the values once init has set them, without taking the class
     * lock.
     */
    private static volatile Context sContext = null;
    private static volatile Handler sMainHandler = null;
    private static volatile int sFlags = 0;
    /**
     * Only read and written inside the synchronized init, so it does not need to be volatile.
     */
    private static boolean sInited = false;

    private GarsadexCore() {
    }

    /**
     * 初始化SDK，必须首先调用
     *
     * @param context 任意context，保存的是其application context
     * @param flags   SFSDKFlags中的标志位组合
     */
    public static synchronized void init(Context context, int flags) {
        if (sInited) {
            SFLogN.warn(TAG, "init already called, ignore this call");
            return;
        }
        // Set before any module starts, so an exception thrown by a later step still blocks a
        // second init.
        sInited = true;

        // getApplicationContext can return null, for example in a context that has no application
        // attached yet; the given context is kept then.
        Context appContext = (context.getApplicationContext() == null) ? context : context.getApplicationContext();
        sContext = appContext;
        sMainHandler = new Handler(Looper.getMainLooper());
        sFlags = flags;
        SFLogN.info(TAG, "init call, flags:" + flags);

        // The modules are started in this order on the caller's thread; moving one of them also
        // moves the point in init at which it can first use the context.
        JniTool.setContext(appContext);
        SFCommonReceiverManager.getInstance().init(appContext);
        LineSelectionModel.getInstance().init(appContext);
        com.garsadex.atrust.networkmonitor.NetworkMonitor.getInstance().start(appContext);

        // Activity callbacks can only be registered on the Application.
        if (appContext instanceof Application) {
            Foreground.init((Application) appContext);
        } else {
            SFLogN.error2(TAG, "Foreground init skipped", "context is not an Application:" + appContext);
        }

        // Shared storage lives on external storage; without it the device ids are not managed.
        SharedDeviceIdStorage sharedStorage = SharedDeviceIdStorage.create(appContext);
        // A null from create means shared storage is unavailable; DeviceIdStorageManager is then
        // never initialised in this process, since init cannot run again.
        if (sharedStorage != null) {
            DeviceIdStorageManager.getInstance().init(appContext,
                    new PrivateDeviceIdStorage(appContext), sharedStorage);
        } else {
            SFLogN.warn2(TAG, "DeviceIdStorageManager init skipped", "external storage is not available");
        }

        TicketAuthManager.getInstance().init(appContext);
        SdpRandCodeManager.getInstance().init(appContext);
        SFLogN.info(TAG, "init finished");
    }

    /**
     * @return application context, null before init
     */
    public static Context getContext() {
        return sContext;
    }

    /**
     * @return 主线程Handler, null before init
     */
    public static Handler getMainHandler() {
        return sMainHandler;
    }

    /**
     * @return init时传入的SFSDKFlags标志位, 0 before init
     */
    public static int getFlags() {
        return sFlags;
    }
}
