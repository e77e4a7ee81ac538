package com.garsadex.sdk;

import com.garsadex.sdk.base.SFAuthType;
import com.garsadex.sdk.utils.SFLogN;
import com.garsadex.ssl.service.auth.AuthManager;
import com.garsadex.ssl.service.auth.AuthType;

import java.util.Map;

/**
 * UEM SDK entry for the auth steps that follow the first one; the steps are handed to AuthManager.
 */
public class SFUemSDK {
    private static final String TAG = "SFUemSDK";

    private static class InstanceHolder {
        static final SFUemSDK INSTANCE = new SFUemSDK();
    }

    private SFUemSDK() {
    }

    public static SFUemSDK getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 二次认证
     *
     * @param authType 认证类型
     * @param argsMap  认证参数，key见SFConstants的AUTH_KEY_*
     */
    public void doSecondaryAuth(SFAuthType authType, Map<String, String> argsMap) {
        SFLogN.info(TAG, "doSecondaryAuth authType:" + authType);
        // A null authType throws NullPointerException at the switch.
        switch (authType) {
            // Only the captcha type is handled; any other type is logged and dropped.
            case AUTH_TYPE_RAND:
                // 图形校验码随密码认证一起提交
                AuthManager.getInstance().startAuth(AuthType.AUTH_TYPE_LOCAL_PASS, argsMap);
                break;
            default:
                SFLogN.error2(TAG, "doSecondaryAuth failed", "unsupported authType:" + authType);
                break;
        }
    }
}
