/*
 * Tests how the SDP captcha manager drives its dialog during password login against a local test
 * VPN server that demands a captcha. Each test lets the password step fail, downloads the server's
 * captcha image and passes it to handleAuthProgress. It then drives the dialog's input, submit and
 * back views and checks the auth events, the manager's return values and what the dialog shows.
 * The main looper is idled after manager calls because the dialog is shown and updated through
 * queued work. The manager is a shared singleton, so setUp and tearDown reset the Engine and
 * restart the server around every test.
 */
package com.garsadex.sdk.Garsadex_d;

import static com.garsadex.AuthEvents.user;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.garsadex.AuthEvents;
import com.garsadex.SdkTestSupport;
import com.garsadex.sdk.SFSecuritySDK;
import com.garsadex.sdk.Garsadex_d.Garsadex_b.RandCodeDialog;
import com.garsadex.sdk.R;
import com.garsadex.sdk.base.SFAuthType;
import com.garsadex.sdk.base.SFBaseMessage;
import com.garsadex.sdk.base.SFConstants;
import com.garsadex.sdk.base.SFRandCodeMessage;
import com.garsadex.sdk.base.SFSDKFlags;
import com.garsadex.sdk.base.SFSDKOptions;
import com.garsadex.ssl.service.auth.AuthManager;
import com.garsadex.ssl.service.auth.AuthType;
import com.garsadex.stubs.Engine;
import com.garsadex.stubs.VpnServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdpRandCodeManagerTest {

    /**
     * Both bits are needed: a later test shows the manager declines the captcha when the SDK
     * starts with the L3VPN flag alone.
     */
    private static final int SDP = SFSDKFlags.FLAGS_VPN_MODE_L3VPN | SFSDKFlags.FLAGS_SDP_SERVER;

    private final VpnServerStandIn server = new VpnServerStandIn();
    private final SdpRandCodeManager manager = SdpRandCodeManager.getInstance();
    private Application app;
    private AuthEvents events;

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        server.start();
        // Makes the server reject the plain password step, so login has to take the captcha path.
        server.requireCaptcha(true);
        app = SdkTestSupport.startSdk(SDP);
        events = AuthEvents.attach(server);
        // Puts an activity in the foreground; the last test shows that without one no dialog
        // appears.
        Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() {
        Engine.reset();
        server.stop();
    }

    @Test
    public void rightCodeFromTheDialogLogsIn() throws Exception {
        RandCodeDialog dialog = showCaptcha();
        String code = server.getCaptchaCode();
        submit(dialog, code);
        // A sent code leaves submit disabled; the next test shows it is re-enabled only when a
        // failure keeps the dialog open.
        assertFalse(dialog.findViewById(R.id.rand_code_submit).isEnabled());
        assertEquals("success:AUTH_TYPE_LOCAL_PASS", events.next());
        // The code typed into the dialog must reach the password step's parameters under the
        // rand-code key.
        assertEquals(code, Engine.getStepParams(AuthType.AUTH_TYPE_LOCAL_PASS.intValue()).get(SFConstants.AUTH_KEY_RANDCODE));
        manager.dismissRandDialog();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void wrongCodeKeepsTheDialogOtherFailuresCloseIt() throws Exception {
        RandCodeDialog dialog = showCaptcha();
        String code = server.getCaptchaCode();
        // Picks a code that cannot match: if the real code is "0000" it sends "1111", otherwise
        // "0000".
        submit(dialog, code.equals("0000") ? "1111" : "0000");
        assertEquals("failed:AUTH_TYPE_LOCAL_PASS:75500308", events.next());
        // For 75500308, the failure the server returned for the wrong code, the manager claims the
        // failure and keeps its dialog.
        assertTrue(manager.handleAuthFailed(new SFBaseMessage(75500308, 4, "captcha wrong", null)));
        idle();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.rand_code_error_hint).getVisibility());
        // After a wrong code the dialog shows its error hint, clears the input and re-enables
        // submit for another try.
        assertEquals("", ((EditText) dialog.findViewById(R.id.rand_code_input)).getText().toString());
        assertTrue(dialog.findViewById(R.id.rand_code_submit).isEnabled());

        submit(dialog, code);
        assertEquals("success:AUTH_TYPE_LOCAL_PASS", events.next());
        // Any other error code is left to the caller: handleAuthFailed returns false and the
        // dialog is no longer showing.
        assertFalse(manager.handleAuthFailed(new SFBaseMessage(1101, 4, "other", null)));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void emptyCodeShowsInfoAndBackReportsFailure() throws Exception {
        RandCodeDialog dialog = showCaptcha();
        // Counts password posts before the empty submit so the test can prove nothing was sent.
        int posts = server.countRequests(SFConstants.AUTH_PATH_PASSWORD);
        submit(dialog, "");
        // An empty code raises an alert with the empty-code message instead of sending anything.
        assertEquals(app.getString(R.string.rand_code_null_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.rand_code_submit).isEnabled());
        assertEquals(posts, server.countRequests(SFConstants.AUTH_PATH_PASSWORD));

        List<SFBaseMessage> failed = new ArrayList<>();
        manager.setAuthResultListener(failed::add);
        // Tapping back cancels: the listener gets exactly one failure with error code -1 and the
        // cancel text, and the dialog closes.
        dialog.findViewById(R.id.rand_code_back).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(1, failed.size());
        assertEquals(-1, failed.get(0).mErrCode);
        assertEquals(app.getString(R.string.rand_code_cancel), failed.get(0).mErrStr);
    }

    @Test
    public void dialogOnlyForAnSdpServerWithTheSdkOptionAndAnActivity() throws Exception {
        byte[] png = captchaImage();
        RandCodeDialog dialog = show(png);
        // With the rand SDK option set to "0" the manager declines the captcha, and the dialog
        // shown before is no longer showing.
        SFSecuritySDK.getInstance().setSDKOptions(SFSDKOptions.OPTIONS_KEY_RAND_SDK, "0");
        assertFalse(manager.handleAuthProgress(SFAuthType.AUTH_TYPE_RAND, new SFRandCodeMessage(null, png)));
        assertFalse(dialog.isShowing());

        // Without the SDP server flag the manager declines even though an activity is up.
        SdkTestSupport.startSdk(SFSDKFlags.FLAGS_VPN_MODE_L3VPN);
        Robolectric.buildActivity(Activity.class).setup();
        assertFalse(manager.handleAuthProgress(SFAuthType.AUTH_TYPE_RAND, new SFRandCodeMessage(null, png)));
        SdkTestSupport.startSdk(SDP);
        ShadowDialog.reset();
        // After a fresh SDP start the manager accepts the step, but with no foreground activity no
        // dialog is shown.
        assertTrue(manager.handleAuthProgress(SFAuthType.AUTH_TYPE_RAND, new SFRandCodeMessage(null, png)));
        idle();
        assertNull("no activity in the foreground", ShadowDialog.getLatestDialog());
    }

    /** The password step asks for the captcha; the SDK shows the server's image. */
    private RandCodeDialog showCaptcha() throws Exception {
        // The first password attempt must fail with 1106 while the server requires a captcha; only
        // then is the image fetched and shown.
        AuthManager.getInstance().startAuth(AuthType.AUTH_TYPE_LOCAL_PASS, user(VpnServerStandIn.USER_PASSWORD));
        assertEquals("failed:AUTH_TYPE_LOCAL_PASS:1106", events.next());
        return show(captchaImage());
    }

    private RandCodeDialog show(byte[] png) throws Exception {
        assertTrue(manager.handleAuthProgress(SFAuthType.AUTH_TYPE_RAND, new SFRandCodeMessage(null, png)));
        idle();
        RandCodeDialog dialog = (RandCodeDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ImageView image = dialog.findViewById(R.id.rand_code_image);
        // Robolectric records the bytes a bitmap was decoded from, so this proves the dialog shows
        // exactly the image it was given.
        byte[] shown = shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromBytes();
        assertArrayEquals("the image the server served", png, shown);
        return dialog;
    }

    private byte[] captchaImage() throws Exception {
        // Fetches the image from the server's rand-code path; show later compares these bytes with
        // what the dialog decoded.
        try (InputStream in = new URL(server.getUrl() + SFConstants.AUTH_PATH_RANDCODE).openStream()) {
            return in.readAllBytes();
        }
    }

    private static void submit(RandCodeDialog dialog, String code) {
        ((EditText) dialog.findViewById(R.id.rand_code_input)).setText(code);
        // Fills the input and taps submit, the same path a user takes.
        dialog.findViewById(R.id.rand_code_submit).performClick();
    }

    private static void idle() {
        // Runs every task queued on the main looper, where the dialog is shown, updated and
        // dismissed.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
