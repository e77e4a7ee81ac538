/*
 * Shows the graphical verification-code dialog when an SDP server asks for random-code
 * authentication, and routes the user's input or cancellation back into the SDK. A single instance
 * holds the resources, the SDK handle, the listener and the current dialog; init must run before
 * handleAuthProgress, because it stores the SDK handle and sets the option that handleAuthProgress
 * checks. Dialog creation and the retry refresh are posted to the main handler, so the randDialog
 * field changes on the main thread. The host's auth callbacks call handleAuthProgress and
 * handleAuthFailed, and each returns true when this class has taken over the event.
 */
package com.garsadex.sdk.Garsadex_d;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.TextUtils;

import com.garsadex.sdk.Internal.GarsadexCore;
import com.garsadex.sdk.Garsadex_d.Garsadex_b.RandCodeDialog;
import com.garsadex.sdk.R;
import com.garsadex.sdk.SFUemSDK;
import com.garsadex.sdk.SFSecuritySDK;
import com.garsadex.sdk.base.SFAuthResultListener;
import com.garsadex.sdk.base.SFAuthType;
import com.garsadex.sdk.base.SFBaseMessage;
import com.garsadex.sdk.base.SFErrorCode;
import com.garsadex.sdk.base.SFRandCodeMessage;
import com.garsadex.sdk.base.SFSDKOptions;
import com.garsadex.sdk.lifecyclemonitor.Foreground;
import com.garsadex.sdk.utils.SFLogN;

import java.util.HashMap;
import java.util.Map;

public class SdpRandCodeManager {
    private Resources resources = null;

    private RandCodeDialog randDialog = null;

    private SFAuthResultListener authResultListener = null;

    private SFSecuritySDK sdk = null;

    /**
     * Cached once so handleAuthFailed can compare a failure's mErrCode against the
     * verification-code error with a plain int check.
     */
    private final int randCodeErrorCode = SFErrorCode.SF_ERROR_GRAPHIC_VERIFICATION_CODE.value();

    /**
     * The holder class is only loaded on the first getInstance call, which creates the instance
     * lazily and once, using the JVM's class-initialisation guarantee.
     */
    private static final class SingletonHolder {
        private static final SdpRandCodeManager INSTANCE = new SdpRandCodeManager();
    }

    private SdpRandCodeManager() {
    }

    public static SdpRandCodeManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void init(Context context) {
        resources = context.getResources();
        sdk = SFSecuritySDK.getInstance();
        // Sets the option to "1", which is the value handleAuthProgress requires before it shows
        // the dialog.
        sdk.setSDKOptions(SFSDKOptions.OPTIONS_KEY_RAND_SDK, "1");
    }

    public void setAuthResultListener(SFAuthResultListener listener) {
        authResultListener = listener;
    }

    public boolean handleAuthProgress(SFAuthType authType, final SFBaseMessage baseMessage) {
        boolean isSdpRandCode = false;
        // sdk is only dereferenced when the type is AUTH_TYPE_RAND, thanks to short-circuit
        // evaluation, but that branch then needs init to have run first.
        if (authType == SFAuthType.AUTH_TYPE_RAND
                && sdk.isSDPServer()
                && TextUtils.equals("1",sdk.getSDKOptions(SFSDKOptions.OPTIONS_KEY_RAND_SDK))) {
            isSdpRandCode = true;
            SFLogN.info("SdpRandCodeManager", "handlerAuthProgress sdp rand");
            showRandDialog(baseMessage);
        } else {
            // Any other auth step means the code challenge is over, so a dialog still on screen is
            // closed and false lets the caller handle the step.
            if (randDialog != null && randDialog.isShowing()) {
                randDialog.dismiss();
            }
        }
        return isSdpRandCode;
    }


    public boolean handleAuthFailed(SFBaseMessage baseMessage) {
        boolean isSdpRandCode = false;
        if (randDialog != null && randDialog.isShowing()) {
            // A wrong code keeps the dialog open for another try; any other error closes it and
            // returns false, so the caller reports that failure itself.
            if (baseMessage.mErrCode == randCodeErrorCode) {
                isSdpRandCode = true;
                // The dialog refresh is posted to the main thread, so this method can be called
                // from a background callback; the dismiss in the else branch runs on the calling
                // thread.
                GarsadexCore.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        SFLogN.info("SdpRandCodeManager", "handlerAuthFailed randcode updateUI");
                        //验证码错误，更新对话框
                        randDialog.setState(false, true);
                        randDialog.clearInput();
                    }
                });
            } else {
                SFLogN.info("SdpRandCodeManager", "handlerAuthFailed show error:" + baseMessage.mErrStr);
                randDialog.dismiss();
            }
        }
        return isSdpRandCode;
    }

    private void showRandDialog(final SFBaseMessage baseMessage) {
        GarsadexCore.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // With no foreground activity nothing is shown and randDialog keeps its previous
                // value.
                Activity topActivity = Foreground.get().getTopActivity();
                if (topActivity == null) {
                    SFLogN.error2("SdpRandCodeManager", "showRandDialog fail", "topActivity is null");
                    return;
                }
                // The cast expects a random-code message carrying the image bytes; any other
                // SFBaseMessage subtype throws ClassCastException here.
                SFRandCodeMessage message = (SFRandCodeMessage) baseMessage;
                randDialog = new RandCodeDialog(topActivity,
                        R.layout.dialog_sdk_graph_check_sdp,
                        message.getImageBytes());
                randDialog.setTitle(resources.getString(R.string.rand_code_title));
                // Not cancelable, so the dialog can only be left through submit or the back
                // listener, both of which report an outcome.
                randDialog.setCancelable(false);
                randDialog.setListener(new RandCodeDialog.OnRandDialogListener() {

                    @Override
                    public void onSubmit(String code, SFAuthType authType) {
                        doRandSecondaryAuth(code, authType);
                    }

                    @Override
                    public void onBack(int code, String data) {
                        SFLogN.info("SdpRandCodeManager", "OnRandDialogListener click onBack code:" + code);
                        // The cancellation is sent as an auth failure carrying the dialog's code
                        // and data, the rand auth type and the server info of the original
                        // challenge.
                        SFBaseMessage backMessage = new SFBaseMessage(code,
                                SFAuthType.AUTH_TYPE_RAND.intValue(), data,
                                baseMessage.mServerInfo);
                        if (authResultListener == null) {
                            SFLogN.error2("SdpRandCodeManager", "OnRandDialogListener onBack failed", "mAuthResultListener is null");
                            return;
                        }
                        authResultListener.onAuthFailed(backMessage);
                    }
                });
                randDialog.show();
            }
        });
    }

    private void doRandSecondaryAuth(String code, SFAuthType authType) {
        SFLogN.info("SdpRandCodeManager", "doRandSecondaryAuth rand");
        Map<String, String> params = new HashMap<>();
        // The map is filled before the empty check, but it is only sent when the code is
        // non-empty.
        params.put("svpn_rand_code", code);

        // TextUtils.isEmpty is also true for null, so both a null and an empty code show the "code
        // required" message and no request is made.
        if (!TextUtils.isEmpty(code)) {
            SFLogN.info("SdpRandCodeManager", "doRandSecondaryAuth start doSecondaryAuth");
            SFUemSDK.getInstance().doSecondaryAuth(authType, params);
        } else {
            showErrorMessage(resources.getString(R.string.rand_code_null_message));
        }
    }

    public void dismissRandDialog() {
        if (randDialog != null && randDialog.isShowing()) {
            randDialog.dismiss();
        }
    }

    /**
     * Builds and shows the dialog directly instead of posting it, so it needs the caller to be on
     * the main thread.
     */
    private void showErrorMessage(String message) {
        Activity activity = Foreground.get().getTopActivity();
        if (activity == null) {
            SFLogN.error2("SdpRandCodeManager", "showErrorMessage fail", "topActivity is null");
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(resources.getString(R.string.info))
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        }).create();
        dialog.show();
    }
}
