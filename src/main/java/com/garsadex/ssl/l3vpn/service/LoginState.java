package com.garsadex.ssl.l3vpn.service;

/**
 * The login state the service's start intent carries: a first login or a re-login after the
 * session was lost. The int codes are the intent's values.
 */
public enum LoginState {
    LOGIN_STATE_LOGIN(0),    ///首次登录
    LOGIN_STATE_RELOGIN(1),  ///重登录
    /**
     * The fallback for any unknown code, -1 (a missing extra) included.
     */
    LOGIN_STATE_UNKNOWN(-1);

    private int value = -1;

    private LoginState(int value) {
        this.value = value;
    }

    /**
     * Never throws for an unknown code. LOGIN_STATE_UNKNOWN is then reported by L3vpnController
     * like a first login.
     */
    public static LoginState valueOf(int value) {
        switch (value) {
            case 0:
                return LOGIN_STATE_LOGIN;
            case 1:
                return LOGIN_STATE_RELOGIN;
            default:
                return LOGIN_STATE_UNKNOWN;
        }
    }
}
