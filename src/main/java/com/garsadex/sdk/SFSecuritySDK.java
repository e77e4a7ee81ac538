/*
 * Process-wide store of SDK options set at run time, plus queries on the flag bits given to
 * GarsadexCore.init. Options live only in memory and a later value replaces an earlier one; the
 * flags are read from GarsadexCore on each call.
 */
package com.garsadex.sdk;

import com.garsadex.sdk.Internal.GarsadexCore;
import com.garsadex.sdk.base.SFSDKFlags;
import com.garsadex.sdk.base.SFSDKOptions;
import com.garsadex.sdk.utils.SFLogN;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * The security SDK: holds the SDK options set at run time and answers from the flags given to
 * GarsadexCore.init.
 */
public class SFSecuritySDK {
    private static final String TAG = "SFSecuritySDK";

    /**
     * EnumMap keyed by SFSDKOptions, wrapped so that puts and gets from different threads are
     * synchronised.
     */
    private final Map<SFSDKOptions, String> mSDKOptions =
            Collections.synchronizedMap(new EnumMap<SFSDKOptions, String>(SFSDKOptions.class));

    private static class InstanceHolder {
        static final SFSecuritySDK INSTANCE = new SFSecuritySDK();
    }

    private SFSecuritySDK() {
    }

    public static SFSecuritySDK getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 设置SDK选项，覆盖之前的值
     */
    public void setSDKOptions(SFSDKOptions option, String value) {
        SFLogN.info(TAG, "setSDKOptions " + option + ":" + value);
        mSDKOptions.put(option, value);
    }

    /**
     * @return 选项的值，未设置时为null
     */
    public String getSDKOptions(SFSDKOptions option) {
        return mSDKOptions.get(option);
    }

    /**
     * 是否连接的是SDP服务器
     */
    public boolean isSDPServer() {
        // Tests a single bit: flags containing FLAGS_SDP_SERVER together with other bits still
        // give true, and before init the flags are 0, so the answer is false.
        return (getFlags() & SFSDKFlags.FLAGS_SDP_SERVER) != 0;
    }

    /**
     * @return 启动时传入的SFSDKFlags标志位
     */
    public int getFlags() {
        return GarsadexCore.getFlags();
    }
}
