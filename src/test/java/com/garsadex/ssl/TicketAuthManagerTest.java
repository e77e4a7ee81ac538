/*
 * Runs the ticket login path against a local VpnServerStandIn: a password login issues a ticket,
 * and TicketAuthManager saves it together with the selected line. A simulated process restart must
 * then reload the ticket for a ticket login. Every test begins with a reset engine and a started
 * server. restart() starts the SDK again over the same app data, so only what was written to the
 * "ticketInfo" preferences survives it. The second test also pins down when ticket login counts as
 * available.
 */
package com.garsadex.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.garsadex.AuthEvents;
import com.garsadex.SdkTestSupport;
import com.garsadex.sdk.base.SFSDKFlags;
import com.garsadex.ssl.service.auth.AuthManager;
import com.garsadex.ssl.service.auth.AuthType;
import com.garsadex.ssl.service.line.LineResult;
import com.garsadex.stubs.Engine;
import com.garsadex.stubs.VpnServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TicketAuthManagerTest {

    private final VpnServerStandIn server = new VpnServerStandIn();
    /**
     * Fetched once, so the same manager object is checked before and after each restart.
     */
    private final TicketAuthManager tickets = TicketAuthManager.getInstance();
    private Application app;
    private AuthEvents events;

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        server.start();
        // restart() reassigns app and events, so the test methods use those fields only after
        // setUp.
        restart();
    }

    @After
    public void tearDown() {
        Engine.reset();
        server.stop();
    }

    @Test
    public void savedTicketIsReloadedEncryptedAndLogsIn() throws Exception {
        events.login();
        String ticket = server.getLastTicket();
        // A line must be selected before saving, or ticket login stays unavailable, as the second
        // test shows.
        saveLine();
        tickets.saveTicketInfo(true);
        String stored = app.getSharedPreferences("ticketInfo", Context.MODE_PRIVATE).getString("ticketCode", "");
        assertFalse(stored.isEmpty());
        // The stored code must not contain the ticket as plain text, so the ticket is encrypted
        // before it is written.
        assertFalse(stored.contains(ticket));

        // Quitting and restarting drop in-memory state, so the asserts below see only what was
        // reloaded from the preferences.
        AuthManager.getInstance().quit();
        restart();
        assertEquals(ticket, tickets.getmTicketCode());
        assertEquals(server.getUrl(), tickets.getmVpnAddress());
        assertTrue(tickets.ticketAuthAvailable(app));
        AuthManager.getInstance().startAuth(AuthType.AUTH_TYPE_TICKET,
                Collections.singletonMap(AuthManager.AUTH_TICKET_KEY, tickets.getmTicketCode()));
        assertEquals("success:AUTH_TYPE_TICKET", events.next());
        // Two logins in all: the password login done by events.login() and this ticket login.
        assertEquals(2, server.getLoginCount());

        tickets.clearTicketInfo();
        assertFalse(tickets.ticketAuthAvailable(app));
        // Clearing removes every key from the preferences, not only the ticket code.
        assertTrue(app.getSharedPreferences("ticketInfo", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void availableOnlyWithAddressEnabledTicketAndPersistentSave() throws Exception {
        events.login();
        tickets.saveTicketInfo(false);
        // Saving before any line is selected leaves ticket login unavailable.
        assertFalse("no line saved yet", tickets.ticketAuthAvailable(app));
        saveLine();
        tickets.saveTicketInfo(false);
        assertTrue(tickets.ticketAuthAvailable(app));
        restart();
        SharedPreferences prefs = app.getSharedPreferences("ticketInfo", Context.MODE_PRIVATE);
        // saveTicketInfo(false) keeps the ticket only in memory, so the preferences stay empty and
        // the restart loses it.
        assertTrue(prefs.getAll().isEmpty());
        assertFalse("the memory-only save was not kept", tickets.ticketAuthAvailable(app));

        server.setTicketEnabled(false);
        events.login();
        saveLine();
        tickets.saveTicketInfo(true);
        // With tickets disabled on the server, even a persistent save leaves ticket login
        // unavailable.
        assertFalse(tickets.ticketAuthAvailable(app));
        // The default of true proves the false flag was actually written.
        assertFalse(prefs.getBoolean("ticketEnable", true));
    }

    /** A process restart: the SDK starts again over the same app data. */
    private void restart() {
        app = SdkTestSupport.startSdk(SFSDKFlags.FLAGS_VPN_MODE_L3VPN);
        events = AuthEvents.attach(server);
    }

    private void saveLine() {
        // The line is the local server's own address and port, so a later ticket login reaches it.
        String line = "127.0.0.1:" + server.getPort();
        LineSelectionModel.getInstance().saveSelectInfo(server.getUrl(), new LineResult(line, 1, line, new String[] {line}));
    }
}
