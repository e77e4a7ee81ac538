/*
 * Carries the settings for a tunnel session as public fields that callers fill in, with defaults
 * for the MTU and the session name. toString renders the settings as readable text, printing only
 * the application list that matches launchMode. isValid checks that the address, routes and
 * description are set.
 */
package com.garsadex.ssl.l3vpn.service;

import android.util.Pair;

import java.util.List;

public class TunConfig {

    private static final String TAG = "TunnelConfig";
    private static final String VPN_SESSION = "Garsadex SSLVpn";
    private static final int MTU = 1400;

    public String virIp = null;
    /**
     * Stays 1400 unless a caller overwrites it.
     */
    public int mtu = MTU;
    public String description = VPN_SESSION;
    // remote server dns
    public List<String> dnsServer = null;
    // <Address, PrefixLength>List
    public List<Pair<String, String>> routes = null;
    // 启动模式
    public LaunchMode launchMode = LaunchMode.LAUNCH_TYPE_LAST;
    // 隔离模式-> 白名单
    public List<String> whiteList = null;
    // 正常模式-> 黑名单
    public List<String> blackList = null;


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("virtual ip = " + virIp);
        builder.append("\n");
        builder.append("mtu = " + mtu);
        builder.append("\n");
        builder.append("session = " + description);
        builder.append("\n");

        builder.append("Dns Server:");
        builder.append("\n");
        for (int i = 0; dnsServer != null && i < dnsServer.size(); i++) {
            builder.append(dnsServer.get(i));
            builder.append(",");

        }
        builder.append("\n");
        builder.append("Routes:");
        builder.append("\n");
        for (int i = 0; routes != null && i < routes.size(); i++) {
            Pair<String, String> pair = routes.get(i);
            builder.append("ip:");
            builder.append(pair.first);
            builder.append(":");
            builder.append(pair.second);

            builder.append(",");

        }
        builder.append("\n");

        // 隔离模式-> 白名单
        if (launchMode == LaunchMode.NET_TYPE_ISOLATION) {
            builder.append("allowedAppliocation:");
            builder.append("\n");
            for (int i = 0; whiteList != null && i < whiteList.size(); i++) {
                builder.append(whiteList.get(i));
                builder.append(",");

            }
        }

        // 正常模式-> 黑名单
        if (launchMode == LaunchMode.NET_TYPE_VPN) {
            builder.append("disallowedAppliocation:");
            builder.append("\n");
            for (int i = 0; blackList != null && i < blackList.size(); i++) {
                builder.append(blackList.get(i));
                builder.append(",");

            }
        }

        return builder.toString();
    }

    public boolean isValid() {
        boolean valid = true;
        // dnsServer, mtu and the application lists are not checked, so a config with null DNS
        // servers still counts as valid.
        if (virIp == null || routes == null || description == null) {
            valid = false;
        }

        return valid;
    }

}
