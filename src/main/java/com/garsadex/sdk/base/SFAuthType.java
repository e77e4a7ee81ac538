package com.garsadex.sdk.base;

/**
 * Authentication types of the SDK's public interface.
 */
public enum SFAuthType {
    /**
     * 图形校验码认证
     */
    AUTH_TYPE_RAND(4);

    /**
     * The int form the messages carry as mAuthType, for example 4 for AUTH_TYPE_RAND.
     */
    private final int mValue;

    SFAuthType(int value) {
        mValue = value;
    }

    public int intValue() {
        return mValue;
    }
}
