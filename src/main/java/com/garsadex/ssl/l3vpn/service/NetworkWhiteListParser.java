/*
 * Reads the network whitelist from the "EMM" section of the system configuration and turns each
 * rule marked as resolved into AllowType entries. getNetWorkWhiteList clears and rebuilds two
 * lists held by the single shared instance. It passes each rule's host string to handleHost, which
 * returns the entries and, for a "domain:ip,ip" host, also adds a domain-to-IPs map to ip2Dns.
 * Both getters return the fields themselves, so a later parse clears and refills lists a caller
 * already holds.
 */
package com.garsadex.ssl.l3vpn.service;

import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.setting.ResourceManager;
import com.garsadex.ssl.service.setting.SystemConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NetworkWhiteListParser {
    private static final String TAG = "NetworkWhiteListParser";

    private SystemConfiguration sysConf = SystemConfiguration.getInstance();

    /**
     * Rebuilt on every getNetWorkWhiteList call and returned directly, not as a copy.
     */
    private List<AllowType> netWorkWhiteLists = new ArrayList<>();
    /**
     * Holds one single-entry map per domain-form host, mapping the domain to a List<String> of its
     * IPs.
     */
    private List<Map<String, Object>> ip2Dns = new ArrayList<>();

    /**
     * Only a rule whose is_resolved equals this value becomes entries; any other value, including
     * a missing one, is logged and skipped.
     */
    private static final String IS_RESOLVED = "1";

    private NetworkWhiteListParser() {
    }

    public static NetworkWhiteListParser getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Class initialisation of this holder creates the instance on the first getInstance call.
     */
    private static class InstanceHolder {
        static final NetworkWhiteListParser INSTANCE = new NetworkWhiteListParser();
    }

    /**
     * getNetWorkWhiteList:(get network white list). <br/>
     */
    public List<AllowType> getNetWorkWhiteList() {
        // 重置清理
        int size;
        // Clearing first means the null returns below still leave both lists empty.
        netWorkWhiteLists.clear();
        ip2Dns.clear();
        // A missing EMM section or NetworkWhiteList key returns null rather than an empty list, so
        // callers must handle null.
        HashMap<String, Object> emm = (HashMap<String, Object>) sysConf.get(3, "EMM");
        if (emm == null) {
            return null;
        }

        Object object = emm.get("NetworkWhiteList");
        if (object == null) {
            return null;
        }

        HashMap<String, Object> networkWhitelistMap = (HashMap<String, Object>) object;
        Set<Map.Entry<String, Object>> entries = networkWhitelistMap.entrySet();

        Iterator<Map.Entry<String, Object>> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            // Only the "rule" key is read; any other keys in the whitelist map are ignored.
            if (null == entry.getKey() || !entry.getKey().equals("rule")) {
                continue;
            }
            // 规则列表
            ArrayList<HashMap<String, Object>> rules = new ArrayList<>();

            Object obj = entry.getValue();
            // One rule may arrive as a map and several as a list; both become the rules list,
            // while any other value type ends the loop and returns what was gathered so far.
            if (obj instanceof Map) {
                rules.add((HashMap<String, Object>) obj);
            } else if (obj instanceof List) {
                rules.addAll((ArrayList<HashMap<String, Object>>) obj);
            } else {
                break;
            }
            size = rules.size();
            for (int i = 0; i < size; ++i) {
                HashMap<String, Object> rule = rules.get(i);
                String host = (String) rule.get("host");
                // 获取是否解析DNS为ip地址，0:未解析，1：解析
                String isResolved = (String) rule.get("is_resolved");

                // For example, is_resolved "1" adds the host's entries, while "0" only logs the
                // host.
                if (!TextUtils.isEmpty(isResolved) && IS_RESOLVED.equals(isResolved)) {
                    // 处理ip/域名资源
                    List<AllowType> allowTypes = handleHost(host);
                    netWorkWhiteLists.addAll(allowTypes);
                } else {
                    Log.debug(TAG, "Server resolves DNS(whitelist) failed, host is %s", host);
                }
            }

        }
        return netWorkWhiteLists;
    }

    public List<AllowType> handleHost(String host) {
        // 处理ip/域名资源
        String ipStr = ResourceManager.ResourceHandler.htmlDecode(host);
        List<AllowType> allowTypes = new ArrayList<>();
        // An empty decoded string yields an empty list.
        if ("".equals(ipStr)) {
            return allowTypes;
        }

        // last IP of rang && IP && domain name resource
        ipStr = ipStr.replaceAll("%([^\\d]|$)", "%25$1").trim();
        if ("".equals(ipStr)) {
            return allowTypes;
        }

        // Any colon selects the domain form; otherwise the text is a single address or an "ip1 ~
        // ip2" range.
        if (ipStr.indexOf(":") == -1) {
            // ip1 ~ ip2 或 ip
            int tildeIndex = ipStr.indexOf("~");
            if (tildeIndex == -1) {
                AllowType allowType = new AllowType(ipStr);
                allowTypes.add(allowType);
            } else {
                String[] ips = ipStr.split("~");
                int len = ips.length;
                if (len != 2) {
                    Log.info(TAG, "ip resource is invalid! do not contain char ~");
                    return allowTypes;
                }
                for (int j = 0; j < len; j++) {
                    ips[j] = ips[j].trim();
                }
                AllowType allowType = new AllowType(ips[0], ips[1]);
                allowTypes.add(allowType);
            }

        } else {
            // domain:ip1,ip2
            String[] domainIPs = ipStr.split(":");
            if (domainIPs.length != 2) {
                Log.info(TAG, "invalid format for domain ips!");
                return allowTypes;
            }

            String domain = domainIPs[0];
            HashMap<String, Object> domainIps = new HashMap<>();
            List<String> ipList = new ArrayList<>();
            String[] ips = domainIPs[1].split(",");
            for (int i = 0, size = ips.length; i < size; ++i) {
                ips[i] = ips[i].trim();
                AllowType allowType = new AllowType(ips[i]);
                allowTypes.add(allowType);
                ipList.add(ips[i]);
            }
            // Each domain-form host adds its own map, so a domain repeated across rules appears in
            // several maps.
            domainIps.put(domain, ipList);
            ip2Dns.add(domainIps);

        }
        return allowTypes;
    }

    public List<Map<String, Object>> getIp2Dns() {
        // Parses the configuration again so ip2Dns matches the current settings; this also refills
        // the list returned by getNetWorkWhiteList.
        getNetWorkWhiteList();

        return ip2Dns;
    }

}
