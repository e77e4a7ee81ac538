/*
 * Gets the context from GarsadexCore first, then parses the rule. A missing context, an empty
 * string or unparsable JSON each log an error and show nothing. The three rule values fill the
 * format arguments of a string resource, and CustomToastManager shows that message under a
 * resource title for the long duration.
 */
package com.garsadex.sdk.netruletoast;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.garsadex.sdk.Internal.GarsadexCore;
import com.garsadex.sdk.R;
import com.garsadex.sdk.customtoast.CustomToastManager;
import com.garsadex.sdk.utils.SFLogN;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the user that the engine blocked a network access: the rule comes as JSON
 * {"appName": "..", "host": "..", "port": ..} and is shown as a centred toast.
 */
public class NetRuleToast {
    private static final String TAG = "NetRuleToast";

    private static final String KEY_APP_NAME = "appName";
    private static final String KEY_HOST = "host";
    private static final String KEY_PORT = "port";

    private static class InstanceHolder {
        static final NetRuleToast INSTANCE = new NetRuleToast();
    }

    private NetRuleToast() {
    }

    public static NetRuleToast getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 显示网络访问被禁止的提示
     *
     * @param json 引擎下发的规则，如{"appName":"浏览器","host":"10.0.0.1","port":443}
     */
    public void showNetForbidToast(String json) {
        Context context = GarsadexCore.getContext();
        if (context == null) {
            SFLogN.error2(TAG, "show net forbid toast failed", "context is null, GarsadexCore may not init");
            return;
        }

        if (TextUtils.isEmpty(json)) {
            SFLogN.error2(TAG, "show net forbid toast failed", "json is empty");
            return;
        }
        JSONObject rule;
        try {
            rule = new JSONObject(json);
        } catch (JSONException e) {
            SFLogN.error2(TAG, "show net forbid toast failed", "invalid json:" + json, e);
            return;
        }
        // optString turns a missing key into an empty string and a number into its text, e.g. port
        // 443 becomes "443". This way each value fits a string format argument.
        String appName = rule.optString(KEY_APP_NAME);
        String host = rule.optString(KEY_HOST);
        String port = rule.optString(KEY_PORT);
        SFLogN.info(TAG, "net forbid app:" + appName + ", host:" + host + ", port:" + port);

        String title = context.getString(R.string.net_forbid_title);
        // The argument order appName, host, port must match the placeholders in
        // net_forbid_message.
        String message = context.getString(R.string.net_forbid_message, appName, host, port);
        CustomToastManager.getInstance().showToast(title, message, Toast.LENGTH_LONG, true);
    }
}
