/*
 * Reacts to connectivity changes by re-running line selection, and applies a line that has
 * changed. onNetworkChanged notifies VpnServiceManager and posts a NETWORK_CHANGE task through
 * LineSelectionModel with itself as callback. onSelectLineSuccess then saves the result, pushes
 * the new VPN host and port to GarsadexAuthForward and, when L3VPN is online, restarts its
 * business. Registration with NetworkMonitor happens in init, which LineSelectionModel.init calls.
 */
package com.garsadex.ssl;

import android.net.NetworkInfo;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.common.VpnCommon;
import com.garsadex.ssl.easyapp.GarsadexAuthForward;
import com.garsadex.ssl.l3vpn.service.L3vpnController;
import com.garsadex.ssl.l3vpn.service.VpnServiceManager;
import com.garsadex.ssl.service.line.LineResult;
import com.garsadex.ssl.service.line.LineSelectionTask;
import com.garsadex.ssl.service.line.SelectLineCallback;
import com.garsadex.ssl.service.netmonitor.NetworkMonitor;
import com.garsadex.ssl.service.setting.SettingManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class NetworkChangeManager implements NetworkMonitor.NetworkListener, SelectLineCallback {
    private static final String TAG = "NetworkChangeManager";
    private static final int DEFAULT_PORT = 443;

    private static class SingletonHolder {
        private static final NetworkChangeManager INSTANCE = new NetworkChangeManager();
    }

    public static final NetworkChangeManager getInstance() {
        return NetworkChangeManager.SingletonHolder.INSTANCE;
    }

    private NetworkChangeManager() {
    }

    /**
     * 注册监听网络变化。
     */
    public void init() {
        NetworkMonitor.getInstance().registerNetworkMonitor(this);
    }

    public void postLineSelectTask(LineSelectionTask.TaskType task) {
        // Unlike LineSelectionModel's overload, this casts the setting directly; a null value is
        // then caught by the isEmpty check.
        String userInputHost = (String) SettingManager.getInstance().getGlobalValue("global_url");
        if (TextUtils.isEmpty(userInputHost)) {
            Log.error(TAG, "input url is null, no need line selection");
            return;
        }
        // Passes itself as the callback, so results arrive in onSelectLineSuccess or
        // onSelectLineFailed.
        LineSelectionModel.getInstance().postLineSelectTask(userInputHost, task, this, null);
    }

    @Override
    public void onNetworkChanged(NetworkInfo info, boolean noConnectivity) {
        // A disconnection is only logged; nothing is cancelled and no state changes here.
        if (NetworkInfo.State.DISCONNECTED == info.getState() && noConnectivity) {
            Log.info(TAG, "Network is not available");
        }
        if (info.isConnected()) {
            Log.info(TAG, "Network is Connected!");
            VpnServiceManager.getInstance().networkChanged(true);
            postLineSelectTask(LineSelectionTask.TaskType.NETWORK_CHANGE);
        }
    }

    @Override
    public void onSelectLineSuccess(LineResult result, boolean lineChanged) {
        Log.info(TAG, "Select Line Success. Line Changed:" + lineChanged);
        // An unchanged line leaves the settings, the forwarded VPN info and the routes untouched.
        if (!lineChanged) {
            Log.info(TAG, "Line is not changed, return.");
            return;
        }

        // 保存数据和请求鉴权使用的域名，然后把线路择优返回的地址保存到全局变量中
        String userInputHost = (String) SettingManager.getInstance().getGlobalValue("global_url");
        // The boolean from saveSelectInfo is not checked, so the steps below run whether or not
        // saving succeeded.
        LineSelectionModel.getInstance().saveSelectInfo(userInputHost, result);
        // update l3vpn vpn address.
        String hostAddress = result.vpnAddress;
        try {
            if (!hostAddress.startsWith("https://") && !hostAddress.startsWith("http://")) {
                hostAddress = String.format(Locale.getDefault(), "https://%s", hostAddress);
            }
            URL url = new URL(hostAddress);
            String newHost = url.getHost();
            long host = VpnCommon.ipToLong(newHost);
            int port = url.getPort() < 0 ? DEFAULT_PORT : url.getPort();
            GarsadexAuthForward.getInstance().updateVpnInfo(host, port);
        } catch (MalformedURLException e) {
            Log.error(TAG, "Malformed URL Error, ", e);
            // A parse failure returns before the L3VPN check, so routes are not refreshed.
            return;
        }

        // 判断当前模式和状态，如果已经启动的L3VPN，则开始路由的添加和删除。
        if (GarsadexAuthManager.getInstance().getVpnMode() == GarsadexAuthManager.VPN_MODE_L3VPN
                && GarsadexAuthManager.getInstance().queryStatus() == IConstants.VPNStatus.VPNONLINE) {
            L3vpnController.getInstance().startVPNBusiness();
        }
    }

    @Override
    public void onSelectLineFailed(int code) {
        Log.warn(TAG, "Select Line Failed. Code is " + code);
    }
}
