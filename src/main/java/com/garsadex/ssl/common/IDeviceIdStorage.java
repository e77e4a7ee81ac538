package com.garsadex.ssl.common;

/**
 * One store of device ids. lockAndLoad must come before getId and putId, and saveAndRelease writes
 * the ids back.
 */
public interface IDeviceIdStorage {

    enum IdType {
        ANDROID_ID
    }

    interface ContentChangedListener {
        void onContentChanged(IDeviceIdStorage storage);
    }

    /**
     * Must come before getId and putId. Ids put are written back only by saveAndRelease.
     */
    void lockAndLoad();

    void saveAndRelease();

    String getId(IdType idType);

    void putId(IdType idType, String id);

    void registerContentChangedListener(ContentChangedListener listener);
}
