package com.garsadex.ssl.service.setting;

import com.garsadex.bugreport.logger.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The configuration documents the engine fetched after login, kept by type (2: login
 * configuration, 3: policy). Each document is held as nested values: the children of the root
 * element make the top map; an element with child elements becomes a HashMap of them, a child
 * name that repeats becomes an ArrayList in document order, and an element without child
 * elements becomes its trimmed text.
 */
public class SystemConfiguration {
    private static final String TAG = "SystemConfiguration";

    public static final int TYPE_LOGIN_CONF = 2;
    private static final String KEY_E_FLAG = "E_FLAG";

    /**
     * Each map is built completely before it is put, so a reader never sees half a document.
     */
    private final Map<Integer, HashMap<String, Object>> mConfigs = new ConcurrentHashMap<>();

    private static class InstanceHolder {
        static final SystemConfiguration INSTANCE = new SystemConfiguration();
    }

    private SystemConfiguration() {
    }

    public static SystemConfiguration getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Parses the XML file and makes it the configuration of the type, replacing the earlier one.
     * A file that cannot be read or parsed is logged, leaves the earlier configuration in place,
     * and gives false.
     */
    public boolean loadConfig(int type, String xmlPath) {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document document = builder.parse(new File(xmlPath));
            // The root element itself is dropped, and only its children become keys.
            HashMap<String, Object> config = childrenToMap(document.getDocumentElement());
            // Reached only after a full parse, so a failed load keeps the earlier map.
            mConfigs.put(type, config);
            Log.info(TAG, "load config type " + type + " ok, " + config.size() + " entries");
            return true;
        } catch (Exception e) {
            Log.error(TAG, "load config type " + type + " failed, path: " + xmlPath, e);
            return false;
        }
    }

    /**
     * The value under the key in the configuration of the type (a String, HashMap or ArrayList);
     * null when the type is not loaded or has no such key.
     */
    public Object get(int type, String key) {
        HashMap<String, Object> config = mConfigs.get(type);
        if (config == null) {
            return null;
        }
        return config.get(key);
    }

    /**
     * As {@link #get(int, String)}, with def in place of null.
     */
    public Object get(int type, String key, Object def) {
        Object value = get(type, key);
        return value == null ? def : value;
    }

    /**
     * The E_FLAG text of the login configuration; "" when there is none.
     */
    public String getConfigEFlag() {
        Object value = get(TYPE_LOGIN_CONF, KEY_E_FLAG);
        // A map or list, which happens when E_FLAG has children or repeats, also gives "".
        return value instanceof String ? (String) value : "";
    }

    private static Object elementToValue(Element element) {
        // An element with any child element drops its own text, and attributes are never kept.
        if (!hasChildElements(element)) {
            // An empty element and whitespace-only text both give "".
            return element.getTextContent().trim();
        }
        return childrenToMap(element);
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, Object> childrenToMap(Element parent) {
        HashMap<String, Object> map = new HashMap<>();
        // Names seen more than once hold a list; the first repeat turns the single value into one.
        Set<String> repeated = new HashSet<>();
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            // Text, comments and other non-element nodes between children are skipped.
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element child = (Element) node;
            String name = child.getTagName();
            Object value = elementToValue(child);
            // For example <a>1</a><a>2</a><a>3</a> gives a = [1, 2, 3], while a single <a>1</a>
            // stays the plain string "1".
            if (!map.containsKey(name)) {
                map.put(name, value);
            } else if (repeated.contains(name)) {
                ((ArrayList<Object>) map.get(name)).add(value);
            } else {
                ArrayList<Object> list = new ArrayList<>();
                list.add(map.get(name));
                list.add(value);
                map.put(name, list);
                repeated.add(name);
            }
        }
        return map;
    }

    private static boolean hasChildElements(Element element) {
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                return true;
            }
        }
        return false;
    }
}
