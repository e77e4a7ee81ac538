package com.garsadex.atrust.appStore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.garsadex.atrust.SdpLog.Log;

/**
 * Hears the status of the install and uninstall sessions (registered in the manifest, not
 * exported): starts the installer's confirmation screen when it waits for the user, and logs any
 * other status.
 */
public class InstallStatusReceiver extends BroadcastReceiver {
    private static final String TAG = "InstallStatusReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing status counts as failure and is only logged.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // A receiver has no task of its own, so the confirmation activity needs
            // FLAG_ACTIVITY_NEW_TASK.
            context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        Log.i(TAG, intent.getAction() + " status:" + status + ", message:"
                + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
    }
}
