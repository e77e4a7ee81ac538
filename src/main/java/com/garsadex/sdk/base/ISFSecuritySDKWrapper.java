/*
 * Declares what an SDK wrapper offers a host app: initialising it and switching debug logging,
 * starting, cancelling and ending several kinds of authentication, and attaching result, logout,
 * tunnel, log-upload and launch listeners. It also covers querying device and auth state, managing
 * app and signature whitelists, packing and uploading logs, and pushing new config or policy. It
 * holds no state and declares no order between calls.
 */
package com.garsadex.sdk.base;

import android.content.Context;

import com.garsadex.sdk.entry.SFLaunchEntry;

import java.util.Map;

public interface ISFSecuritySDKWrapper {

    void enableDebugLog(boolean allow);

    /**
     * Takes an int gateway type beside the enum mode, plus an extras map keyed by SFSDKExtras with
     * string values.
     */
    void initSDK(Context appContext, SFSDKMode sdkMode, int gwType, Map<SFSDKExtras, String> extraData);

    boolean needProcess(String component);

    void setAuthResultListener(SFAuthResultListener authResultListener);

    void registerLogoutListener(SFLogoutListener logoutListener);

    void unregisterLogoutListener(SFLogoutListener logoutListener);

    void clearLogoutListeners();

    void setUploadLogListener(SFUploadLogListener uploadLogListener);

    void setTunnelStatusListener(SFTunnelStatusListener tunnelStatusListener);

    String getSdkVersion();

    String getSession();

    void cancelAuth();

    boolean startAutoTicket();

    void logout();

    /**
     * Secondary steps receive their arguments as a string map rather than typed parameters, so the
     * key names are part of the contract between caller and implementation.
     */
    void doSecondaryAuth(SFAuthType authType, Map<String, String> argsMap);

    void startCertAuth(String server, String certificatePath, String certPassword);

    void startPasswordAuth(String username, String password, String server);

    void startSessionAuth(String session, String server);

    void startThirdAuth(String thirdPartName, Map<String, String> argsMap);

    SFAuthStatus getAuthStatus();

    String getSDKLogDir();

    boolean isRunOnEmulator();

    boolean isDeviceRooted();

    boolean isKeyguardSecure(Context context);

    void setWhiteAppList(String[] appList, String[] signatureList);

    String[] getWhiteAppList();

    String[] getWhiteSignatureList();

    void clearApplicationData(Context context);

    boolean allowResetPassword();

    void startPrimaryAuth(String username, String psw, String server);

    void resetPassword(String oldPsw, String newPsw, SFResetPasswordListener resetPasswordListener);

    void setSDKOptions(SFSDKOptions key, String json);

    String getSDKOptions(SFSDKOptions key);

    void startPrimarySmsAuth(String phoneCode, String smsCode);

    void startPrimaryForgetPwdAuth(String server);

    void getPswStrategy(SFGetPswStrategyListener getPswStrategyListener);

    void regetSmsCode(SFRegetSmsListener regetSmsListener);

    void regetRandCode(SFRegetRandCodeListener regetRandCodeListener);

    /**
     * packLog returns a String, and the upload, re-upload and refuse methods each take a log pack
     * path string, so a packed log is handled by passing that value on.
     */
    String packLog(String description);

    void uploadLog(String logPackPath);

    void reUploadLog(String logPackPath);

    void refuseUploadLog(String logPackPath);

    void setAppLaunchListener(SFLaunchEntry.SFAppLaunchListener appLaunchListener);

    boolean isSDPServer();

    boolean setNetworkWhitelist(String packageName);

    boolean isNeedMigrateData(Context context);

    void doMigrateSandBoxData(Context context);

    boolean updateConfig(String path);

    boolean updatePolicy(String policy);
}
