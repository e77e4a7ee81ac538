package com.garsadex.ssl.l3vpn.service;

import com.garsadex.ssl.common.VpnCommon;

/**
 * Conversions between dotted IPv4 text and its numeric value, for address ranges and routes.
 */
public class IPRcManager {

    // Returned for any text that is not a dotted IPv4 address.
    public static final long INVALID_HOST = -100;

    private IPRcManager() {
    }

    /**
     * "a.b.c.d" (four decimal parts 0..255) to its value 0..0xFFFFFFFF; INVALID_HOST for
     * anything else, null and surrounding spaces included.
     */
    public static long ipToLong(String ip) {
        if (ip == null) {
            return INVALID_HOST;
        }
        // Limit -1 keeps trailing empty parts, so "1.2.3.4." has five parts and fails instead of
        // passing as four.
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) {
            return INVALID_HOST;
        }
        long value = 0;
        for (String part : parts) {
            // At most three digits per part. Leading zeros pass, so "010" reads as 10.
            if (part.isEmpty() || part.length() > 3) {
                return INVALID_HOST;
            }
            int num = 0;
            for (int i = 0; i < part.length(); i++) {
                char c = part.charAt(i);
                // Only ASCII digits are accepted, so "+1" and " 1" give INVALID_HOST.
                if (c < '0' || c > '9') {
                    return INVALID_HOST;
                }
                num = num * 10 + (c - '0');
            }
            if (num > 255) {
                return INVALID_HOST;
            }
            value = (value << 8) | num;
        }
        return value;
    }

    /**
     * The dotted form of the low 32 bits of the value.
     */
    public static String makeIpStr(long ip) {
        // The mask reduces a negative (sign-extended) value to its 32 address bits, e.g. -1 ->
        // 255.255.255.255.
        return VpnCommon.longToIP(ip & 0xFFFFFFFFL);
    }
}
