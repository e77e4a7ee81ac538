/*
 * Fans out two kinds of system broadcasts to two separate listener lists. onReceive branches on
 * the intent action. Connectivity changes go through onConnectivityChanged, which resolves a
 * NetworkInfo and calls each NetworkListener. Wi-Fi state changes pass the new and previous state
 * ints to each WiFiStateListener. Any other action is logged and ignored. Listeners join through
 * the register methods, which skip one already present, and stay until unregistered.
 */
package com.garsadex.ssl.service.netmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.garsadex.bugreport.logger.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives the connectivity and Wi-Fi state broadcasts NetworkMonitor registers it for and hands
 * them to the registered listeners.
 */
public class NetworkMonitorReceiver extends BroadcastReceiver {
    private static final String TAG = "NetworkMonitorReceiver";

    /**
     * Copy-on-write, so a listener may register or unregister from inside its callback.
     */
    private final List<NetworkMonitor.NetworkListener> mNetworkListeners =
            new CopyOnWriteArrayList<NetworkMonitor.NetworkListener>();
    /**
     * Same copy-on-write list as the network listeners, holding the Wi-Fi state callbacks.
     */
    private final List<NetworkMonitor.WiFiStateListener> mWiFiStateListeners =
            new CopyOnWriteArrayList<NetworkMonitor.WiFiStateListener>();

    /**
     * A listener already registered is not added twice.
     */
    public void registerNetworkMonitorListener(NetworkMonitor.NetworkListener listener) {
        if (!mNetworkListeners.contains(listener)) {
            mNetworkListeners.add(listener);
        }
    }

    /**
     * Removing a listener that was never registered does nothing.
     */
    public void unRegisterNetworkMonitorListener(NetworkMonitor.NetworkListener listener) {
        mNetworkListeners.remove(listener);
    }

    public void registerWiFiStateListener(NetworkMonitor.WiFiStateListener listener) {
        if (!mWiFiStateListeners.contains(listener)) {
            mWiFiStateListeners.add(listener);
        }
    }

    public void unRegisterWiFiStateListener(NetworkMonitor.WiFiStateListener listener) {
        mWiFiStateListeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.info(TAG, "onReceive, action: " + action);
        // Actions are compared as strings, and only these two are handled.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            onConnectivityChanged(context, intent);
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            // A missing extra defaults to WIFI_STATE_UNKNOWN, so listeners always receive a state
            // constant.
            int newState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            int previousState = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE,
                    WifiManager.WIFI_STATE_UNKNOWN);
            Log.info(TAG, "WiFi state changed: " + previousState + " -> " + newState);
            for (NetworkMonitor.WiFiStateListener listener : mWiFiStateListeners) {
                // Arguments go new state first, then previous, the reverse of the order in the log
                // line.
                listener.onWiFiChanged(newState, previousState);
            }
        }
    }

    /**
     * The broadcast's own NetworkInfo is used; without one the active network's, and without
     * that the broadcast is skipped.
     */
    @SuppressWarnings("deprecation")
    private void onConnectivityChanged(Context context, Intent intent) {
        NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        if (networkInfo == null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null ConnectivityManager is treated like having no active network, which leads to
            // the skip below.
            networkInfo = (cm == null) ? null : cm.getActiveNetworkInfo();
        }
        if (networkInfo == null) {
            Log.warn(TAG, "connectivity changed, but no network info.");
            return;
        }

        // Gives false when the broadcast lacks the extra.
        boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        Log.info(TAG, "connectivity changed: " + networkInfo + ", noConnectivity: " + noConnectivity);
        for (NetworkMonitor.NetworkListener listener : mNetworkListeners) {
            // Each listener gets the same NetworkInfo object, and the loop sees the list as it was
            // when iteration began.
            listener.onNetworkChanged(networkInfo, noConnectivity);
        }
    }
}
