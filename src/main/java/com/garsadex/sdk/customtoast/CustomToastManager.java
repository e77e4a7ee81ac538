/*
 * Shows a Toast built from a title and a message, posting it to the main thread through
 * GarsadexCore's Handler and context. It works only after GarsadexCore.init has stored both
 * values; before that, nothing is shown and false is returned.
 */
package com.garsadex.sdk.customtoast;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.garsadex.sdk.Internal.GarsadexCore;
import com.garsadex.sdk.utils.SFLogN;

/**
 * Shows toasts for the engine on the main thread with the SDK's application context.
 */
public class CustomToastManager {
    private static final String TAG = "CustomToastManager";

    private static class InstanceHolder {
        static final CustomToastManager INSTANCE = new CustomToastManager();
    }

    private CustomToastManager() {
    }

    public static CustomToastManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 显示Toast，标题在第一行，内容在第二行
     *
     * @param title    标题，可为空
     * @param message  内容，可为空
     * @param duration Toast.LENGTH_SHORT 或 Toast.LENGTH_LONG
     * @param isCenter 是否居中显示
     * @return 是否已提交显示；SDK未初始化时为false
     */
    public boolean showToast(String title, String message, final int duration, final boolean isCenter) {
        final Context context = GarsadexCore.getContext();
        Handler handler = GarsadexCore.getMainHandler();
        // Either value missing means init has not run, since it sets both together.
        if (context == null || handler == null) {
            SFLogN.error2(TAG, "showToast failed", "context is null, GarsadexCore may not init");
            return false;
        }

        final String text;
        // Example: title null and message "Saved" gives "Saved"; title "Error" and message ""
        // gives "Error"; both set gives "Error\nSaved"; both null gives "".
        if (TextUtils.isEmpty(title)) {
            text = (message == null) ? "" : message;
        } else if (TextUtils.isEmpty(message)) {
            text = title;
        } else {
            text = title + "\n" + message;
        }

        SFLogN.info(TAG, "showToast title:" + title + ", duration:" + duration + ", isCenter:" + isCenter);
        // Toasts are built and shown on the main looper, so this method may be called from any
        // thread; it returns before the Toast appears.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(context, text, duration);
                if (isCenter) {
                    // Without the CENTER gravity the Toast uses the system's default position.
                    toast.setGravity(Gravity.CENTER, 0, 0);
                }
                toast.show();
            }
        });
        return true;
    }
}
