// Stands in for the state the SDK's native VPN engine (the JNI library) keeps between calls: the
// session of the last login, its ticket, the forwarder target, the network facts it was told,
// its listener and line-selector handles. The shadows of the native methods share it; tests read
// it and call reset() in @Before (Robolectric calls no @Resetter of a custom shadow).
package com.garsadex.stubs;

import com.garsadex.atrust.JNIBridge.JniTool;
import com.garsadex.ssl.service.auth.AuthManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The engine's shared state. All members are static and synchronized on the class.
 */
public final class Engine {

    /** The ticket keys GarsadexAuthForward.getTicketInfo answers: AuthManager.AUTH_TICKET_KEY and this. */
    public static final String TICKET_ENABLE_KEY = "auth.ticketEnable.key";

    /** No network state told yet. */
    public static final int NETWORK_STATE_UNKNOWN = -1;

    private static final AtomicLong sNextHandle = new AtomicLong(1);
    private static boolean sStarted;

    // Auth.
    private static String sAuthUrl;
    private static final Map<Integer, Map<String, String>> sStepParams = new HashMap<>();
    private static String sTwfid;
    private static boolean sLoggedIn;
    private static String sTicket;
    private static String sTicketEnable;
    private static AuthAttempt sAttempt;
    private static final Set<Long> sListeners = new HashSet<>();

    // Forwarder.
    private static long sForwarderHost;
    private static int sForwarderPort;
    private static int sForwarderUpdates;

    // Network facts.
    private static int sNetworkState = NETWORK_STATE_UNKNOWN;
    private static int sNetworkChanges;

    // Line selectors.
    private static final Map<Long, Selector> sSelectors = new LinkedHashMap<>();

    private Engine() {
    }

    /**
     * Forgets everything: cancels the auth in flight (it calls back no more) and every line
     * selection, drops the session, ticket, forwarder target and counters.
     */
    public static void reset() {
        // Cancelled outside the class lock: a callback in progress holds its attempt's lock and
        // may call back into the engine.
        AuthAttempt attempt;
        List<Selector> selectors;
        synchronized (Engine.class) {
            attempt = sAttempt;
            sAttempt = null;
            selectors = new ArrayList<>(sSelectors.values());
            sSelectors.clear();
            clear();
        }
        if (attempt != null) {
            attempt.cancel();
        }
        for (Selector selector : selectors) {
            selector.cancel();
        }
    }

    private static void clear() {
        sStarted = false;
        sAuthUrl = null;
        sStepParams.clear();
        sTwfid = null;
        sLoggedIn = false;
        sTicket = null;
        sTicketEnable = null;
        sListeners.clear();
        sForwarderHost = 0;
        sForwarderPort = 0;
        sForwarderUpdates = 0;
        sNetworkState = NETWORK_STATE_UNKNOWN;
        sNetworkChanges = 0;
    }

    /**
     * The engine starts at its first use by the SDK (after a reset): like the native library, it
     * registers JniTool for the network changes it is told through native_onNetworkChanged.
     */
    static void start() {
        synchronized (Engine.class) {
            if (sStarted) {
                return;
            }
            sStarted = true;
        }
        JniTool.getInstance().startNetworkMonitor();
    }

    static long newHandle() {
        return sNextHandle.getAndIncrement();
    }

    // ---------------------------------------------------------------- auth

    /** The server URL nativeInitAuthInfo was given; null before. */
    public static synchronized String getAuthUrl() {
        return sAuthUrl;
    }

    static synchronized void setAuthUrl(String url) {
        sAuthUrl = url;
    }

    /** The parameters the last step of the auth type sent (merged with that type's earlier ones). */
    public static synchronized Map<String, String> getStepParams(int authType) {
        Map<String, String> params = sStepParams.get(authType);
        return params == null ? Collections.emptyMap() : new LinkedHashMap<>(params);
    }

    /** Merges the step's parameters over those the type sent before, keeps and returns them. */
    static synchronized Map<String, String> mergeStepParams(int authType, Map<String, String> params) {
        Map<String, String> merged = new LinkedHashMap<>();
        Map<String, String> earlier = sStepParams.get(authType);
        if (earlier != null) {
            merged.putAll(earlier);
        }
        merged.putAll(params);
        sStepParams.put(authType, merged);
        return new LinkedHashMap<>(merged);
    }

    /** The twfid the server gave in the last login step (also while a further step is due). */
    public static synchronized String getTwfid() {
        return sTwfid;
    }

    /** Whether the last login completed (and no quit since). */
    public static synchronized boolean isLoggedIn() {
        return sLoggedIn;
    }

    static synchronized void setSession(String twfid, boolean loggedIn) {
        sTwfid = twfid;
        sLoggedIn = loggedIn;
    }

    /** The session ends: twfid, step parameters and ticket values are dropped. */
    static synchronized void endSession() {
        sTwfid = null;
        sLoggedIn = false;
        sStepParams.clear();
        sTicket = null;
        sTicketEnable = null;
    }

    static synchronized void setTicket(String ticket, String ticketEnable) {
        sTicket = ticket;
        sTicketEnable = ticketEnable;
    }

    /** One of the ticket values by its key; null for another key or when none. */
    public static synchronized String getTicketInfo(String key) {
        if (AuthManager.AUTH_TICKET_KEY.equals(key)) {
            return sTicket;
        }
        if (TICKET_ENABLE_KEY.equals(key)) {
            return sTicketEnable;
        }
        return null;
    }

    /** Makes the attempt the one in flight; the earlier one is cancelled. */
    static void startAttempt(AuthAttempt attempt) {
        AuthAttempt earlier;
        synchronized (Engine.class) {
            earlier = sAttempt;
            sAttempt = attempt;
        }
        if (earlier != null) {
            earlier.cancel();
        }
    }

    /** Cancels the attempt in flight, if any; once this returns it calls back no more. */
    static void cancelAttempt() {
        AuthAttempt attempt;
        synchronized (Engine.class) {
            attempt = sAttempt;
            sAttempt = null;
        }
        if (attempt != null) {
            attempt.cancel();
        }
    }

    static synchronized void attemptDone(AuthAttempt attempt) {
        if (sAttempt == attempt) {
            sAttempt = null;
        }
    }

    /** Whether an auth step is in flight. */
    public static synchronized boolean isAuthInFlight() {
        return sAttempt != null;
    }

    static synchronized long addListener() {
        long handle = newHandle();
        sListeners.add(handle);
        return handle;
    }

    static synchronized boolean removeListener(long handle) {
        return sListeners.remove(handle);
    }

    /** Handles of the native auth listeners alive. */
    public static synchronized Set<Long> getListeners() {
        return new HashSet<>(sListeners);
    }

    // ---------------------------------------------------------------- forwarder

    /** The forwarder's VPN address (IPv4 as a number, a.b.c.d = a<<24|b<<16|c<<8|d); 0 before. */
    public static synchronized long getForwarderHost() {
        return sForwarderHost;
    }

    public static synchronized int getForwarderPort() {
        return sForwarderPort;
    }

    /** How many times updateVpnInfo was called. */
    public static synchronized int getForwarderUpdateCount() {
        return sForwarderUpdates;
    }

    static synchronized void updateForwarder(long host, int port) {
        sForwarderHost = host;
        sForwarderPort = port;
        sForwarderUpdates++;
    }

    // ---------------------------------------------------------------- network facts

    /** The last state native_onNetworkChanged gave (1 connected, 0 not); -1 before any. */
    public static synchronized int getLastNetworkState() {
        return sNetworkState;
    }

    public static synchronized int getNetworkChangeCount() {
        return sNetworkChanges;
    }

    static synchronized void networkChanged(int connected) {
        sNetworkState = connected;
        sNetworkChanges++;
    }

    // ---------------------------------------------------------------- line selectors

    static synchronized long addSelector(String url) {
        long handle = newHandle();
        sSelectors.put(handle, new Selector(url));
        return handle;
    }

    static synchronized Selector getSelector(long handle) {
        return sSelectors.get(handle);
    }

    static synchronized void removeSelector(long handle) {
        sSelectors.remove(handle);
    }

    /** Number of line selectors created and not yet destroyed. */
    public static synchronized int getSelectorCount() {
        return sSelectors.size();
    }

    /**
     * Work in flight that cancel() stops: it runs the abort of the blocking step in use (closing a
     * connection or a probe socket). A callback holds the object's lock while it runs, so cancel
     * waits for one in progress and none starts afterwards.
     */
    static class Cancellable {
        private boolean mCancelled;
        private Runnable mAbort;

        synchronized boolean isCancelled() {
            return mCancelled;
        }

        /** The abort of the step now in use; false when already cancelled. */
        synchronized boolean use(Runnable abort) {
            mAbort = abort;
            return !mCancelled;
        }

        void cancel() {
            Runnable abort;
            synchronized (this) {
                mCancelled = true;
                abort = mAbort;
            }
            if (abort != null) {
                abort.run();
            }
        }
    }

    /** One auth step in flight. */
    static final class AuthAttempt extends Cancellable {
    }

    /** One line selection: the input, and its probe socket as the step to abort. */
    static final class Selector extends Cancellable {
        final String url;

        Selector(String url) {
            this.url = url;
        }
    }
}
