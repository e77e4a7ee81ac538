package com.garsadex.ssl.common;

import android.content.Context;

/**
 * Every method here is empty: getId always returns "", so the manager always falls through to the
 * shared storage for its id, and putId stores nothing.
 */
public class PrivateDeviceIdStorage implements IDeviceIdStorage {

    private static final String TAG = "PrivateDeviceIdStorage";
    private static final String KEY_ANDROID_ID = "key.private_storage.android_id";
    private final Context mContext;

    public PrivateDeviceIdStorage(Context appContext) {
        mContext = appContext;
    }

    @Override
    public void lockAndLoad() {

    }

    @Override
    public void saveAndRelease() {

    }

    @Override
    public String getId(IdType idtype) {
        return "";
    }

    @Override
    public void putId(IdType idType, String id) {

    }

    @Override
    public void registerContentChangedListener(ContentChangedListener listener) {

    }

    /**
     * Maps each IdType to its preference key; unknown types throw rather than sharing a key.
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
