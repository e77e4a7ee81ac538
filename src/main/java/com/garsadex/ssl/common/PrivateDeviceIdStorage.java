/*
 * Backs the IDeviceIdStorage contract with one private SharedPreferences file. lockAndLoad
 * replaces the in-memory map with what the file holds, and getId and putId work only on that map.
 * saveAndRelease writes every map entry back to the file, so a put is kept only if a save follows
 * it.
 */
package com.garsadex.ssl.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the device ids in the app's private SharedPreferences, one entry per IdType under its key.
 */
public class PrivateDeviceIdStorage implements IDeviceIdStorage {

    private static final String TAG = "PrivateDeviceIdStorage";
    private static final String KEY_ANDROID_ID = "key.private_storage.android_id";
    private static final String PREFERENCE_NAME = "com.garsadex.private_storage";
    private final Context mContext;
    private final Map<IdType, String> mCachedIds = new HashMap<IdType, String>();
    private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceListener;

    public PrivateDeviceIdStorage(Context appContext) {
        mContext = appContext;
    }

    @Override
    public void lockAndLoad() {
        SharedPreferences sp = getPreferences();
        // Clearing first means an entry removed from the file since the last load is also dropped
        // from the map.
        mCachedIds.clear();
        for (IdType type : IdType.values()) {
            String id = sp.getString(getKey(type), null);
            if (id != null) {
                mCachedIds.put(type, id);
            }
        }
    }

    @Override
    public void saveAndRelease() {
        SharedPreferences.Editor editor = getPreferences().edit();
        for (Map.Entry<IdType, String> entry : mCachedIds.entrySet()) {
            editor.putString(getKey(entry.getKey()), entry.getValue());
        }
        // commit blocks until the file is written, so the values are stored by the time this
        // method returns.
        editor.commit();
    }

    @Override
    public String getId(IdType idType) {
        String id = mCachedIds.get(idType);
        // A missing id comes back as an empty string rather than null, which the manager's
        // TextUtils.isEmpty checks treat the same way.
        return id == null ? "" : id;
    }

    @Override
    public void putId(IdType idType, String id) {
        mCachedIds.put(idType, id);
    }

    @Override
    public void registerContentChangedListener(final ContentChangedListener listener) {
        // SharedPreferences keeps listeners weakly, so the field holds this one.
        mPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
                // The changed key is not checked, so a change to any entry in this preferences
                // file is reported.
                listener.onContentChanged(PrivateDeviceIdStorage.this);
            }
        };
        // Each call replaces the field, so only the most recently registered listener stays
        // strongly held.
        getPreferences().registerOnSharedPreferenceChangeListener(mPreferenceListener);
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Only ANDROID_ID has a key; any other type throws here, which also stops a load or save
     * midway.
     */
    private static String getKey(IdType idType) {
        switch (idType) {
            case ANDROID_ID: {
                return KEY_ANDROID_ID;
            }
            default: {
                throw new IllegalArgumentException("Unknown type: " + idType);
            }
        }
    }
}
