package com.garsadex.vpn.business;

import com.garsadex.sdk.sandbox.log.SandboxLog;
import com.garsadex.ssl.service.setting.ResourceManager;

import java.io.File;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Reads the resource-list XML file the engine saved into {@link ResourceManager}.
 */
public class RcXmlParser {
    private static final String TAG = "RcXmlParser";

    private static class InstanceHolder {
        static final RcXmlParser INSTANCE = new RcXmlParser();
    }

    private RcXmlParser() {
    }

    public static RcXmlParser getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * SAX-parses the file through {@link ResourceManager.ResourceHandler} and, when the whole file
     * parsed, replaces ResourceManager's resources with what it read. A file that cannot be read
     * or parsed is logged, leaves the earlier resources in place, and gives false.
     */
    public boolean parse(String path) {
        // A new handler per call, so each parse starts from an empty list and concurrent parses
        // share no state.
        ResourceManager.ResourceHandler handler = new ResourceManager.ResourceHandler();
        try {
            SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            parser.parse(new File(path), handler);
        } catch (Exception e) {
            SandboxLog.error(TAG, "parse rc xml failed, path: " + path + ", " + e);
            return false;
        }
        // Reached only after a complete parse. Elements the handler skips do not fail the parse,
        // so the list may be shorter than the file's Rc count. A file with no Rc elements clears
        // the earlier resources.
        ResourceManager.getInstance().setResources(handler.getResources());
        SandboxLog.info(TAG, "parse rc xml done, resources: " + handler.getResources().size());
        return true;
    }
}
