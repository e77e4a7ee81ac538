package com.garsadex.ssl.l3vpn.service;

/**
 * How the L3VPN tunnel is launched: whole-device VPN or per-app isolation. The int codes are the
 * values carried by the service's start intent.
 */
public enum LaunchMode {
    NET_TYPE_VPN(0),        ///正常模式
    NET_TYPE_ISOLATION(1),  ///隔离模式
    /**
     * Also the fallback for any unknown code, -1 (a missing extra) included.
     */
    LAUNCH_TYPE_LAST(2);

    private int value = 0;

    private LaunchMode(int value) {
        this.value = value;
    }

    /**
     * Overloads the enum's valueOf(String). Codes 0 and 1 map to their modes, and every other int
     * maps to LAUNCH_TYPE_LAST without throwing.
     */
    public static LaunchMode valueOf(int value) {
        switch (value) {
            case 0:
                return NET_TYPE_VPN;
            case 1:
                return NET_TYPE_ISOLATION;
            default:
                return LAUNCH_TYPE_LAST;
        }
    }

    public int intValue() {
        return this.value;
    }
}
