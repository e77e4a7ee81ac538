package com.garsadex.ssl.service.netmonitor;

/**
 * The current network: its type and the check info that identifies it.
 */
public class NetworkBean {
    public int networkType;
    public String networkInfo;

    /**
     * No check is made; both values are stored as given, null included.
     */
    public NetworkBean(int networkType, String networkInfo) {
        this.networkType = networkType;
        this.networkInfo = networkInfo;
    }
}
