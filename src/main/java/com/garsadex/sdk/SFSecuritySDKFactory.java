/*
 * Gives out the one SFSecuritySDK instance through a lazily created singleton factory.
 */
package com.garsadex.sdk;

/**
 * Hands out the process-wide security SDK instance.
 */
public class SFSecuritySDKFactory {

    private static class InstanceHolder {
        static final SFSecuritySDKFactory INSTANCE = new SFSecuritySDKFactory();
    }

    private SFSecuritySDKFactory() {
    }

    public static SFSecuritySDKFactory getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * @return 安全SDK实例
     */
    public SFSecuritySDK getSecuritySDK() {
        // Every call returns the same SFSecuritySDK singleton.
        return SFSecuritySDK.getInstance();
    }
}
