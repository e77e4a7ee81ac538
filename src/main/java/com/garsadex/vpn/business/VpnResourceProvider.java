/*
 * Lazily creates one shared instance that supplies the SDK with resources. It builds a
 * semicolon-separated DNS server list from the core context via the native tool, returns the local
 * data storage directory, and returns the L3 VPN resource list from the resource manager.
 */
package com.garsadex.vpn.business;

import android.content.Context;
import android.text.TextUtils;

import com.garsadex.atrust.JNIBridge.JniTool;
import com.garsadex.sdk.Internal.GarsadexCore;
import com.garsadex.sdk.device.StoreInfoManager;
import com.garsadex.sdk.sandbox.log.SandboxLog;
import com.garsadex.ssl.l3vpn.service.ResType;
import com.garsadex.ssl.service.setting.ResourceManager;

import java.net.InetAddress;
import java.util.List;

/**
 * @brief VPN资源提供类<p>提供SDK所需要的资源（文件路径、DNS、客户端资源等）接口<p>使用单例类实现</p>
 * 
 */
public class VpnResourceProvider {
	private static final String TAG = "VpnResourceProvider";

	/**
	 * @brief 创建单例
	 * @return VpnResourceProvider : 实例
	 */
	public static final VpnResourceProvider getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * The holder class is initialized on the first getInstance call, so the JVM creates INSTANCE
	 * exactly once without explicit locking.
	 */
	private static final class InstanceHolder {
		public static final VpnResourceProvider INSTANCE = new VpnResourceProvider();
	}

	private VpnResourceProvider() {
	}

	/**
	 * 解析VPN资源列表XML文件
	 * 
	 * @param clientXmlPath
	 *            本地缓存VPN资源的文件路径
	 */
	@SuppressWarnings("unused")
	private void initRclistXml(String clientXmlPath) {
        // An empty path only logs a warning and skips parsing.
        if (clientXmlPath.isEmpty()) {
            SandboxLog.warn(TAG, "initRclistXml arg invalid");
            return;
        }
        SandboxLog.info(TAG, "start parse rc xml");
        RcXmlParser.getInstance().parse(clientXmlPath);

	}

    /**
     * 获取DNS地址列表
     *
     * @return DNS地址列表，格式为"IP1[;IP2][;IP3]..."
     */
    public String getDnsServerFromJava() {
        Context context = GarsadexCore.getContext();
        if (context == null) {
            SandboxLog.error(TAG, "getDnsServerFromJava context arg invalid");
            // Returns null when there is no context, which differs from the empty string returned
            // when no address passes the filter.
            return null;
        }
        List<InetAddress> iaDnsList = JniTool.getDnsServer(context);

        String strDnsList = "";
        for (InetAddress inetAddress : iaDnsList) {
            String strDnsIpAddr = inetAddress.getHostAddress();
            // 过滤空地址和以"0."开头的地址
            if (!TextUtils.isEmpty(strDnsIpAddr) && !strDnsIpAddr.startsWith("0.")) {
                strDnsList += ";" + strDnsIpAddr;
            }
        }

        strDnsList = strDnsList.replaceFirst(";", "");
        SandboxLog.info(TAG, "getDnsServerFromJava getDnsServer=" + strDnsList);
        return strDnsList;
    }

	/**
	 * 获取文件目录路径
	 * 
	 * @return 文件路径
	 */
    public String getFilesDirPath() {
        return StoreInfoManager.getInstance().getLocalDataStorageDir();
    }

    /**
     * 获取L3vpn资源列表
     *
     * @return L3vpn资源列表
     */
    public List<ResType> getL3vpnResources() {
        return ResourceManager.getInstance().getResources();
    }
}
