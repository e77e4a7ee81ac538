package com.garsadex.atrust.networkmonitor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.garsadex.atrust.SdpLog.Log;
import com.garsadex.sdk.netmonitor.NetworkMonitorBridge;

/**
 * Tracks the system default network with a ConnectivityManager default-network callback and
 * feeds each change to NetworkMonitorBridge.
 */
public class NetworkMonitor {
    private static final String TAG = "NetworkMonitor";

    private static class InstanceHolder {
        static final NetworkMonitor INSTANCE = new NetworkMonitor();
    }

    public static NetworkMonitor getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The application context, set in start, so the singleton never holds an Activity.
     */
    private Context mContext = null;

    /**
     * The default network; null when there is none. Written on the callback's thread.
     */
    private volatile Network mCurNetwork = null;

    /**
     * Non-null once started; start returns early while it is set.
     */
    private ConnectivityManager.NetworkCallback mNetworkCallback = null;

    private NetworkMonitor() {
    }

    /**
     * Seeds the current network from the active one and registers the default-network callback;
     * a second call while started does nothing.
     */
    public synchronized void start(Context context) {
        if (mNetworkCallback != null) {
            Log.i(TAG, "network monitor already started.");
            return;
        }
        mContext = context.getApplicationContext();
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            // Nothing is registered here, so a later start tries again.
            Log.e(TAG, "start network monitor failed, no ConnectivityManager.");
            return;
        }

        // Seeding before registering gives the bridge a value before the first callback.
        mCurNetwork = cm.getActiveNetwork();
        Log.i(TAG, "start network monitor, current network: " + mCurNetwork);
        NetworkMonitorBridge.getInstance().onDefaultNetworkChanged(mContext, mCurNetwork);

        mNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Log.i(TAG, "default network available: " + network);
                mCurNetwork = network;
                NetworkMonitorBridge.getInstance().onDefaultNetworkChanged(mContext, network);
            }

            @Override
            public void onLost(Network network) {
                Log.i(TAG, "default network lost: " + network);
                // A loss reported for a network that is no longer the default changes nothing.
                if (network != null && network.equals(mCurNetwork)) {
                    mCurNetwork = null;
                }
                // The bridge hears every loss; the network passed is null only when the lost
                // network was the current one.
                NetworkMonitorBridge.getInstance().onDefaultNetworkChanged(mContext, mCurNetwork);
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                Log.d(TAG, "default network capabilities changed: " + network);
                // Every capability change is passed on, so the bridge can hear the same network
                // many times.
                mCurNetwork = network;
                NetworkMonitorBridge.getInstance().onDefaultNetworkChanged(mContext, network);
            }
        };
        cm.registerDefaultNetworkCallback(mNetworkCallback);
    }

    /**
     * @return the default network, null when there is none or before start
     */
    public Network getCurNetwork() {
        return mCurNetwork;
    }
}
