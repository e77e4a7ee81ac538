package com.garsadex.sdk.base;

/**
 * Keys of the SDK options set through setSDKOptions.
 */
public enum SFSDKOptions {
    /**
     * "1" when the SDK shows the SDP captcha dialog itself.
     */
    OPTIONS_KEY_RAND_SDK
}
