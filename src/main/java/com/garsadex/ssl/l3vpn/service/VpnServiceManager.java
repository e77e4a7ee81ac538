package com.garsadex.ssl.l3vpn.service;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.GarsadexAuthManager;
import com.garsadex.ssl.IConstants;
import com.garsadex.ssl.StatusChangeManager;
import com.garsadex.ssl.common.ReasonCode;

/**
 * Keeps what EasyappSvpnService hands over (its tunnel manager and launch mode), starts the L3VPN
 * business when the service starts, closes the tunnel when it stops or is revoked, and tells
 * StatusChangeManager about tunnel status changes.
 */
public class VpnServiceManager implements EasyappSvpnService.ICallback {
    private static final String TAG = "VpnServiceManager";

    private static class InstanceHolder {
        static final VpnServiceManager INSTANCE = new VpnServiceManager();
    }

    public static VpnServiceManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The running service's tunnel manager; null before the service starts and after it stops.
     */
    private volatile EasyappSvpnService.IManager mTunManager = null;

    private volatile LaunchMode mLaunchMode = LaunchMode.LAUNCH_TYPE_LAST;

    /**
     * The last status dispatched, a VpnStatus code.
     */
    private volatile int mVpnStatus = VpnStatus.VPN_STATUS_DISCONNECTED.intValue();

    private volatile LoginState mLoginState = LoginState.LOGIN_STATE_UNKNOWN;

    private VpnServiceManager() {
    }

    @Override
    public void onServiceStart(EasyappSvpnService.IManager manager, LaunchMode launchMode, LoginState loginState) {
        Log.info(TAG, "onServiceStart, launchMode: " + launchMode + ", loginState: " + loginState);
        // Stored before the business starts, because startVPNBusiness reads the manager, mode and
        // login state back from here.
        mTunManager = manager;
        mLaunchMode = launchMode;
        mLoginState = loginState;
        L3vpnController.getInstance().startVPNBusiness();
    }

    @Override
    public void onServiceStop() {
        Log.info(TAG, "onServiceStop, close tunnel.");
        // The manager is taken and cleared first, so later startVPNBusiness and networkChanged
        // calls see no service. A repeated stop does not close the tunnel again.
        EasyappSvpnService.IManager manager = mTunManager;
        mTunManager = null;
        if (manager != null) {
            manager.closeTunnel();
        }
        // Disconnected is dispatched even when no manager was set.
        dispatchVpnStatusChangedEvent(VpnStatus.VPN_STATUS_DISCONNECTED.intValue(),
                ReasonCode.STATUS_SERVICE_SHUTDOWN.value());
    }

    /**
     * The permission is gone, so the tunnel is closed; the manager is kept until the service
     * stops.
     */
    @Override
    public void onServiceRevoke(EasyappSvpnService.IManager manager) {
        Log.info(TAG, "onServiceRevoke, close tunnel.");
        // mTunManager is kept. networkChanged still does not reopen the tunnel, because the
        // dispatch below sets the status to disconnected.
        if (manager != null) {
            manager.closeTunnel();
        }
        dispatchVpnStatusChangedEvent(VpnStatus.VPN_STATUS_DISCONNECTED.intValue(),
                ReasonCode.STATUS_OTHER.value());
    }

    /**
     * A reconnected network reopens a running tunnel, so its routes and DNS follow the new network.
     */
    public void networkChanged(boolean connected) {
        Log.info(TAG, "networkChanged, connected: " + connected + ", vpn status: " + mVpnStatus);
        if (!connected) {
            return;
        }
        // Only a tunnel that is both present and reported connected is reopened. A tunnel that
        // failed to open is not retried here.
        if (mTunManager == null || mVpnStatus != VpnStatus.VPN_STATUS_CONNECTED.intValue()) {
            Log.info(TAG, "tunnel is not running, no need to reopen.");
            return;
        }
        L3vpnController.getInstance().startVPNBusiness();
    }

    /**
     * @param status a VpnStatus code; only VPN_STATUS_CONNECTED counts as online
     * @param reason a ReasonCode value; unknown values become STATUS_OTHER
     */
    public void dispatchVpnStatusChangedEvent(int status, int reason) {
        Log.info(TAG, "dispatchVpnStatusChangedEvent, status: " + status + ", reason: " + reason);
        // Stored before any listener is told, so networkChanged already sees the new status.
        mVpnStatus = status;
        // Every other status code reads as VPNOFFLINE.
        IConstants.VPNStatus vpnStatus = (status == VpnStatus.VPN_STATUS_CONNECTED.intValue())
                ? IConstants.VPNStatus.VPNONLINE : IConstants.VPNStatus.VPNOFFLINE;
        ReasonCode reasonCode = ReasonCode.valueOf(reason);
        // GarsadexAuthManager is updated before the other listeners, so queryStatus already
        // returns the new status inside their callbacks.
        GarsadexAuthManager.getInstance().onStatusCallback(vpnStatus, reasonCode);
        StatusChangeManager.getInstance().notifyStatusListener(vpnStatus, reasonCode);
    }

    /**
     * @return the running service's tunnel manager, null when the service is not started
     */
    public EasyappSvpnService.IManager getTunnelManager() {
        return mTunManager;
    }

    /**
     * @return the launch mode the service was started with
     */
    public LaunchMode getLaunchMode() {
        return mLaunchMode;
    }

    /**
     * @return the login state the service was started with
     */
    public LoginState getLoginState() {
        return mLoginState;
    }
}
