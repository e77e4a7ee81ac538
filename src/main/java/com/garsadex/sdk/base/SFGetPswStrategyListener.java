package com.garsadex.sdk.base;

/**
 * Listener type of ISFSecuritySDKWrapper.
 */
public interface SFGetPswStrategyListener {
}
