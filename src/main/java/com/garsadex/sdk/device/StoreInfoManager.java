/*
 * Each getter reads the app context from GarsadexCore on every call, so both return null, with a
 * log line, until that context is set. The single instance keeps no state of its own.
 */
package com.garsadex.sdk.device;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import com.garsadex.sdk.Internal.GarsadexCore;
import com.garsadex.sdk.utils.SFLogN;

import java.util.Locale;

/**
 * Answers where the app keeps its data and which locale its resources use, from the context kept
 * by GarsadexCore.
 */
public class StoreInfoManager {
    private static final String TAG = "StoreInfoManager";

    /**
     * The holder class is loaded on the first getInstance call, so the instance is built lazily
     * and only once under the JVM's class-initialisation rules.
     */
    private static class InstanceHolder {
        static final StoreInfoManager INSTANCE = new StoreInfoManager();
    }

    private StoreInfoManager() {
    }

    public static StoreInfoManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * @return 应用私有files目录的绝对路径，SDK未初始化时为null
     */
    public String getLocalDataStorageDir() {
        Context context = GarsadexCore.getContext();
        if (context == null) {
            SFLogN.error2(TAG, "getLocalDataStorageDir failed", "context is null, GarsadexCore may not init");
            return null;
        }
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * @return 应用资源配置的首选语言，SDK未初始化时为null
     */
    public Locale getAppLocale() {
        Context context = GarsadexCore.getContext();
        if (context == null) {
            SFLogN.warn2(TAG, "getAppLocale failed", "context is null, GarsadexCore may not init");
            return null;
        }
        Configuration configuration = context.getResources().getConfiguration();
        // From API 24 the configuration holds an ordered locale list whose first entry is the
        // preferred one. An empty list gives null instead of throwing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList locales = configuration.getLocales();
            return locales.isEmpty() ? null : locales.get(0);
        }
        // Before API 24 only the single, deprecated locale field is available.
        return configuration.locale;
    }
}
