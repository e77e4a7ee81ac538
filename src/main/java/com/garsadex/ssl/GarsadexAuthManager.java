package com.garsadex.ssl;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.sdk.Internal.GarsadexCore;
import com.garsadex.sdk.base.SFSDKFlags;
import com.garsadex.ssl.common.ReasonCode;

/**
 * Answers the VPN mode the SDK was started with and the VPN status VpnServiceManager last
 * dispatched.
 */
public class GarsadexAuthManager implements OnStatusChangedListener {
    private static final String TAG = "GarsadexAuthManager";

    private static final int VPN_MODE_NONE = 0;
    private static final int VPN_MODE_TCP = 1;
    public static final int VPN_MODE_L3VPN = 2;

    private static class InstanceHolder {
        static final GarsadexAuthManager INSTANCE = new GarsadexAuthManager();
    }

    public static GarsadexAuthManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Written by the status callback, read by queryStatus from any thread.
     */
    private volatile IConstants.VPNStatus mVpnStatus = IConstants.VPNStatus.VPNOFFLINE;

    private GarsadexAuthManager() {
    }

    /**
     * @return 2 for L3VPN, 1 for TCP, 0 when the SDK flags name no VPN mode. L3VPN wins when both
     * are set.
     */
    public int getVpnMode() {
        // The flags are read on every call, so a change in GarsadexCore's flags shows at once.
        int flags = GarsadexCore.getFlags();
        if ((flags & SFSDKFlags.FLAGS_VPN_MODE_L3VPN) != 0) {
            return VPN_MODE_L3VPN;
        }
        if ((flags & SFSDKFlags.FLAGS_VPN_MODE_TCP) != 0) {
            return VPN_MODE_TCP;
        }
        return VPN_MODE_NONE;
    }

    /**
     * @return the status VpnServiceManager last dispatched, VPNOFFLINE before any
     */
    public IConstants.VPNStatus queryStatus() {
        return mVpnStatus;
    }

    @Override
    public void onStatusCallback(IConstants.VPNStatus status, ReasonCode reason) {
        // The previous status is read for the log before the write. No transition is checked; the
        // last write wins.
        Log.info(TAG, "vpn status changed: " + mVpnStatus + " -> " + status + ", reason: " + reason);
        mVpnStatus = status;
    }
}
