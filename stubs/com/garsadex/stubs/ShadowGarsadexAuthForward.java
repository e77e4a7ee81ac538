// Stands in for the native half of ssl/easyapp/GarsadexAuthForward (the engine's forwarder in the
// JNI library): the VPN address it forwards to and the ticket values of the last login, kept in
// Engine.
package com.garsadex.stubs;

import com.garsadex.ssl.easyapp.GarsadexAuthForward;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Shadow of GarsadexAuthForward's native methods.
 */
@Implements(GarsadexAuthForward.class)
public class ShadowGarsadexAuthForward {

    /** Points the engine's forwarder at host (IPv4 as a number) and port. */
    @Implementation
    protected void updateVpnInfo(long host, int port) {
        Engine.start();
        Engine.updateForwarder(host, port);
    }

    /** "auth.ticket.key" / "auth.ticketEnable.key" of the last login; null otherwise. */
    @Implementation
    protected String getTicketInfo(String key) {
        Engine.start();
        return Engine.getTicketInfo(key);
    }
}
