/*
 * Status reasons carried as fixed integer codes, with value() giving the code and valueOf(int)
 * turning a code back into a constant.
 */
package com.garsadex.ssl.common;

public enum ReasonCode {
    STATUS_LOGIN_SUCCESS(1),  ///登录成功
    STATUS_RELOGIN_SUCCESS(2),  ///重登录成功
    STATUS_USER_LOGOUT(3),  ///用户注销
    STATUS_NETWORK_ERROR(4),  ///网络异常
    STATUS_VPNINFO_ERROR(5),  ///VPN的线路不可用
    STATUS_SERVICE_SHUTDOWN(6),  ///SERVICE被杀进程
    STATUS_SESSION_CHANGED(7),  ///session被顶
    STATUS_TUNNEL_RECONNECTED(8),   ///ssl隧道重连接成功
    STATUS_OTHER(0);    ///其它未知原因。
    private int value = 0;

    private ReasonCode(int value) {
        this.value = value;
    }

    /**
     * Overloads the enum's generated valueOf(String). Codes outside 0 to 8, for example 9 or -1,
     * map to STATUS_OTHER just like 0. A round trip through value() and valueOf(int) therefore
     * returns the same constant.
     */
    public static ReasonCode valueOf(int value) {    //手写的从int到enum的转换函数
        switch (value) {
            case 0:
                return STATUS_OTHER;
            case 1:
                return STATUS_LOGIN_SUCCESS;
            case 2:
                return STATUS_RELOGIN_SUCCESS;
            case 3:
                return STATUS_USER_LOGOUT;
            case 4:
                return STATUS_NETWORK_ERROR;
            case 5:
                return STATUS_VPNINFO_ERROR;
            case 6:
                return STATUS_SERVICE_SHUTDOWN;
            case 7:
                return STATUS_SESSION_CHANGED;
            case 8:
                return STATUS_TUNNEL_RECONNECTED;
            default:
                return STATUS_OTHER;
        }
    }

    public int value() {
        return this.value;
    }
}
