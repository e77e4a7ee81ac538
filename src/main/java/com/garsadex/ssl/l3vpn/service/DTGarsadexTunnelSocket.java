/*
 * Sends one UDP query carrying a magic tag and the VPN host to a fixed probe port, and treats the
 * tunnel as up only when the reply text is exactly "0". detectTunnel builds the payload through
 * getSendMessage and waits a short time for one reply. It logs every failure, including a timeout
 * or an unresolvable address, and returns false. The socket is closed on every path.
 */
package com.garsadex.ssl.l3vpn.service;

import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Probes whether the VPN tunnel is up by sending a UDP query to the probe address (system property
 * garsadex.probe.ip, 1.1.1.1 by default) and reading a short reply.
 */
public class DTGarsadexTunnelSocket {

    private static final String TAG = "DTGarsadexTunnelSocket";

    private static final String DEST_IP = System.getProperty("garsadex.probe.ip", "1.1.1.1");// 目的IP
    private static final int DEST_PORT = 1111; // 目的端口
    private static final int DATA_LEN = 128; // 定义接收字节数组的长度
    private static final String SF_SEND_MAGIC = "SFL3VPN";
    private static final String VPN_QUERY_REQUEST = "sfminiconnect://sslvpnclient/vpn_query?";

    private static final String SF_ACK_ONLINE = "0";

    /**
     * Receive timeout in milliseconds for setSoTimeout; a reply arriving later counts as offline.
     */
    private static final int DEFAULT_TIMEOUT = 300; // socket timeout

    public static boolean detectTunnel(String vpnhost) {
        boolean isOnline = false;
        // A reply longer than 128 bytes is cut to this buffer's size by DatagramSocket.receive.
        byte[] receiveByte = new byte[DATA_LEN]; // 用来接受数据的字节数组
        DatagramSocket udpSocket = null;

        try {
            udpSocket = new DatagramSocket();
            DatagramPacket sendPacket = null;
            DatagramPacket receivePacket = null;
            byte[] buffer = getSendMessage(vpnhost);
            sendPacket = new DatagramPacket(buffer, buffer.length,
                    InetAddress.getByName(DEST_IP), DEST_PORT);
            receivePacket = new DatagramPacket(receiveByte, receiveByte.length);
            udpSocket.setSoTimeout(DEFAULT_TIMEOUT);
            udpSocket.send(sendPacket);
            udpSocket.receive(receivePacket);
            String result = new String(receivePacket.getData(),
                    receivePacket.getOffset(), receivePacket.getLength());
            // Exact match only: "0" followed by a newline or any other byte counts as offline.
            if (!TextUtils.isEmpty(result) && SF_ACK_ONLINE.equals(result)) {
                isOnline = true;
            } else {
                isOnline = false;
            }
        } catch (Exception e) {
            Log.error(TAG, "UDP send or receive error", e);
        } finally {
            if (udpSocket != null) {
                udpSocket.close();
            }
        }
        return isOnline;
    }

    private static byte[] getSendMessage(String vpnHost) {
        String requestUri = String.format(VPN_QUERY_REQUEST
                + "magic=%s&vpnhost=%s", SF_SEND_MAGIC, vpnHost);
        return requestUri.getBytes();
    }
}
