/*
 * Reads the SHA-256 fingerprints of an installed app's signing certificates and installs an APK
 * file through a PackageInstaller session. Installation parses the JSON parameter, can optionally
 * mark every permission the APK requests as granted, streams the file into a session, and commits
 * it. The outcome comes back later as a broadcast of ACTION_INSTALL_STATUS, so installApp
 * returning true means only that the session was committed. The class is a lazily created
 * singleton and keeps no state between calls.
 */
package com.garsadex.atrust.appStore;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import com.garsadex.atrust.SdpLog.Log;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 应用商店：查询应用签名，通过PackageInstaller安装应用。
 */
public class AppStore {
    private static final String TAG = "AppStore";

    /** installParameter中APK文件绝对路径的key */
    private static final String KEY_INSTALL_PATH = "path";
    /**
     * Name of the one APK entry written into each install session; the whole APK goes in under
     * this name.
     */
    private static final String SESSION_APK_NAME = "base.apk";
    /**
     * setPackage in createStatusSender sends this action only to this app's own package.
     */
    private static final String ACTION_INSTALL_STATUS = "com.garsadex.atrust.appStore.INSTALL_STATUS";

    /**
     * The holder class is loaded on the first getInstance call, so the singleton is built lazily
     * and the JVM's class initialisation makes that thread-safe.
     */
    private static class InstanceHolder {
        static final AppStore INSTANCE = new AppStore();
    }

    private AppStore() {
    }

    public static AppStore getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 获取应用的签名信息
     *
     * @param context     context
     * @param packageName 包名
     * @return 每个签名证书一个大写十六进制的SHA-256指纹；应用不存在时为空列表
     */
    public List<String> getSignInfo(Context context, String packageName) {
        // Every early return hands back this list while it is still empty, so callers cannot tell
        // a missing package from a missing digest algorithm except through the log.
        List<String> signInfo = new ArrayList<>();
        Signature[] signatures;
        try {
            PackageManager pm = context.getPackageManager();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                // signingInfo can be null even on P and later, so the old signatures array is the
                // fallback; either one can still be null, which the next check handles.
                signatures = (info.signingInfo != null) ? info.signingInfo.getApkContentsSigners() : info.signatures;
            } else {
                PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                signatures = info.signatures;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "getSignInfo, package not found:" + packageName);
            return signInfo;
        }
        if (signatures == null) {
            Log.w(TAG, "getSignInfo, no signature of package:" + packageName);
            return signInfo;
        }

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "getSignInfo, SHA-256 not available", e);
            return signInfo;
        }
        // digest() finishes the hash and resets the MessageDigest, so one instance can be reused
        // for each certificate; every entry is 32 bytes, which toHex turns into 64 characters.
        for (Signature signature : signatures) {
            signInfo.add(toHex(digest.digest(signature.toByteArray())));
        }
        return signInfo;
    }

    /**
     * 安装应用
     *
     * @param context             context
     * @param installParameter    JSON：{"path": "/abs/file.apk"}
     * @param needGrantPermission 是否在安装时授予应用申请的运行时权限
     * @return 安装会话是否已提交；任何失败为false
     */
    public boolean installApp(Context context, String installParameter, boolean needGrantPermission) {
        PackageInstaller.Session session = null;
        try {
            // A missing or non-string "path" key makes getString throw JSONException, which the
            // catch below turns into false.
            String apkPath = new JSONObject(installParameter).getString(KEY_INSTALL_PATH);
            File apkFile = new File(apkPath);
            if (!apkFile.isFile()) {
                Log.e(TAG, "installApp failed, apk file not found:" + apkPath);
                return false;
            }
            Log.i(TAG, "installApp path:" + apkPath + ", needGrantPermission:" + needGrantPermission);

            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // The total size lets the installer check free space before any bytes are written.
            params.setSize(apkFile.length());
            if (needGrantPermission) {
                // Runs before the session exists, so a reflection failure inside it reaches the
                // catch while session is still null and nothing has to be abandoned.
                grantRequestedPermissions(context, params, apkPath);
            }

            int sessionId = installer.createSession(params);
            session = installer.openSession(sessionId);
            try (InputStream in = new FileInputStream(apkFile);
                 OutputStream out = session.openWrite(SESSION_APK_NAME, 0, apkFile.length())) {
                byte[] buffer = new byte[64 * 1024];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                // Flushes the written bytes to storage before the try-with-resources closes the
                // stream and before commit reads them.
                session.fsync(out);
            }
            // The sessionId doubles as the PendingIntent request code, so each session gets its
            // own status intent rather than updating another session's.
            session.commit(createStatusSender(context, sessionId));
            session.close();
            Log.i(TAG, "installApp session committed, id:" + sessionId);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "installApp failed, installParameter:" + installParameter, e);
            // A failure after openSession abandons the session so no half-written session is left
            // behind; a failure before it leaves session null.
            if (session != null) {
                session.abandon();
            }
            return false;
        }
    }

    /**
     * Grants every permission the APK requests through SessionParams.setPermissionState, which is a
     * system API hidden from the public SDK, hence reflection. Needs INSTALL_GRANT_RUNTIME_PERMISSIONS
     * to take effect.
     */
    private void grantRequestedPermissions(Context context, PackageInstaller.SessionParams params,
                                           String apkPath) throws Exception {
        // Reads the manifest straight from the APK file, since the app may not be installed yet; a
        // null result or no requested permissions skips granting without an error.
        PackageInfo archiveInfo = context.getPackageManager()
                .getPackageArchiveInfo(apkPath, PackageManager.GET_PERMISSIONS);
        if (archiveInfo == null || archiveInfo.requestedPermissions == null) {
            Log.w(TAG, "grantRequestedPermissions, no requested permission read from:" + apkPath);
            return;
        }
        Method setPermissionState = PackageInstaller.SessionParams.class
                .getMethod("setPermissionState", String.class, int.class);
        // The constant is read from the static field at run time (getInt(null) for a static field)
        // rather than hard-coded; a missing method or field throws up to installApp, which returns
        // false.
        int granted = PackageInstaller.SessionParams.class
                .getField("PERMISSION_STATE_GRANTED").getInt(null);
        for (String permission : archiveInfo.requestedPermissions) {
            setPermissionState.invoke(params, permission, granted);
        }
        Log.i(TAG, "grantRequestedPermissions count:" + archiveInfo.requestedPermissions.length);
    }

    /**
     * The session's status goes back to this app as a broadcast of ACTION_INSTALL_STATUS.
     */
    private IntentSender createStatusSender(Context context, int requestCode) {
        // Limiting the intent to this app's package keeps the status broadcast from reaching other
        // apps.
        Intent intent = new Intent(ACTION_INSTALL_STATUS).setPackage(context.getPackageName());
        // Mutable: the installer adds the status extras to this intent.
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender();
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff turns a negative byte into 0..255 so it prints as two digits, for
            // example -1 becomes 255 and prints "FF"; Locale.US keeps the hex digits ASCII.
            builder.append(String.format(Locale.US, "%02X", b & 0xff));
        }
        return builder.toString();
    }
}
