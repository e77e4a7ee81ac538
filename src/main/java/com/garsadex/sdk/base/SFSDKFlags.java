/*
 * Bit flags that describe the SDK's runtime environment: VPN mode, host or sub application, main
 * or child process, server role and feature switches. Each constant is a distinct power of two, so
 * several can be combined with OR into one int and tested with AND. For example, a host
 * application in its main process is 8 | 1024 = 1032.
 */
package com.garsadex.sdk.base;

/**
 * FLAGS_NONE is 1, not 0, so it takes bit 0 like any other flag. Bits 7 to 9, 11, 18 and 21 are
 * not defined here, and bit 6 is declared before bit 5.
 */
public class SFSDKFlags {
    /**
     * 按位标记，仅供参考
     */
    public final static int FLAGS_NONE = 1;
    /**
     * Vpn的TCP模式
     */
    public final static int FLAGS_VPN_MODE_TCP = 1 << 1;    // 2
    /**
     * Vpn的L3VPN模式
     */
    public final static int FLAGS_VPN_MODE_L3VPN = 1 << 2;    // 4
    /**
     * 宿主应用
     */
    public final static int FLAGS_HOST_APPLICATION = 1 << 3;    // 8
    /**
     * 第三方应用
     */
    public final static int FLAGS_SUB_APPLICATION = 1 << 4;    // 16
    /**
     * 支持管理MDM
     */
    public final static int FLAGS_SUPPORT_MANAGE_POLICY = 1 << 6;//64

    /**
     * 启用隔离文件
     */
    public final static int FLAGS_ENABLE_FILE_ISOLATION = 1 << 5;//32

    /**
     * 主进程
     */
    public final static int FLAGS_MAIN_PROCESS = 1 << 10; // 1024
    /**
     * 非主进程
     */
    public final static int FLAGS_CHILD_PROCESS = 1 << 12; // 4096

    /**
     * 是AWork
     */
    public final static int FLAGS_IS_AWORK = 1 << 13; // 8192

    /**
     * 是ATrust
     */
    public final static int FLAGS_ATRUST_SDK = 1 << 14; // 16384

    /**
     * 标记，是SDK环境, 32768
     */
    public final static int FLAGS_INJECT_SDK = 1 << 15;


    // VpnServer
    /**
     * 是VpnServer, 1 << 16   65536
     */
    public final static int FLAGS_VPN_SERVER = 1 << 16;

    /**
     * 是SDP Server, 1 << 17   131072
     */
    public final static int FLAGS_SDP_SERVER = 1 << 17;

    /**
     * 禁用IPv6域名解析
     */
    public final static int FLAGS_DISABLE_IPV6_RESOLVE = 1 << 19;

    /**
     * 自动化测试使用
     */
    public final static int FLAGS_ATRUST_AUTO_TEST = 1 << 20;

    /**
     * ATrust的支持渠道进程
     */
    public final static int FLAGS_ATRUST_CHANNEL_PROCESS = 1 << 22;
}
