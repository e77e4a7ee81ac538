/*
 * Holds an inclusive address range as two numbers converted with IPRcManager.ipToLong; a
 * single-host constructor makes a range whose start and end are equal.
 */
package com.garsadex.ssl.l3vpn.service;

public class AllowType {

    public long hostFrom;

    public long hostTo;

    public AllowType(String host) {
        this(host, host);
    }

    public AllowType(String hostFrom, String hostTo) {
        // Only null or empty strings are rejected here; any other input goes straight to ipToLong.
        if ( (hostFrom == null) || hostFrom.equals("")
                || (hostTo == null) || hostTo.equals("")
                ) {
            throw new IllegalArgumentException("Invalid hostFrom or hostTo");
        }

        this.hostFrom = IPRcManager.ipToLong(hostFrom);
        this.hostTo = IPRcManager.ipToLong(hostTo);
    }
}
