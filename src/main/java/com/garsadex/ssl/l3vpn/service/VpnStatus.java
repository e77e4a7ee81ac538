/*
 * Maps each tunnel state to a fixed int code, 0 for disconnected and 1 for connected, read back
 * through intValue.
 */
package com.garsadex.ssl.l3vpn.service;

/**
 * Tunnel status codes passed to VpnServiceManager.dispatchVpnStatusChangedEvent.
 */
public enum VpnStatus {
    VPN_STATUS_DISCONNECTED(0),
    VPN_STATUS_CONNECTED(1);

    private int value = 0;

    private VpnStatus(int value) {
        this.value = value;
    }

    public int intValue() {
        return this.value;
    }
}
