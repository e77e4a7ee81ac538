/*
 * Drives AuthManager through logins against a VpnServerStandIn: RSA encryption before and after
 * login, a failed password, an SMS step after a password, cancelling a login in flight, and
 * argument checks. Each test resets Engine, starts the server and the SDK in L3VPN mode, then
 * attaches an AuthEvents to the server. Tests log in through it and read its callbacks from a
 * queue as strings such as kind:type:code. tearDown resets Engine and stops the server.
 */
package com.garsadex.ssl.service.auth;

import static com.garsadex.AuthEvents.user;
import static com.garsadex.stubs.VpnServerStandIn.USER_PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.garsadex.AuthEvents;
import com.garsadex.SdkTestSupport;
import com.garsadex.sdk.base.SFConstants;
import com.garsadex.sdk.base.SFSDKFlags;
import com.garsadex.stubs.Engine;
import com.garsadex.stubs.VpnServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AuthManagerTest {

    private final VpnServerStandIn server = new VpnServerStandIn();
    private final AuthManager auth = AuthManager.getInstance();
    private AuthEvents events;

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        server.start();
        SdkTestSupport.startSdk(SFSDKFlags.FLAGS_VPN_MODE_L3VPN);
        events = AuthEvents.attach(server);
    }

    @After
    public void tearDown() {
        Engine.reset();
        server.stop();
    }

    @Test
    public void logInEncryptWithTheConfiguredKeyAndQuit() throws Exception {
        // Before any login, encryptWithRSA gives its input back unchanged; after login the result
        // is a cipher that the server decrypts to the password joined by an underscore to its
        // e-flag.
        assertEquals(USER_PASSWORD, auth.encryptWithRSA(USER_PASSWORD));
        events.login();
        assertEquals(Engine.getTwfid(), events.result.twfid);
        assertTrue(server.isLoggedIn());

        String cipher = auth.encryptWithRSA(USER_PASSWORD);
        assertEquals(USER_PASSWORD + "_" + server.getEFlag(), server.decryptRsaHex(cipher));

        auth.quit();
        assertFalse(server.isLoggedIn());
        assertFalse(Engine.isLoggedIn());
        // quit dropped the listeners: a later login is heard by none.
        auth.startAuth(AuthType.AUTH_TYPE_LOCAL_PASS, user(cipher));
        AuthEvents.awaitIdle();
        assertTrue(server.isLoggedIn());
        assertTrue(events.queue.isEmpty());
    }

    @Test
    public void wrongPasswordFailsAndSmsComesAsNextStep() throws Exception {
        // attach already registered events, so this is a second registration; the empty queue
        // after the one failure shows it is still called back once.
        auth.registerAuthListener(events);
        auth.startAuth(AuthType.AUTH_TYPE_LOCAL_PASS, user("wrong"));
        assertEquals("failed:AUTH_TYPE_LOCAL_PASS:1101", events.next());
        AuthEvents.awaitIdle();
        assertTrue("registered twice, heard once", events.queue.isEmpty());

        server.requireSms(true);
        auth.startAuth(AuthType.AUTH_TYPE_LOCAL_PASS, user(USER_PASSWORD));
        // With SMS required, a correct password gives a next-step callback naming the SMS type,
        // and the server stays logged out until the code is sent.
        assertEquals("next:AUTH_TYPE_LOCAL_PASS>AUTH_TYPE_SMS", events.next());
        assertFalse(server.isLoggedIn());
        auth.startAuth(AuthType.AUTH_TYPE_SMS, Collections.singletonMap(SFConstants.AUTH_KEY_SMS, server.getSmsCode()));
        assertEquals("success:AUTH_TYPE_SMS", events.next());
        assertTrue(server.isLoggedIn());

        auth.unregisterAuthListener(events);
        // Unregistering the listener leaves Engine with no native listener handle.
        assertTrue(Engine.getListeners().isEmpty());
    }

    @Test
    public void cancelledLoginCallsBackNoMore() throws Exception {
        // The server answers 500 ms late, so cancel runs while the attempt is in flight; polling
        // for 1.5 s, three times the delay, gives a late callback time to show up.
        server.setAuthDelayMillis(500);
        auth.startAuth(AuthType.AUTH_TYPE_LOCAL_PASS, user(USER_PASSWORD));
        auth.cancel();
        assertNull(events.queue.poll(1500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void closedEFlagAndBadArguments() throws Exception {
        server.setEFlag("close");
        events.login();
        // With the e-flag set to close, the cipher decrypts to the bare password, with no
        // underscore suffix.
        assertEquals(USER_PASSWORD, server.decryptRsaHex(auth.encryptWithRSA(USER_PASSWORD)));

        // initAuthInfo rejects an empty URL and an ftp scheme but takes the server URL with extra
        // parameters; startAuth rejects empty parameters, and also the HID type given user
        // parameters.
        assertThrows(IllegalArgumentException.class, () -> auth.initAuthInfo(""));
        assertThrows(IllegalArgumentException.class, () -> auth.initAuthInfo("ftp://127.0.0.1"));
        auth.initAuthInfo(server.getUrl(), Collections.singletonMap("lang", "en"));
        assertThrows(IllegalArgumentException.class,
                () -> auth.startAuth(AuthType.AUTH_TYPE_LOCAL_PASS, Collections.emptyMap()));
        assertThrows(IllegalArgumentException.class, () -> auth.startAuth(AuthType.AUTH_TYPE_HID, user("x")));
    }
}
