/*
 * Keeps a list of status listeners and passes each VPN status change, with its reason code, to all
 * of them in registration order.
 */
package com.garsadex.ssl;

import com.garsadex.ssl.common.ReasonCode;

import java.util.ArrayList;
import java.util.List;

/**
 * SDK状态改变管理类。
 */
public class StatusChangeManager {
    /**
     * The contains check in add keeps duplicates out, so each listener is called at most once per
     * notification.
     */
    private List<OnStatusChangedListener> statusChangedListenerList = new ArrayList<OnStatusChangedListener>();
    /**
     * Created eagerly when the class loads, unlike the holder-based singletons.
     */
    private static final StatusChangeManager INSTANCE = new StatusChangeManager();

    private StatusChangeManager() {
    }

    public static StatusChangeManager getInstance() {
        return INSTANCE;
    }

    public void addStatusChangedListener(OnStatusChangedListener statusChangedListener) {
        if (!this.statusChangedListenerList.contains(statusChangedListener)) {
            this.statusChangedListenerList.add(statusChangedListener);
        }
    }

    public void removeStatusChangedListener(OnStatusChangedListener statusChangedListener) {
        if (this.statusChangedListenerList.contains(statusChangedListener)) {
            this.statusChangedListenerList.remove(statusChangedListener);
        }
    }

    public void clearStatusChangedListener() {
        this.statusChangedListenerList.clear();
    }

    public void notifyStatusListener(IConstants.VPNStatus vpnStatus, ReasonCode reason) {
        // Listeners must not add or remove listeners inside onStatusCallback, because this
        // for-each iterates the live ArrayList.
        for (OnStatusChangedListener statusChangedListener : statusChangedListenerList) {
            statusChangedListener.onStatusCallback(vpnStatus, reason);
        }
    }
}
