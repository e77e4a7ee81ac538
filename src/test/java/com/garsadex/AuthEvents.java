/*
 * Turns AuthManager's result callbacks, which arrive on engine threads, into strings on a blocking
 * queue so a test thread can take them in order and assert on them. attach makes a fresh instance
 * and registers it after initAuthInfo. login drives a password login through startAuth and takes
 * the first event, and next waits for each later one. awaitIdle instead polls the engine stub for
 * work still in flight. The last successful AuthResult is kept in a volatile field for tests to
 * read after taking the success event.
 */
package com.garsadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.garsadex.sdk.base.SFConstants;
import com.garsadex.ssl.service.auth.AuthManager;
import com.garsadex.ssl.service.auth.AuthType;
import com.garsadex.stubs.Engine;
import com.garsadex.stubs.VpnServerStandIn;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Records AuthManager callbacks (they come on engine threads) as "success:TYPE", "next:A>B", "failed:TYPE:code". */
public final class AuthEvents implements AuthManager.AuthResultListener {
    /**
     * Filled by the callbacks and emptied only by next, so events left unread stay queued for the
     * next call.
     */
    public final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
    public volatile AuthManager.AuthResult result;

    /** initAuthInfo with the server, this listener registered. */
    public static AuthEvents attach(VpnServerStandIn server) {
        AuthEvents events = new AuthEvents();
        AuthManager.getInstance().initAuthInfo(server.getUrl());
        AuthManager.getInstance().registerAuthListener(events);
        return events;
    }

    /** Logs in with the stand-in user's password and waits for success. */
    public AuthEvents login() throws InterruptedException {
        AuthManager.getInstance().startAuth(AuthType.AUTH_TYPE_LOCAL_PASS, user(VpnServerStandIn.USER_PASSWORD));
        // The first event after startAuth must be the success; a next-step or failure event fails
        // the login here.
        assertEquals("success:AUTH_TYPE_LOCAL_PASS", next());
        return this;
    }

    public static Map<String, String> user(String password) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put(SFConstants.AUTH_KEY_USERNAME, VpnServerStandIn.USER_NAME);
        params.put(SFConstants.AUTH_KEY_PASSWORD, password);
        return params;
    }

    public String next() throws InterruptedException {
        // Waits twenty seconds per event; a null poll means no callback came, and it fails the
        // test with that message.
        String event = queue.poll(20, TimeUnit.SECONDS);
        assertNotNull("no auth callback", event);
        return event;
    }

    /** Waits until no auth step is in flight (its callbacks, if any, have run). */
    public static void awaitIdle() throws InterruptedException {
        // Naps at most 400 times for 50 ms, about 20 seconds, then returns without failing even if
        // a step is still in flight.
        for (int i = 0; i < 400 && Engine.isAuthInFlight(); i++) {
            Thread.sleep(50);
        }
    }

    @Override
    public void onAuthSuccess(AuthType currAuth, AuthManager.AuthResult result) {
        // Written before the event is queued, so a thread that has taken the success string from
        // the queue also sees this result.
        this.result = result;
        queue.add("success:" + currAuth);
    }

    @Override
    public void onShouldNextAuth(AuthType currAuth, AuthType nextAuth) {
        queue.add("next:" + currAuth + ">" + nextAuth);
    }

    @Override
    public void onAuthFailed(AuthType currAuth, int error, String notes) {
        queue.add("failed:" + currAuth + ":" + error);
    }
}
