package com.garsadex.sdk.base;

/**
 * One authentication server of an AuthConfig.
 */
public class AuthServerInfo {
}
