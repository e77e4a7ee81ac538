/*
 * Holds one allowed resource as numbers: an address range converted from strings, a protocol value
 * and a start and end port parsed as decimal integers.
 */
package com.garsadex.ssl.l3vpn.service;

public class ResType {

    // 允许访问的起始IP
    public long hostFrom;
    // 允许访问的终止IP
    public long hostTo;
    // 允许访问的开始端口
    public int portStart;
    // 允许访问的结束端口
    public int portEnd;
    // 协议值
    public int protocol;

    public ResType(String hostFrom, String hostTo, int protocol,
                   String portStart, String portEnd) {
        this.hostFrom = IPRcManager.ipToLong(hostFrom);
        this.hostTo = IPRcManager.ipToLong(hostTo);
        this.protocol = protocol;
        // Port text that is not a decimal integer makes Integer.parseInt throw
        // NumberFormatException.
        this.portStart = Integer.parseInt(portStart);
        this.portEnd = Integer.parseInt(portEnd);
    }

}
