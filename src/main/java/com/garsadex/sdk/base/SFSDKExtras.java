package com.garsadex.sdk.base;

/**
 * Value type of ISFSecuritySDKWrapper.
 */
public enum SFSDKExtras {
}
