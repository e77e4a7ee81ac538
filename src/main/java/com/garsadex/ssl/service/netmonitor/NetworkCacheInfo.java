package com.garsadex.ssl.service.netmonitor;

/**
 * The cached line selection: the VPN host and one block per network (WiFi, mobile).
 */
public class NetworkCacheInfo {
    private String mHost;
    private InfoBlock mWifiInfo;
    private InfoBlock mMobileInfo;

    /**
     * The setters return this so calls can be chained. A block that is never set stays null in its
     * getter.
     */
    public NetworkCacheInfo setHost(String host) {
        mHost = host;
        return this;
    }

    public NetworkCacheInfo setWifiInfo(InfoBlock wifiInfo) {
        mWifiInfo = wifiInfo;
        return this;
    }

    public NetworkCacheInfo setMobileInfo(InfoBlock mobileInfo) {
        mMobileInfo = mobileInfo;
        return this;
    }

    public String getHost() {
        return mHost;
    }

    public InfoBlock getWifiInfo() {
        return mWifiInfo;
    }

    public InfoBlock getMobileInfo() {
        return mMobileInfo;
    }

    /**
     * The selected line, the network check info, the candidates and the time of one network.
     */
    public static class InfoBlock {
        public String line;
        public String networkInfo;
        public String candidate;
        public String time;

        public InfoBlock(String line, String networkInfo, String candidate, String time) {
            this.line = line;
            this.networkInfo = networkInfo;
            this.candidate = candidate;
            this.time = time;
        }

        /**
         * All four fields start as "" and not null, so they can be read or written out without a
         * null check.
         */
        public InfoBlock() {
            this("", "", "", "");
        }
    }
}
