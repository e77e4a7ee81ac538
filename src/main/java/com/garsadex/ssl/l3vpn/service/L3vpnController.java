package com.garsadex.ssl.l3vpn.service;

import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Pair;

import com.garsadex.atrust.sdp_tunnel.VirtualIpSetter;
import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.common.ReasonCode;
import com.garsadex.vpn.business.VpnResourceProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Starts the L3VPN business: builds the tunnel configuration from the L3VPN resources, the DNS
 * servers and the allowed apps, and opens it through the running VPN service.
 */
public class L3vpnController {
    private static final String TAG = "L3vpnController";

    private static class InstanceHolder {
        static final L3vpnController INSTANCE = new L3vpnController();
    }

    public static L3vpnController getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private L3vpnController() {
    }

    /**
     * Opens (or reopens) the tunnel and dispatches connected (with STATUS_RELOGIN_SUCCESS for a
     * re-login start) when the service returns a descriptor, disconnected otherwise. Without a
     * started service nothing is done.
     */
    public void startVPNBusiness() {
        VpnServiceManager serviceManager = VpnServiceManager.getInstance();
        EasyappSvpnService.IManager manager = serviceManager.getTunnelManager();
        // No tunnel manager means the service is not running. Nothing is dispatched in that case.
        if (manager == null) {
            Log.error(TAG, "startVPNBusiness failed, vpn service is not started.");
            return;
        }

        List<ResType> resources = VpnResourceProvider.getInstance().getL3vpnResources();
        TunConfig config = new TunConfig();
        // The launch mode decides below whether the allowed-app list is set.
        config.launchMode = serviceManager.getLaunchMode();
        config.routes = buildRoutes(resources);
        config.dnsServer = buildDnsServers(VpnResourceProvider.getInstance().getDnsServerFromJava());
        // Only isolation mode limits the tunnel to the white-listed apps. In other modes whiteList
        // is not set here.
        if (config.launchMode == LaunchMode.NET_TYPE_ISOLATION) {
            // Copied into a new list, so later changes in AppStore's list do not change this
            // config.
            config.whiteList = new ArrayList<String>(AppStore.getInstance().getWhiteAppList());
        }
        try {
            // A failure to pick an address ends the start as disconnected, and no tunnel is
            // opened.
            config.virIp = VirtualIpSetter.getAddressAuto(buildRouteNetworks(resources)).first;
        } catch (Exception e) {
            Log.error(TAG, "startVPNBusiness failed, no virtual ip.", e);
            serviceManager.dispatchVpnStatusChangedEvent(VpnStatus.VPN_STATUS_DISCONNECTED.intValue(),
                    ReasonCode.STATUS_OTHER.value());
            return;
        }
        Log.info(TAG, "startVPNBusiness, tunnel config:\n" + config);

        ParcelFileDescriptor descriptor = manager.openTunnel(config);
        if (descriptor != null) {
            Log.info(TAG, "open tunnel success.");
            // Only a re-login reports STATUS_RELOGIN_SUCCESS. A first login and an unknown state
            // both report STATUS_LOGIN_SUCCESS.
            ReasonCode reason = (serviceManager.getLoginState() == LoginState.LOGIN_STATE_RELOGIN)
                    ? ReasonCode.STATUS_RELOGIN_SUCCESS : ReasonCode.STATUS_LOGIN_SUCCESS;
            serviceManager.dispatchVpnStatusChangedEvent(VpnStatus.VPN_STATUS_CONNECTED.intValue(), reason.value());
        } else {
            Log.error(TAG, "open tunnel failed.");
            serviceManager.dispatchVpnStatusChangedEvent(VpnStatus.VPN_STATUS_DISCONNECTED.intValue(),
                    ReasonCode.STATUS_OTHER.value());
        }
    }

    /**
     * One (first, last) address pair per resource range; no resources give an empty list.
     */
    private List<Pair<String, String>> buildRoutes(List<ResType> resources) {
        List<Pair<String, String>> routes = new ArrayList<Pair<String, String>>();
        // The null test in the loop condition makes a null list give empty routes.
        for (int i = 0; resources != null && i < resources.size(); i++) {
            ResType res = resources.get(i);
            routes.add(new Pair<String, String>(IPRcManager.makeIpStr(res.hostFrom),
                    IPRcManager.makeIpStr(res.hostTo)));
        }
        return routes;
    }

    /**
     * Each range as the smallest network holding both its ends: the ends' common prefix, e.g.
     * 10.0.0.1~10.0.0.6 gives (10.0.0.0, 29). The virtual address is chosen outside them.
     */
    private Set<Pair<String, Integer>> buildRouteNetworks(List<ResType> resources) {
        Set<Pair<String, Integer>> networks = new HashSet<Pair<String, Integer>>();
        for (int i = 0; resources != null && i < resources.size(); i++) {
            ResType res = resources.get(i);
            // Masked so a negative (sign-extended) host reads as its 32-bit address.
            long from = res.hostFrom & 0xffffffffL;
            long to = res.hostTo & 0xffffffffL;
            // Both ends fit in 32 bits, so the leading zeros of their xor count 32 more than the
            // common prefix (equal ends: 64 - 32 = a /32).
            int prefix = Long.numberOfLeadingZeros(from ^ to) - 32;
            long network = from & (0xffffffffL << (32 - prefix));
            networks.add(new Pair<String, Integer>(IPRcManager.makeIpStr(network), prefix));
        }
        return networks;
    }

    /**
     * "IP1;IP2;..." to a list; null or empty gives an empty list. The tunnel is IPv4 only and each
     * DNS server is routed into it, so other addresses are left out.
     */
    private List<String> buildDnsServers(String dnsServers) {
        List<String> dnsList = new ArrayList<String>();
        if (TextUtils.isEmpty(dnsServers)) {
            return dnsList;
        }
        // split drops trailing empty parts. An empty part in the middle, as in "a;;b", fails the
        // check and is logged.
        for (String dns : dnsServers.split(";")) {
            if (IPRcManager.ipToLong(dns.trim()) != IPRcManager.INVALID_HOST) {
                dnsList.add(dns.trim());
            } else {
                Log.warn(TAG, "dns server is not an IPv4 address, left out of the tunnel: " + dns);
            }
        }
        return dnsList;
    }
}
