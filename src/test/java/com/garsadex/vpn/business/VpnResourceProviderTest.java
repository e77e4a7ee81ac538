package com.garsadex.vpn.business;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;

import com.garsadex.SdkTestSupport;
import com.garsadex.sdk.base.SFSDKFlags;
import com.garsadex.ssl.l3vpn.service.IPRcManager;
import com.garsadex.ssl.l3vpn.service.ResType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class VpnResourceProviderTest {

    private Application app;
    private final VpnResourceProvider provider = VpnResourceProvider.getInstance();

    @Before
    public void setUp() {
        app = SdkTestSupport.startSdk(SFSDKFlags.FLAGS_VPN_MODE_L3VPN);
    }

    /** The engine saves the resource list after login; the tunnel then asks for it and the DNS. */
    @Test
    public void engineResourceListAndDnsReachTheTunnel() throws Exception {
        // Hosts and ports take "from~to". Spaces around a host are trimmed, a single value becomes
        // equal bounds, and a missing proto reads as 0.
        initRclistXml("<RcList><Rcs><Rc host='10.0.0.1~10.0.0.6' port='80~443' proto='6'/>"
                + "<Rc host=' 192.168.1.9 ' port='53'/></Rcs></RcList>");
        assertEquals("[10.0.0.1~10.0.0.6:80~443/6, 192.168.1.9~192.168.1.9:53~53/0]", resources());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties lp = new LinkProperties();
        for (String dns : new String[] {"fe80::1", "0.0.0.0", "10.0.0.53", "10.0.0.54"}) {
            lp.addDnsServer(InetAddress.getByName(dns));
        }
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
        assertEquals("10.0.0.53;10.0.0.54;fe80:0:0:0:0:0:0:1", provider.getDnsServerFromJava());
        assertEquals(app.getFilesDir().getAbsolutePath(), provider.getFilesDirPath());
    }

    @Test
    public void badEntriesAreSkippedAndABadFileKeepsTheList() throws Exception {
        // The attribute arrives as "&#126;", which is still read as '~'. A host name entry is
        // skipped.
        initRclistXml("<RcList><Rc host='10.2.0.1&amp;#126;10.2.0.9' port='1'/>"
                + "<Rc host='intra.example.com' port='80'/></RcList>");
        assertEquals("[10.2.0.1~10.2.0.9:1~1/0]", resources());
        // An unclosed document fails to parse, and the earlier list is kept, as it is for an empty
        // path.
        initRclistXml("<RcList><Rc host='10.1.1.1' port='1'/>");
        call("");
        assertEquals("[10.2.0.1~10.2.0.9:1~1/0]", resources());

        // Without the SDK context both lookups give null.
        SdkTestSupport.resetSdk();
        assertNull(provider.getDnsServerFromJava());
        assertNull(provider.getFilesDirPath());
    }

    private void initRclistXml(String xml) throws Exception {
        File file = new File(app.getFilesDir(), "rclist.xml");
        Files.write(file.toPath(), xml.getBytes("UTF-8"));
        call(file.getPath());
    }

    private void call(String path) {
        // Called by name through reflection, so a rename of initRclistXml breaks this helper.
        ReflectionHelpers.callInstanceMethod(provider, "initRclistXml", ClassParameter.from(String.class, path));
    }

    private String resources() {
        List<String> out = new ArrayList<>();
        for (ResType r : provider.getL3vpnResources()) {
            // Format from~to:portStart~portEnd/protocol.
            out.add(IPRcManager.makeIpStr(r.hostFrom) + "~" + IPRcManager.makeIpStr(r.hostTo) + ":"
                    + r.portStart + "~" + r.portEnd + "/" + r.protocol);
        }
        return out.toString();
    }
}
