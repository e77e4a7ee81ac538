/*
 * Holds the VPN status enum shared by the status listeners.
 */
package com.garsadex.ssl;

/**
 * SDK constants.
 */
public interface IConstants {

    /**
     * VPN状态
     */
    enum VPNStatus {
        VPNOFFLINE,
        VPNONLINE
    }
}
