package com.garsadex.ssl.service.setting;

import com.garsadex.bugreport.logger.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide key/value settings. Global values (the user's address, the selected line, the
 * hosts derived from it) are kept apart from the plain settings written with {@link #set}.
 */
public class SettingManager {
    private static final String TAG = "SettingManager";

    /**
     * Each map is guarded by its own lock, so a global write and a plain write never wait on each
     * other.
     */
    private final Map<String, Object> mGlobalValues = new HashMap<>();
    private final Map<String, Object> mValues = new HashMap<>();

    private static class InstanceHolder {
        static final SettingManager INSTANCE = new SettingManager();
    }

    private SettingManager() {
    }

    public static SettingManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Null when the key was never set.
     */
    public Object getGlobalValue(String key) {
        synchronized (mGlobalValues) {
            return mGlobalValues.get(key);
        }
    }

    /**
     * Replaces any earlier value of the key.
     */
    public void setGlobalValue(String key, Object value) {
        synchronized (mGlobalValues) {
            mGlobalValues.put(key, value);
        }
        // Only the key is logged, never the value.
        Log.debug(TAG, "set global value, key: " + key);
    }

    /**
     * Stores a plain setting; it does not change the global value of the same key.
     */
    public void set(String key, Object value) {
        synchronized (mValues) {
            mValues.put(key, value);
        }
        Log.debug(TAG, "set value, key: " + key);
    }
}
