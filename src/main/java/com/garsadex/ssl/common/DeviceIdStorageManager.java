/*
 * Keeps one cached copy of each device id type and keeps two storages, one private and one shared,
 * holding the same value. init stores the context and both storages, runs a first sync, then
 * registers itself on both so that later content changes trigger another sync. Each sync loads
 * both storages and resolves every id type. The private value wins over the shared one, and the
 * system setting is the last source. The chosen value is written into whichever storage lacked it,
 * then both are saved. getId only reads the cache filled by the last sync, so it returns null
 * before init.
 */
package com.garsadex.ssl.common;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 所有关于硬件特征码的访问都必须通过此模块，因为他保证了多APP之间的读写同步.
 */
public class DeviceIdStorageManager implements IDeviceIdStorage.ContentChangedListener {

    private static final String TAG = "DeviceIdStorageManager";

    /**
     * Filled only by sync(), which runs solely from synchronized methods, so the map is read and
     * written under the instance lock.
     */
    private final Map<IDeviceIdStorage.IdType, String> mCachedIds = new HashMap<IDeviceIdStorage.IdType, String>();

    private Context mContext;
    private IDeviceIdStorage mPrivateStorage;
    private IDeviceIdStorage mSharedStorage;

    private DeviceIdStorageManager() {
    }

    public static DeviceIdStorageManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 初始化, 必须调用本方法后才能使用本模块的其他功能.
     * <p>
     * 如果已经初始化，重复调用本方法无效 ，会立即返回.
     */
    public synchronized void init(Context context, IDeviceIdStorage privateStorage,
                           IDeviceIdStorage sharedStorage) {
        // mContext doubles as the initialized flag and is checked before the arguments, so a
        // second call with null arguments still returns quietly.
        if (mContext != null) { // 已初始化
            return;
        }
        if (context == null || privateStorage == null || sharedStorage == null) {
            throw new IllegalArgumentException(
                    "context, privateStorage and sharedStorage cannot be null");
        }

        mContext = context;
        mPrivateStorage = privateStorage;
        mSharedStorage = sharedStorage;

        sync();

        // Both storages report to this same object, which ignores which one changed and re-syncs
        // every id type.
        mPrivateStorage.registerContentChangedListener(this);
        mSharedStorage.registerContentChangedListener(this);
    }

    public synchronized boolean isInited() {
        return mContext != null;
    }

    @Override
    public synchronized void onContentChanged(IDeviceIdStorage storage) {
        if (!isInited()) {
            return;
        }
        Log.info(TAG, "onContentChanged, re-sync");
        sync();
    }

    public synchronized String getId(IDeviceIdStorage.IdType type) {
        return mCachedIds.get(type);
    }

    private void sync() {
        // Private is locked before shared and released after it, so the two are taken and dropped
        // in nested order, and the finally block still saves both if resolving a type throws.
        try {
            mPrivateStorage.lockAndLoad();
            mSharedStorage.lockAndLoad();

            for (IDeviceIdStorage.IdType type : IDeviceIdStorage.IdType.values()) {
                mCachedIds.put(type, syncOneKey(type));
            }
        } finally {
            mSharedStorage.saveAndRelease();
            mPrivateStorage.saveAndRelease();
        }
    }

    /**
     * Example: if private is empty and shared holds abc, the result is abc and abc is copied into
     * private. If both are empty, only ANDROID_ID can fall back to system settings, and if that is
     * empty too the cache stores null for the type.
     */
    private String syncOneKey(IDeviceIdStorage.IdType type) {
        String id = mPrivateStorage.getId(type);
        if (!TextUtils.isEmpty(id)) {
            mSharedStorage.putId(type, id);
            return id;
        }
        id = mSharedStorage.getId(type);
        if (!TextUtils.isEmpty(id)) {
            mPrivateStorage.putId(type, id);
            return id;
        }

        // Only ANDROID_ID has a fallback source; any other type reaching here throws, and the
        // exception leaves sync after the finally block has run.
        switch (type) {
            case ANDROID_ID:
                id = getAndroidId();
                if (!TextUtils.isEmpty(id)) {
                    mSharedStorage.putId(type, id);
                    mPrivateStorage.putId(type, id);
                    return id;
                }
                return null;
            default:
                throw new IllegalArgumentException("Unhandled type: " + type);
        }
    }

    private String getAndroidId() {
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static class InstanceHolder {
        static final DeviceIdStorageManager INSTANCE = new DeviceIdStorageManager();
    }
}
