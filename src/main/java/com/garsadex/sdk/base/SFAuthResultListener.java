package com.garsadex.sdk.base;

/**
 * Authentication result listener of the SDK.
 */
public interface SFAuthResultListener {
    /**
     * message carries the error code and text of the failed authentication.
     */
    void onAuthFailed(SFBaseMessage message);
}
