package com.garsadex.sdk.entry;

/**
 * Entry of an app launch through the SDK.
 */
public class SFLaunchEntry {

    /**
     * Listener of app launches, set through ISFSecuritySDKWrapper.setAppLaunchListener.
     */
    public interface SFAppLaunchListener {
    }
}
