package com.garsadex.sdk.netmonitor;

import android.content.Context;
import android.net.Network;

import com.garsadex.atrust.networkmonitor.NetworkHelper;
import com.garsadex.sdk.utils.SFLogN;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Turns the default-network changes the atrust NetworkMonitor sees into network state maps and
 * hands each change, with the state before it, to the registered listeners.
 */
public class NetworkMonitorBridge {
    private static final String TAG = "NetworkMonitorBridge";

    private static final String KEY_NETWORK_STATUS = "network_status";
    private static final String KEY_NETWORK_TYPE = "network_type";

    /**
     * network_status values: a default network is there, or none is left.
     */
    private static final String NETWORK_STATUS_CONNECTED = "1";
    public static final String NETWORK_STATUS_NONE = "3";

    /**
     * Listener of network state changes.
     */
    public interface NetworkStateListener {
        /**
         * @param now  the state after the change
         * @param last the state before it; null for the first state
         */
        void onNetworkStateChanged(Map<String, String> now, Map<String, String> last);
    }

    private static class InstanceHolder {
        static final NetworkMonitorBridge INSTANCE = new NetworkMonitorBridge();
    }

    public static NetworkMonitorBridge getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Copy-on-write lets listeners be iterated outside the lock while others register or
     * unregister.
     */
    private final List<NetworkStateListener> mListeners = new CopyOnWriteArrayList<NetworkStateListener>();

    /**
     * Guarded by this. It is null until the first change, which is why the first callback gets
     * last == null.
     */
    private Map<String, String> mLastState = null;

    private NetworkMonitorBridge() {
    }

    public void registerNetworkStateListener(NetworkStateListener listener) {
        if (listener == null) {
            SFLogN.error(TAG, "registerNetworkStateListener, listener is null");
            return;
        }
        // A listener registered twice is kept once, so it still gets one callback per change.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unRegisterNetworkStateListener(NetworkStateListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Fed by the atrust NetworkMonitor after it updated its current network. A state equal to
     * the last one (e.g. a capability change that keeps the type) is not handed on.
     *
     * @param network the default network now, null when none is left
     */
    public void onDefaultNetworkChanged(Context context, Network network) {
        Map<String, String> now = new HashMap<String, String>();
        now.put(KEY_NETWORK_STATUS, network == null ? NETWORK_STATUS_NONE : NETWORK_STATUS_CONNECTED);
        // Both values are strings, so the map compares by value with the last state.
        now.put(KEY_NETWORK_TYPE, String.valueOf(NetworkHelper.getNetworkType(context)));

        Map<String, String> last;
        // Compare and swap happen under one lock, so two concurrent changes cannot hand on the
        // same last state.
        synchronized (this) {
            if (now.equals(mLastState)) {
                return;
            }
            last = mLastState;
            mLastState = now;
        }

        SFLogN.info(TAG, "network state changed: " + last + " -> " + now);
        // Listeners run on the caller's thread, outside the lock, and all of them receive the same
        // two map objects.
        for (NetworkStateListener listener : mListeners) {
            listener.onNetworkStateChanged(now, last);
        }
    }
}
