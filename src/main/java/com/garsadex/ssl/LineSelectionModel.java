/*
 * Front end for line selection. init stores the context, starts network monitoring and registers
 * the network-change handler. postLineSelectTask either reads the saved global_url or takes an
 * address, then hands it to LineSelectManager. saveSelectInfo writes a chosen line's hosts into
 * SettingManager. getCandidates and postDNSTask both work over NetworkMonitor's candidate host
 * set. init should run before network-driven selection is expected, because only it registers
 * NetworkChangeManager with the monitor.
 */
package com.garsadex.ssl;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.line.DNSTask;
import com.garsadex.ssl.service.line.LineResult;
import com.garsadex.ssl.service.line.LineSelectManager;
import com.garsadex.ssl.service.line.LineSelectionTask;
import com.garsadex.ssl.service.line.SelectLineCallback;
import com.garsadex.ssl.service.netmonitor.NetworkMonitor;
import com.garsadex.ssl.service.setting.SettingManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class LineSelectionModel {
    private static final String TAG = "LineSelectionModel";

    private Context mContext;
    /**
     * Last host-address list delivered by a DNSTask callback; it stays null until the first
     * postDNSTask completes.
     */
    private List<String> mHostAddress;

    /**
     * Receives only the success flag of a DNS run; the resolved addresses are kept in mHostAddress
     * rather than passed on.
     */
    public interface DNSResult {
        void afterDNSTask(boolean successed);
    }

    /**
     * The holder class defers creating the instance until getInstance first touches it, relying on
     * class-initialization locking.
     */
    private static class SingletonHolder {
        private static final LineSelectionModel INSTANCE = new LineSelectionModel();
    }

    public final static LineSelectionModel getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 禁止外部调用构造方法。
     */
    private LineSelectionModel() {
    }

    /**
     * 保存context，启动网络监听。
     */
    public void init(Context context) {
        // The context is kept as given; only NetworkMonitor receives the application context.
        mContext = context;
        // 保证在获取context之后调用一次startMonitor。
        NetworkMonitor.getInstance().startMonitor(context.getApplicationContext());
        // 注册网络状态回调，用于网络变化是通知线路择优。
        NetworkChangeManager.getInstance().init();
    }

    /**
     * 这里使用了一个接口回调。
     *
     * @param callback
     */
    public void postLineSelectTask(LineSelectionTask.TaskType task, SelectLineCallback callback) {
        // A missing or empty global_url ends the call with only a log line, and the callback is
        // never invoked in that case.
        Object inputValue = SettingManager.getInstance().getGlobalValue("global_url");
        String userInputHost = "";
        if (inputValue != null) {
            userInputHost = (String) inputValue;
        }
        if (TextUtils.isEmpty(userInputHost)) {
            Log.error(TAG, "input url is null, no need line selection");
            return;
        }
        postLineSelectTask(userInputHost, task, callback, null);
    }

    /**
     * 与postLineSelectTask(LineSelectionTask.TaskType task, SelectLineCallback callback)区别在于
     * 该函数手动将输入字段放入参数中。
     *
     * @param userInputHost 需要做线路择优的地址。
     * @param callback      由调用方传入的回调。
     */
    public void postLineSelectTask(String userInputHost, final LineSelectionTask.TaskType task, final SelectLineCallback callback, final Handler otherHandler) {
        Log.info(TAG, "start line select task, type:" + task.name() + "  input url:" + userInputHost);
        LineSelectManager.getInstance().doLineSelectTask(userInputHost, task, callback, otherHandler);
    }

    // 取消线路择优的task。这里不需要带回调函数，因为不需要任何回调。
    public void doCancelLineTask(LineSelectionTask.TaskType type) {
        Log.info(TAG, "cancel line select task, type:" + type.name());
        LineSelectManager.getInstance().doCancelLineTask(type);
    }

    /**
     * 将择优返回的值保存到设置中。
     *
     * @param inputUrl   用户输入的地址。
     * @param lineResult 择优的结果。
     */
    public boolean saveSelectInfo(String inputUrl, LineResult lineResult) {
        // Rejects the result unless the input URL, selectUrl and vpnAddress are all non-empty;
        // nothing is written in that case.
        if (TextUtils.isEmpty(inputUrl) || lineResult == null || TextUtils.isEmpty(lineResult.selectUrl) || TextUtils
                .isEmpty(lineResult.vpnAddress)) {
            Log.error(TAG, "Select line is empty");
            return false;
        }

        SettingManager cache = SettingManager.getInstance();
        // 保存L3VPN所需的地址。
        try {
            String addr = lineResult.vpnAddress;
            if (!addr.startsWith("https://") && !addr.startsWith("http://")) {
                addr = String.format(Locale.getDefault(), "https://%s", addr);
            }
            URL url = new URL(addr);
            String newHost = url.getHost();
            cache.setGlobalValue("key.string.L3VPN_HOST", newHost);
        } catch (MalformedURLException e) {
            Log.error(TAG, "Malformed URL Error, ", e);
            return false;
        }

        try {
            // The input URL gets the same normalization and its host is stored separately; a parse
            // failure here returns false after L3VPN_HOST has already been written.
            String addr = inputUrl;
            if (!addr.startsWith("https://") && !addr.startsWith("http://")) {
                addr = String.format(Locale.getDefault(), "https://%s", addr);
            }
            URL url = new URL(addr);
            String newHost = url.getHost();
            cache.setGlobalValue("twfid.host", newHost);
        } catch (MalformedURLException e) {
            Log.error(TAG, "Malformed URL Error, ", e);
            return false;
        }
        // These keys are written only after both hosts have parsed.
        cache.setGlobalValue("global_url", inputUrl);
        cache.setGlobalValue("global_host_domain", lineResult.selectUrl);
        cache.setGlobalValue("global_host", lineResult.vpnAddress);
        cache.set("twfid.realLine", lineResult.vpnAddress);
        Log.info(TAG, "inputUrl:" + inputUrl + "\nselectUrl:" + lineResult.selectUrl + "\nvpnAddress:" + lineResult.vpnAddress);
        return true;
    }

    /**
     * 获取候选列表，由NetworkMonitor提供。
     *
     * @return host1;host2;host3
     */
    public String getCandidates() {
        // Joins candidates with semicolons and no trailing one by checking hasNext before each
        // append; {a,b} gives a;b, and an empty set gives an empty string. Order follows the set's
        // iterator.
        StringBuilder sb = new StringBuilder();
        Set<String> domains = NetworkMonitor.getInstance().getCandidateHost();
        Iterator<String> iterator = domains.iterator();
        while (iterator.hasNext()) {
            String domain = iterator.next();
            if (iterator.hasNext()) {
                sb.append(domain).append(";");
            } else {
                sb.append(domain);
            }
        }
        return sb.toString();
    }

    /**
     * 获取最近一次DNS解析的结果。
     *
     * @return
     */
    private List<String> getHostCandidates() {
        return mHostAddress;
    }

    public void postDNSTask(final DNSResult result) {
        Set<String> domains = NetworkMonitor.getInstance().getCandidateHost();
        // A null candidate set reports failure at once, synchronously, without starting a DNS
        // task.
        if (domains == null) {
            result.afterDNSTask(false);
            return;
        }
        DNSTask dnsTask = new DNSTask(domains, new DNSTask.DNSCallback() {
            @Override
            public void doAfterDNSTask(boolean dnsParseSuccess, List<String> hostAddress) {
                // The list is stored before the caller is told, so code reacting to afterDNSTask
                // already sees the new addresses.
                mHostAddress = hostAddress;
                result.afterDNSTask(dnsParseSuccess);
            }
        });
        dnsTask.execute();
    }
}
