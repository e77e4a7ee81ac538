package com.garsadex.ssl.easyapp;

/**
 * Java face of the engine's forwarder: the engine keeps the VPN address it forwards to and the
 * ticket data of the last login; both are reached through native methods.
 */
public final class GarsadexAuthForward {
    private static final String TAG = "GarsadexAuthForward";

    private static class InstanceHolder {
        static final GarsadexAuthForward INSTANCE = new GarsadexAuthForward();
    }

    public static GarsadexAuthForward getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private GarsadexAuthForward() {
    }

    /**
     * Points the forwarder at a new VPN address.
     *
     * @param host IPv4 address as a number (a.b.c.d is a<<24 | b<<16 | c<<8 | d)
     * @param port VPN port
     */
    public native void updateVpnInfo(long host, int port);

    /**
     * Reads one ticket value the engine kept from the last login ("auth.ticket.key",
     * "auth.ticketEnable.key"); null when the engine has none.
     */
    public native String getTicketInfo(String key);
}
