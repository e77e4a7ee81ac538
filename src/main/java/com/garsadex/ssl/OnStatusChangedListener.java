package com.garsadex.ssl;

import com.garsadex.ssl.common.ReasonCode;

/**
 * Listener of VPN status changes, registered with StatusChangeManager.
 */
public interface OnStatusChangedListener {
    /**
     * vpnStatus is only online or offline. reason carries why it changed.
     */
    void onStatusCallback(IConstants.VPNStatus vpnStatus, ReasonCode reason);
}
