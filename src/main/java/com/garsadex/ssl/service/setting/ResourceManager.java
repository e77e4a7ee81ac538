package com.garsadex.ssl.service.setting;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.l3vpn.service.IPRcManager;
import com.garsadex.ssl.l3vpn.service.ResType;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the L3VPN resources (address and port ranges the tunnel routes) read from the resource
 * list the engine saved.
 */
public class ResourceManager {
    private static final String TAG = "ResourceManager";

    /**
     * Replaced whole and never changed in place, so readers see either the old list or the new one
     * without locking.
     */
    private volatile List<ResType> mResources = Collections.emptyList();

    /**
     * Class initialization runs once, on the first getInstance, so concurrent first calls share
     * one instance.
     */
    private static class InstanceHolder {
        static final ResourceManager INSTANCE = new ResourceManager();
    }

    private ResourceManager() {
    }

    public static ResourceManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The resources of the last list set; empty before any. The list is not to be changed.
     */
    public List<ResType> getResources() {
        return mResources;
    }

    /**
     * Replaces the whole resource list with a copy of the given one; null clears it.
     */
    public void setResources(List<ResType> resources) {
        if (resources == null) {
            mResources = Collections.emptyList();
        } else {
            // Copied so that later changes to the caller's list do not show here.
            mResources = Collections.unmodifiableList(new ArrayList<>(resources));
        }
        Log.info(TAG, "set resources, count: " + mResources.size());
    }

    /**
     * SAX handler for the resource list: every {@code <Rc host=".." port=".." proto=".."/>} element
     * (at any depth) gives one ResType. host is one IPv4 address or "from~to"; port is one number
     * or "start~end"; proto is an int, 0 when missing. An element whose host is not an IPv4 address
     * or range, or whose port or proto is not a number, is skipped with a log line.
     */
    public static class ResourceHandler extends DefaultHandler {
        private static final String TAG = "ResourceHandler";

        private static final String ELEMENT_RC = "Rc";
        private static final String ATTR_HOST = "host";
        private static final String ATTR_PORT = "port";
        private static final String ATTR_PROTO = "proto";
        private static final String RANGE_SEPARATOR = "~";

        private final List<ResType> mResources = new ArrayList<>();

        /**
         * The resources read so far (all of them once the parse has ended).
         */
        public List<ResType> getResources() {
            return mResources;
        }

        @Override
        public void startDocument() {
            // Cleared so that a handler reused for a second parse does not keep the first
            // document's entries.
            mResources.clear();
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            // Takes whichever name the parser filled in; localName is used only when qName is
            // empty.
            String name = (qName == null || qName.isEmpty()) ? localName : qName;
            if (!ELEMENT_RC.equals(name)) {
                return;
            }
            // The host is entity-decoded, then trimmed. A missing host attribute becomes "" here.
            String host = htmlDecode(attributes.getValue(ATTR_HOST)).trim();
            String port = attributes.getValue(ATTR_PORT);
            String proto = attributes.getValue(ATTR_PROTO);

            String[] hosts = splitRange(host);
            if (hosts == null || IPRcManager.ipToLong(hosts[0]) == IPRcManager.INVALID_HOST
                    || IPRcManager.ipToLong(hosts[1]) == IPRcManager.INVALID_HOST) {
                Log.info(TAG, "skip resource, host is not an ip or ip range: " + host);
                return;
            }
            // A missing port is split as "", which gives {"", ""}.
            String[] ports = splitRange(port == null ? "" : port.trim());
            try {
                // An absent or blank proto means 0. Text such as "tcp" throws and skips the
                // element.
                int protocol = (proto == null || proto.trim().isEmpty()) ? 0 : Integer.parseInt(proto.trim());
                if (ports == null) {
                    // Thrown here so that a bad port takes the same skip-and-log path as a bad
                    // proto.
                    throw new NumberFormatException("port: " + port);
                }
                mResources.add(new ResType(hosts[0], hosts[1], protocol, ports[0], ports[1]));
            } catch (NumberFormatException e) {
                Log.info(TAG, "skip resource " + host + ", invalid port or proto: " + e.getMessage());
            }
        }

        /**
         * "a" gives {a, a}, "a~b" gives {a, b} (each trimmed); anything else null.
         */
        private static String[] splitRange(String value) {
            // Limit -1 keeps trailing empty parts, so "80~" gives two parts ("80" and "") and not
            // the single port 80. "1~2~3" gives three parts and is rejected.
            String[] parts = value.split(RANGE_SEPARATOR, -1);
            if (parts.length == 1) {
                return new String[] {parts[0], parts[0]};
            }
            if (parts.length == 2) {
                return new String[] {parts[0].trim(), parts[1].trim()};
            }
            return null;
        }

        /**
         * Decodes &amp;amp; &amp;lt; &amp;gt; &amp;quot; &amp;#39; &amp;apos; and decimal
         * &amp;#NN; in one pass (so "&amp;amp;lt;" gives "&amp;lt;"); anything else is kept as it
         * is. Null gives "".
         */
        public static String htmlDecode(String str) {
            if (str == null) {
                return "";
            }
            int amp = str.indexOf('&');
            if (amp < 0) {
                return str;
            }
            StringBuilder sb = new StringBuilder(str.length());
            sb.append(str, 0, amp);
            int i = amp;
            while (i < str.length()) {
                char c = str.charAt(i);
                if (c != '&') {
                    sb.append(c);
                    i++;
                    continue;
                }
                // An & with no later ; is kept as a plain character.
                int semi = str.indexOf(';', i + 1);
                String decoded = semi < 0 ? null : decodeEntity(str.substring(i + 1, semi));
                if (decoded == null) {
                    sb.append(c);
                    // An unknown entity keeps its & and scanning goes on at the next character, so
                    // "&x;&lt;" gives "&x;<".
                    i++;
                } else {
                    sb.append(decoded);
                    i = semi + 1;
                }
            }
            return sb.toString();
        }

        private static String decodeEntity(String entity) {
            switch (entity) {
                case "amp":
                    return "&";
                case "lt":
                    return "<";
                case "gt":
                    return ">";
                case "quot":
                    return "\"";
                case "apos":
                    return "'";
                default:
                    break;
            }
            // '#' plus 1 to 7 digits. The cap keeps codePoint * 10 inside an int, since the
            // largest possible value is 9999999.
            if (entity.length() < 2 || entity.length() > 8 || entity.charAt(0) != '#') {
                return null;
            }
            int codePoint = 0;
            for (int i = 1; i < entity.length(); i++) {
                char c = entity.charAt(i);
                // Hex forms such as &#x41; are not decoded and stay as written.
                if (c < '0' || c > '9') {
                    return null;
                }
                codePoint = codePoint * 10 + (c - '0');
            }
            // Values above 0x10FFFF, for example &#1114112;, are left undecoded.
            if (!Character.isValidCodePoint(codePoint)) {
                return null;
            }
            // Above 0xFFFF toChars gives a surrogate pair, so the result may be two chars long.
            return new String(Character.toChars(codePoint));
        }
    }
}
