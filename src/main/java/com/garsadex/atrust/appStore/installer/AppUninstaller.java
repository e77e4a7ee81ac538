/*
 * Asks PackageInstaller to uninstall an installed package and returns right after the request is
 * handed over. The result arrives later as a broadcast of ACTION_UNINSTALL_STATUS sent only to
 * this app. The class offers only static methods and cannot be instantiated.
 */
package com.garsadex.atrust.appStore.installer;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

import com.garsadex.atrust.SdpLog.Log;

/**
 * 应用卸载：通过PackageInstaller卸载已安装的应用。
 */
public class AppUninstaller {
    private static final String TAG = "AppUninstaller";

    private static final String ACTION_UNINSTALL_STATUS = "com.garsadex.atrust.appStore.UNINSTALL_STATUS";

    private AppUninstaller() {
    }

    /**
     * 卸载应用
     *
     * @param context     context
     * @param packageName 包名
     * @return 卸载请求是否已提交；应用未安装或失败时为false
     */
    public static boolean uninstall(Context context, String packageName) {
        try {
            // The result is discarded; the call serves as an existence check, throwing
            // NameNotFoundException for a package that is not installed, which the first catch
            // turns into false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            // Returns as soon as the request is queued, so true means only that the request was
            // made; whether the removal succeeded comes from the status broadcast.
            installer.uninstall(packageName, createStatusSender(context, packageName));
            Log.i(TAG, "uninstall requested:" + packageName);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "uninstall failed, package not installed:" + packageName);
            return false;
        } catch (Exception e) {
            Log.e(TAG, "uninstall failed:" + packageName, e);
            return false;
        }
    }

    /**
     * The uninstall status goes back to this app as a broadcast of ACTION_UNINSTALL_STATUS.
     */
    private static IntentSender createStatusSender(Context context, String packageName) {
        // The package name's hash is the request code, so repeated uninstalls of the same package
        // reuse and, through FLAG_UPDATE_CURRENT, update one PendingIntent.
        Intent intent = new Intent(ACTION_UNINSTALL_STATUS).setPackage(context.getPackageName());
        // Mutable: the installer adds the status extras to this intent.
        return PendingIntent.getBroadcast(context, packageName.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender();
    }
}
