/*
 * Android VpnService that forwards its lifecycle events to the VpnServiceManager singleton and
 * hands it a TunnelManager that builds, opens and closes the tun interface. onStartCommand reads
 * the launch mode and login state from intent extras and passes them on, while onRevoke and
 * onDestroy report revocation and stop. TunnelManager turns a TunConfig into Builder settings: a
 * /32 virtual address, MTU, session name, DNS servers with host routes, range routes split into
 * CIDR blocks by RouteUtil, and allowed applications. A failed establish is reported back to
 * VpnServiceManager as a disconnected status.
 */
package com.garsadex.ssl.l3vpn.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Pair;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.utils.IOUtils;

import java.net.Socket;
import java.util.List;

public class EasyappSvpnService extends VpnService {

    private final static String TAG = "TunnelService";
    private final static String LAUNCH_TYPE_KEY = "vpnservice.launch.nettype";
    private final static String LOGIN_STATE_KEY = "vpnservice.launch.loginstate";

    private VpnServiceManager mVpnManager;

    private IManager mTunManager;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.info(TAG, "VpnService onCreate.");

        mVpnManager = VpnServiceManager.getInstance();
        // One TunnelManager per service instance; it keeps this service so it can create Builders
        // and protect sockets.
        mTunManager = new TunnelManager(this);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        Log.info(TAG, "VpnService onStartCommand, TunnelService start." + Log.getTimestamp());
        // A restart under START_STICKY can deliver a null intent; then nothing is forwarded and
        // the manager is not notified.
        if(intent == null){
        	Log.info(TAG, "VpnService onStartCommand, TunnelService start. intent is null");
        } else {
            LaunchMode launchMode = getLaunchMode(intent);
            LoginState loginState = getLoginState(intent);
            mVpnManager.onServiceStart(mTunManager, launchMode, loginState);
        }
        return Service.START_STICKY;
    }

    public void onRevoke() {
        super.onRevoke();

        Log.info(TAG, "VpnService onRevoke, TunnelService permission already revoke.");

        mVpnManager.onServiceRevoke(mTunManager);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.info(TAG, "VpnService onDestroy, TunnelService stop.");

        mVpnManager.onServiceStop();
        // The manager is dropped only after onServiceStop has run, so the stop handler can still
        // act while this field is set.
        mTunManager = null;
    }

    private LaunchMode getLaunchMode(Intent intent) {
        // A missing extra yields -1, which is passed unchanged to LaunchMode.valueOf;
        // getLoginState below works the same way.
        int launchType = intent.getIntExtra(LAUNCH_TYPE_KEY, -1);
        return LaunchMode.valueOf(launchType);
    }


    private LoginState getLoginState(Intent intent) {
        int loginState = intent.getIntExtra(LOGIN_STATE_KEY, -1);
        return LoginState.valueOf(loginState);
    }

    /**
     * Adds routes for inclusive address ranges to one Builder by splitting each range into aligned
     * CIDR blocks, with range ends taken from IPRcManager.ipToLong.
     */
    private static class RouteUtil {

        private static final String TAG = "RouteUtil";

        /**
         * Compared with ipToLong results; a range with either end equal to this value, or with
         * start after end, is rejected.
         */
        private static final int INVALID_HOST = -100;

        /**
         * Address block sizes, one per prefix length in SUBNETMASK_LEN
         */
        private static final long[] SUBNETMASK =
                {
                        1L, 2L, 4L, 8L, 16L, 32L, 64L, 128L, 256L, 512L,
                        1024L, 2048L, 4096L, 8192L, 16384L, 32768L, 65536L, 131072L, 262144L, 524288L,
                        1048576L, 2097152L, 4194304L, 8388608L, 16777216L, 33554432L, 67108864L, 134217728L, 268435456L
                };

        /**
         * SUBNETMASK_LEN[i] is the prefix length for a block of SUBNETMASK[i] addresses, 32 minus
         * log2 of the size, from /32 for one address down to /4 for 268435456.
         */
        private static final int[] SUBNETMASK_LEN =
                {
                        32, 31, 30, 29, 28, 27, 26, 25, 24, 23,
                        22, 21, 20, 19, 18, 17, 16, 15, 14, 13,
                        12, 11, 10, 9, 8, 7, 6, 5, 4
                };

        private VpnService.Builder mBuilder = null;

        public RouteUtil(VpnService.Builder builder) {
            mBuilder = builder;
        }

        public void addRoute(String address) throws IllegalArgumentException {
            addRoute(address, address);
        }

        /**
         * DNS failures are logged and swallowed, unlike addRoute, which throws on a bad range.
         */
        public void addDnsRoute(String address) {
            try{
                mBuilder.addDnsServer(address);
            }catch (Exception e){
                Log.error(TAG, "add Dns Server failed, address is " + address);
            }
        }

        /**
         * Throws IllegalArgumentException for an invalid or reversed range, while the Builder's
         * rejection of a single block is only logged in the private overload.
         */
        public void addRoute(String start, String end) throws IllegalArgumentException {
            long ipStart = IPRcManager.ipToLong(start);
            long ipEnd = IPRcManager.ipToLong(end);

            if (ipStart == INVALID_HOST || ipEnd == INVALID_HOST || ipStart > ipEnd) {
                throw new IllegalArgumentException("Invalid host, start = " + ipStart + ",end = " + ipEnd);
            }
            addRoute(ipStart, ipEnd, mBuilder);
        }

        private void addRoute(long ipStart, long ipEnd, VpnService.Builder builder) {
            if (ipEnd == -1) {
                ipEnd = ipEnd - 1;
            }
            // Count of addresses still to cover, ends inclusive, e.g. .4 to .11 gives 8.
            long totaladdr = ipEnd - ipStart + 1;
            long base = ipStart;

            while (base <= ipEnd) {
                // An odd address is aligned only to a block of one, so it is always emitted as a
                // single /32 host.
                if (base % 2 == 1) {
                    String host = IPRcManager.makeIpStr(base);
                    try {
                        Log.debug(TAG, "add route,host: " + host + ", subnetmask: " + 32);
                        builder.addRoute(host, 32);
                    }
                    catch (IllegalArgumentException ie) {
                        Log.error(TAG, "add route failed, invalid argument, host = " + host);
                    }
                    base++;
                    totaladdr--;
                    continue;
                }

                int N = SUBNETMASK.length;
                // 从大到小枚举
                for (int i = N - 1; i >= 0; --i) {
                    if (base % SUBNETMASK[i] == 0 && SUBNETMASK[i] <= totaladdr) {
                        String host = IPRcManager.makeIpStr(base);
                        try {
                            Log.debug(TAG, "add route,host: " + host + ", subnetmask: " + SUBNETMASK_LEN[i]);
                            builder.addRoute(host, SUBNETMASK_LEN[i]);
                        }
                        catch (IllegalArgumentException ie) {
                            Log.error(TAG, "add route failed, invalid host = " + host + ",submasklen = " + SUBNETMASK_LEN[i]);
                        }
                        base += SUBNETMASK[i];
                        totaladdr -= SUBNETMASK[i];
                        break;
                    }
                }
            }
        }
    }

    /**
     * Implements IManager for the service and holds at most one open descriptor; opening a new
     * tunnel first closes the current one.
     */
    public static final class TunnelManager implements IManager {

        private VpnService mService;

        private ParcelFileDescriptor mDescriptor;

        public TunnelManager(VpnService service) {
            mService = service;
            mDescriptor = null;
        }

        public ParcelFileDescriptor openTunnel(TunConfig config){
            Log.info(TAG, "openTunnel begin..." + Log.getTimestamp());

            // A bad config throws before anything is closed, so the current tunnel stays up.
            if (config == null || !config.isValid()) {
                throw new IllegalArgumentException(" config is " + config);
            }

            // Closing first sets the descriptor to null, so when Builder setup or establish
            // throws, this method returns null instead of a stale descriptor.
            closeTunnel();

            try {

                Builder builder = mService.new Builder();
                setupConfig(builder, config);

                mDescriptor = builder.establish();
            }
            catch (Exception ex) {
                Log.error(TAG, "openTunnel failed, config is " + config.toString());
                ex.printStackTrace();
                // The failure is reported as a disconnected status with the extra value 32.
                VpnServiceManager.getInstance().dispatchVpnStatusChangedEvent(
                        VpnStatus.VPN_STATUS_DISCONNECTED.intValue(), 32);
            }

            Log.info(TAG, "openTunnel end..." + Log.getTimestamp());

            return mDescriptor;
        }

        /**
         * Wraps VpnService.protect, which keeps the socket's traffic off the tunnel so the VPN's
         * own connection does not loop through it; it returns false if that fails.
         */
        public boolean protect(int socket) {
            return mService.protect(socket);
        }

        public boolean protect(Socket socket) {
            return mService.protect(socket);
        }

        public void closeTunnel() {
            IOUtils.closeQuietly(mDescriptor);
            mDescriptor = null;
            Log.info(TAG, "opt_l3vpn_close_tunnel");
        }

        private void setupConfig(Builder builder, TunConfig config) {
            // The virtual address gets a /32 prefix, so only the routes added below steer traffic
            // into the tunnel.
            builder.addAddress(config.virIp, 32);
            builder.setMtu(config.mtu);
            builder.setSession(config.description);
            addRoutes(builder, config);
            addAllowedApplications(builder, config);
        }

        private void addRoutes(Builder builder, TunConfig config) {
            // An invalid range throws out of both loops, so later DNS servers and routes are
            // skipped, while entries already added stay on the Builder.
            try {
                RouteUtil routeUtil = new RouteUtil(builder);
                List<String> dnsList = config.dnsServer;
                if(dnsList != null) {
                    final int size = dnsList.size();
                    for(int i = 0; i < size; ++i) {
                        if ( ! TextUtils.equals(dnsList.get(i), "0.0.0.0")) {
                            routeUtil.addDnsRoute(dnsList.get(i));
                            routeUtil.addRoute(dnsList.get(i));
                        }
                    }
                }

                List<Pair<String,String>> routes = config.routes;
                // A null routes list is handled by the loop condition; each pair gives the start
                // and end of an inclusive range.
                for (int i = 0; routes != null && i < routes.size(); ++i) {
                    routeUtil.addRoute(routes.get(i).first, routes.get(i).second);
                }
            }
            catch (IllegalArgumentException e) {
                Log.error(TAG, "setupConfig failed, invalid host.");
                e.printStackTrace();
            }
        }

        private void addAllowedApplications(Builder builder, TunConfig config) {
            // Builder.addAllowedApplication exists only from API 21, so older systems skip per-app
            // rules.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Log.error(TAG, "addallowedApplication is not support,for android version is lowwer than 5.0 ");
                return;
            }

            try {
                List<String> whitelistApps = config.whiteList;
                // With no entries, no allowed application is set, and the Builder's default of
                // routing every app through the VPN applies.
                if((whitelistApps == null) || (whitelistApps.size() == 0)) {
                    Log.error(TAG, "whitelistApps is empty!");
                    return;
                }
                final int size = whitelistApps.size();
                for (int i = 0; i < size; ++i) {
                    final String packagename = whitelistApps.get(i);
                    builder.addAllowedApplication(packagename);
                    Log.info(TAG, "add whitelistApp: " + packagename);
                }
            }
            catch (PackageManager.NameNotFoundException e) {
                Log.error(TAG, "addAllowedApplications failed, invalid host.");
                e.printStackTrace();
            }
        }

        private void addDisAllowedApplications(Builder builder, TunConfig config) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Log.error(TAG, "adddisallowedApplication is not support,for android version is lowwer than 5.0 ");
                return;
            }

            // Unlike the whitelist, an empty blacklist is not logged and simply adds nothing; a
            // null list is logged.
            try {
                List<String> blacklistApps = config.blackList;
                if(blacklistApps == null){
                    Log.error(TAG, "blackListApps is null!!");
                    return;
                }
                final int size = blacklistApps.size();
                for (int i = 0; i < size; ++i) {
                    final String packagename = blacklistApps.get(i);
                    builder.addDisallowedApplication(packagename);
                    Log.info(TAG, " add blacklistApp: " + packagename);
                }
            }
            catch (PackageManager.NameNotFoundException e) {
                Log.error(TAG, "addDisAllowedApplications failed, invalid host.");
                e.printStackTrace();
            }
        }
    }

    /**
     * Hooks matching the three calls the service makes on start, stop and revoke; start and revoke
     * also pass the tunnel manager.
     */
    public interface ICallback {

        public void onServiceStart(IManager manager, LaunchMode launchMode, LoginState loginState);

        public void onServiceStop();

        public void onServiceRevoke(IManager manager);
    }

    /**
     * Control over the tunnel handed to the callback receiver: open with a config, close, and
     * protect sockets from being routed into the tunnel.
     */
    public interface IManager {

        public ParcelFileDescriptor openTunnel(TunConfig config);

        public void closeTunnel();

        public boolean protect(int socket);

        public boolean protect(Socket socket);
    }
}
