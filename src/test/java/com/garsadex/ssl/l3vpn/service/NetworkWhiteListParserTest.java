/*
 * Checks how NetworkWhiteListParser reads the network white list from configuration that
 * SystemConfiguration loads from XML, and how AppStore keeps the white-listed apps. loadPolicy()
 * wraps rule fragments in the P, EMM and NetworkWhiteList elements and loads them as config type 3
 * from a temporary file. After that load the parser returns address ranges and a host-to-addresses
 * map, and both are rebuilt by each new load.
 */
package com.garsadex.ssl.l3vpn.service;

import static org.junit.Assert.*;

import com.garsadex.SdkTestSupport;
import com.garsadex.ssl.service.setting.SystemConfiguration;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

/** The configuration the engine fetched after login, and what the tunnel takes from it. */
@RunWith(RobolectricTestRunner.class)
public class NetworkWhiteListParserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final SystemConfiguration conf = SystemConfiguration.getInstance();
    private final NetworkWhiteListParser parser = NetworkWhiteListParser.getInstance();

    @Before
    public void setUp() {
        // Resets the SDK's shared state so configuration loaded in one test does not reach the
        // next.
        SdkTestSupport.resetSdk();
    }

    @Test
    public void policyGivesTheWhiteListAndDomainMap() throws Exception {
        // Only rules with is_resolved 1 count. A range keeps its bounds, and host:addresses gives
        // one single-address range per address plus a map entry. Other elements are ignored.
        loadPolicy("<other>x</other><rule><host>10.0.0.1 ~ 10.0.0.9</host><is_resolved>1</is_resolved></rule>"
                + "<rule><host>mail.example.com:10.1.0.1, 10.1.0.2</host><is_resolved>1</is_resolved></rule>"
                + "<rule><host>10.7.7.7</host><is_resolved>0</is_resolved></rule><rule><host>10.8.8.8</host></rule>");
        List<AllowType> list = parser.getNetWorkWhiteList();
        assertEquals("[10.0.0.1~10.0.0.9, 10.1.0.1~10.1.0.1, 10.1.0.2~10.1.0.2]", ranges(list));
        assertEquals("[{mail.example.com=[10.1.0.1, 10.1.0.2]}]", parser.getIp2Dns().toString());
        // Calling again without a new load returns the same list object.
        assertSame(list, parser.getNetWorkWhiteList());
        assertEquals(3, list.size());

        // A new load replaces the earlier list and empties the host map.
        loadPolicy("<rule><host>10.3.3.3</host><is_resolved>1</is_resolved></rule>");
        assertEquals("[10.3.3.3~10.3.3.3]", ranges(parser.getNetWorkWhiteList()));
        assertTrue(parser.getIp2Dns().isEmpty());

        assertTrue(conf.loadConfig(3, write("<P><EMM><Other>1</Other></EMM></P>")));
        // Without a NetworkWhiteList element, with or without EMM, the result is null rather than
        // an empty list.
        assertNull(parser.getNetWorkWhiteList());
        assertTrue(conf.loadConfig(3, write("<P><Other>1</Other></P>")));
        assertNull(parser.getNetWorkWhiteList());
    }

    @Test
    public void handleHostForms() {
        // The HTML entity for the tilde is accepted as the range separator.
        assertEquals("[10.0.0.1~10.0.0.3]", ranges(parser.handleHost("10.0.0.1&#126;10.0.0.3")));
        // Two separators, a missing upper bound, a host with a port, blank text or null each give
        // an empty list, not null.
        for (String bad : new String[] {"10.0.0.1~10.0.0.2~10.0.0.3", "10.0.0.1~", "a.example.com:10.0.0.1:80", " ", null}) {
            assertTrue(bad, parser.handleHost(bad).isEmpty());
        }
    }

    @Test
    public void whiteAppListIsReplacedWithoutDuplicates() {
        AppStore store = AppStore.getInstance();
        store.addWhiteAppList(Arrays.asList("com.a", "com.b", "com.a"));
        // Duplicates are dropped and first-seen order is kept; each call replaces the whole list.
        assertEquals(Arrays.asList("com.a", "com.b"), store.getWhiteAppList());
        store.addWhiteAppList(Arrays.asList("com.c"));
        assertEquals(Arrays.asList("com.c"), store.getWhiteAppList());
        store.addWhiteAppList(null);
        // Null clears the list.
        assertTrue(store.getWhiteAppList().isEmpty());
    }

    private void loadPolicy(String rules) throws Exception {
        assertTrue(conf.loadConfig(3, write("<P><EMM><NetworkWhiteList>" + rules + "</NetworkWhiteList></EMM></P>")));
    }

    private String write(String xml) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), xml.getBytes("UTF-8"));
        return file.getPath();
    }

    /**
     * Formats each range as "from~to" through makeIpStr, so the assertions compare text.
     */
    private static String ranges(List<AllowType> list) {
        List<String> out = new ArrayList<>();
        for (AllowType t : list) {
            out.add(IPRcManager.makeIpStr(t.hostFrom) + "~" + IPRcManager.makeIpStr(t.hostTo));
        }
        return out.toString();
    }
}
