package com.garsadex.sdk.base;

/**
 * The captcha step of an authentication: the image the server drew.
 */
public class SFRandCodeMessage extends SFBaseMessage {
    private final byte[] mImageBytes;

    public SFRandCodeMessage(AuthServerInfo serverInfo, byte[] imageBytes) {
        // Error code 0, empty text and auth type 4.
        super(0, SFAuthType.AUTH_TYPE_RAND.intValue(), "", serverInfo);
        // The array is kept as given, and getImageBytes returns that same array.
        mImageBytes = imageBytes;
    }

    public byte[] getImageBytes() {
        return mImageBytes;
    }
}
