/*
 * Exercises JniTool's static facts and actions for the native engine against Robolectric shadows.
 * It covers app and device facts, the installed-app JSON, DNS, network type and client address
 * lookups, package install, uninstall and open, and toasts. Each test starts a fresh SDK in L3VPN
 * mode, shapes the device through shadows of the package, connectivity, Wi-Fi, telephony and
 * keyguard services, then reads the result through JniTool. JSON replies are checked by their code
 * field: 0 where the action succeeds, 1 where it cannot. The helpers at the bottom build the
 * shadow objects the tests reuse.
 */
package com.garsadex.atrust.JNIBridge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.*;
import android.content.pm.*;
import android.net.*;
import android.net.wifi.*;
import android.os.*;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.Toast;

import com.garsadex.SdkTestSupport;
import com.garsadex.sdk.R;
import com.garsadex.sdk.base.SFSDKFlags;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class JniToolTest {

    private static final String PKG = "com.example.signed";

    private Application app;
    private ConnectivityManager cm;

    @Before
    public void setUp() {
        app = SdkTestSupport.startSdk(SFSDKFlags.FLAGS_VPN_MODE_L3VPN);
        cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void deviceFactsForTheEngine() {
        JniTool.setAppInfo("1.2.0", "2301", "ab12cd");
        // The version joins its parts as version.build-suffix: 1.2.0, 2301 and ab12cd give
        // 1.2.0.2301-ab12cd.
        assertEquals("1.2.0.2301-ab12cd", JniTool.getATrustClientVersion());
        assertEquals(app.getFilesDir().getAbsolutePath(), JniTool.getAndroidDirPath());
        assertEquals(app.getExternalFilesDir(null).getAbsolutePath(), JniTool.getAndroidExternalDirPath());
        // This is the package manager's own mutable record of this app, so label changes made here
        // are what JniTool reads.
        ApplicationInfo own = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        own.labelRes = R.string.info;
        // With a label resource, the name is that string resolved under the zh-rCN qualifier. With
        // labelRes 0, the non-localized label is used instead.
        assertEquals("提示", JniTool.getAppName());
        own.labelRes = 0;
        own.nonLocalizedLabel = "Demo";
        assertEquals("Demo", JniTool.getAppName());
        // Sub-OS, OS version and language are joined by spaces; the language is the qualifier's
        // language code alone, without the region.
        assertEquals("Android " + Build.VERSION.RELEASE + " zh", JniTool.getSubOs() + " "
                + JniTool.getOsVersion() + " " + JniTool.getSystemLang());

        assertFalse(JniTool.isKeyguardSecure());
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        assertTrue(JniTool.isKeyguardSecure());

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        // Without READ_PHONE_STATE the IMEI is an empty string, not an error; once the permission
        // is granted, the shadow's device id comes back.
        assertEquals("", JniTool.getImei());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("860000000000001", JniTool.getImei());
    }

    @Test
    public void installedAppInfoAndAppList() throws Exception {
        PackageInfo info = install(PKG);
        info.versionName = "3.1";
        info.versionCode = 31;
        info.firstInstallTime = 1000L;
        info.signatures = new Signature[] {new Signature("0a0b")};
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("com.garsadex.easyapp.version", "easy-1");

        // An installed package gives code 0 and a data object. Its signInfo holds one string per
        // signature, 64 hex digits here for the single signature. Next to it come the install
        // time, version code, version name and, as appMark, the meta-data value.
        JSONObject json = new JSONObject(JniTool.getAppInstalledInfo(PKG));
        assertEquals(0, json.getInt("code"));
        assertEquals("{\"signInfo\":[\"BEA0B72E71BFE7F15A88C25305BF96A9681E34D3AABE0C9A1B7093CB32D8FF05\"],"
                + "\"isInstalled\":true,\"installedTime\":1000,\"versionCode\":31,\"versionName\":\"3.1\",\"appMark\":\"easy-1\"}",
                json.getJSONObject("data").toString());
        json = new JSONObject(JniTool.getAppInstalledInfo("com.example.absent"));
        // An unknown package gives code 1 with isInstalled false, while an empty name gives an
        // empty string rather than JSON.
        assertEquals("1 false", json.getInt("code") + " " + json.getJSONObject("data").getBoolean("isInstalled"));
        assertEquals("", JniTool.getAppInstalledInfo(""));

        String apps = "[{\"packageID\":\"" + PKG + "\",\"isInstalled\":1},{\"packageID\":\"com.example.absent\",\"isInstalled\":0}]";
        // The input is the expected apps array with the isInstalled fields stripped.
        // convertAppList must add isInstalled 1 for the installed package and 0 for the absent
        // one, and pass the second, empty apps group through as well.
        String list = "{\"appList\":[{\"apps\":" + apps.replaceAll(",\"isInstalled\":\\d", "") + "},{\"apps\":[]}]}";
        assertEquals(apps, new JSONObject(JniTool.convertAppList(list)).getJSONArray("appList").getJSONObject(0)
                .getJSONArray("apps").toString());
        // An entry without packageID, a document without appList, and text that is not JSON each
        // come back exactly as given. In the first case even the PKG entry is left without
        // isInstalled.
        for (String unchanged : new String[] {"{\"appList\":[{\"apps\":[{\"packageID\":\"" + PKG + "\"},{\"x\":1}]}]}",
                "{\"other\":1}", "not json"}) {
            assertEquals(unchanged, JniTool.convertAppList(unchanged));
        }
    }

    @Test
    public void dnsListFallsBackToTheBrandDefault() throws Exception {
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), dns("0.0.0.0"));
        String[][] cases = {{"robolectric", "robolectric", "8.8.8.8;114.114.114.114"}, {"HUAWEI", "x", "114.114.114.114"},
                {"Xiaomi", "x", "8.8.8.8"}, {"vivo", "x", "8.8.8.8"}};
        for (String[] c : cases) {
            ShadowBuild.setBrand(c[0]);
            ShadowBuild.setManufacturer(c[1]);
            assertEquals(c[0], c[2], JniTool.getDnsList());
        }

        // On Wi-Fi only the Wi-Fi network's servers count.
        Network wifi = cm.getAllNetworks()[1];
        NetworkInfo wifiInfo = connected(ConnectivityManager.TYPE_WIFI);
        shadowOf(cm).addNetwork(wifi, wifiInfo);
        shadowOf(cm).setActiveNetworkInfo(wifiInfo);
        shadowOf(cm).setLinkProperties(wifi, dns("192.168.8.1"));
        // With DNS set on the active Wi-Fi network, its single server is returned and the brand
        // default no longer applies.
        assertEquals("192.168.8.1", JniTool.getDnsList());
    }

    @Test
    public void networkTypeDetailAndClientIps() throws Exception {
        Network mobile = cm.getActiveNetwork();
        Network wifi = cm.getAllNetworks()[1];
        // The type is 255 before any network has capabilities. Once the default network has
        // cellular transport with internet, the type is 1 and the detail is empty.
        assertEquals(255, JniTool.getNetworkType());
        shadowOf(cm).setNetworkCapabilities(mobile, internet(NetworkCapabilities.TRANSPORT_CELLULAR));
        shadowOf(cm).setNetworkCapabilities(wifi, internet(NetworkCapabilities.TRANSPORT_WIFI));
        assertEquals(1, JniTool.getNetworkType());
        assertEquals("", JniTool.getNetworkDetail());

        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("office");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        // The callback reporting Wi-Fi available moves JniTool to type 0, and the SSID becomes the
        // detail. The main looper is then idled to run anything queued on it.
        shadowOf(cm).getNetworkCallbacks().iterator().next().onAvailable(wifi);
        assertEquals(0, JniTool.getNetworkType());
        assertEquals("office", JniTool.getNetworkDetail());
        shadowOf(Looper.getMainLooper()).idle();

        LinkProperties lp = new LinkProperties();
        lp.addLinkAddress(new LinkAddress(InetAddress.getByName("10.1.2.3"), 24));
        lp.addLinkAddress(new LinkAddress(InetAddress.getByName("fd00::3"), 64));
        shadowOf(cm).setLinkProperties(mobile, lp);
        shadowOf(cm).addNetwork(wifi, connected(ConnectivityManager.TYPE_VPN));
        LinkProperties tunnel = new LinkProperties();
        tunnel.addLinkAddress(new LinkAddress(InetAddress.getByName("2.3.2.1"), 32));
        shadowOf(cm).setLinkProperties(wifi, tunnel);
        assertEquals("10.1.2.3;fd00:0:0:0:0:0:0:3", JniTool.getClientIps());
    }

    @Test
    public void installUninstallAndOpenApps() throws Exception {
        File apk = new File(app.getFilesDir(), "demo.apk");
        // A four-byte file at the path is enough: installApp with an existing path returns 0 and
        // opens one installer session. A missing file or no path returns 1.
        Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4});
        assertEquals(0, code(JniTool.installApp("{\"path\":\"" + apk.getPath() + "\"}")));
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
        assertEquals(1, code(JniTool.installApp("{\"path\":\"" + apk.getPath() + ".missing\"}")));
        assertEquals(1, code(JniTool.installApp("{}")));

        install(PKG);
        assertEquals(0, code(JniTool.unInstallApp(PKG)));
        // The installer waits for the user: its confirmation screen is started.
        Intent confirm = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", PKG, null));
        // The shadow installer's status receiver is fired with pending-user-action and the
        // confirmation intent, then the looper is idled so JniTool's handling of that status runs.
        shadowOf(app.getPackageManager().getPackageInstaller()).getLastUninstalledStatusReceiver(PKG).sendIntent(app, 0,
                new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                        .putExtra(Intent.EXTRA_INTENT, confirm), null, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent confirmation = shadowOf(app).getNextStartedActivity();
        assertEquals(confirm.getData(), confirmation.getData());
        // JniTool starts the confirmation itself with FLAG_ACTIVITY_NEW_TASK, which Android
        // requires when an activity is started from a non-activity context.
        assertTrue((confirmation.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(1, code(JniTool.unInstallApp("com.example.absent")));

        // With no launcher activity, openApp returns 1. After a MAIN/LAUNCHER filter is added, it
        // returns 0 and starts that activity in a new task.
        assertEquals(1, code(JniTool.openApp(PKG)));
        ComponentName main = new ComponentName(PKG, PKG + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        assertEquals(0, code(JniTool.openApp(PKG)));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(main, started.getComponent());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void toastsAreShownOnTheMainThread() {
        assertTrue(JniTool.showToast("Title", "Body", Toast.LENGTH_LONG, true));
        // showToast returns true at once but posts the toast to the main looper, so none is shown
        // until the looper is idled.
        assertEquals(0, ShadowToast.shownToastCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Title\nBody", ShadowToast.getTextOfLatestToast());
        // Passing true centres the toast. An empty title leaves only the body, without the
        // newline.
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
        JniTool.showToast("", "Body only", Toast.LENGTH_SHORT, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Body only", ShadowToast.getTextOfLatestToast());

        // Two toasts are already shown, and after these three calls the count is only 3. So just
        // the valid JSON produced a toast, its text built from appName, host and port; the
        // malformed and empty inputs showed nothing.
        assertTrue(JniTool.showNetForbidToast("{\"appName\":\"浏览器\",\"host\":\"10.0.0.1\",\"port\":443}"));
        JniTool.showNetForbidToast("not json");
        JniTool.showNetForbidToast("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("网络访问受限\n应用浏览器访问10.0.0.1:443被禁止", ShadowToast.getTextOfLatestToast());

        // After the reset, without the SDK's context, showToast returns false instead of posting.
        SdkTestSupport.resetSdk();
        assertFalse(JniTool.showToast("Title", "Body", Toast.LENGTH_SHORT, false));
    }

    /**
     * Registers a bare package and returns the manager's internal record, so fields the caller
     * sets afterwards are what JniTool sees.
     */
    private PackageInfo install(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        shadowOf(app.getPackageManager()).installPackage(info);
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(name);
    }

    /**
     * Builds network capabilities with one transport plus the internet capability.
     */
    static NetworkCapabilities internet(int transport) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        return caps;
    }

    /**
     * Builds a connected, available NetworkInfo of the given legacy type.
     */
    private static NetworkInfo connected(int type) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    }

    private static LinkProperties dns(String server) throws Exception {
        LinkProperties lp = new LinkProperties();
        lp.addDnsServer(InetAddress.getByName(server));
        return lp;
    }

    /**
     * Reads the code field of a JniTool JSON reply; a reply that is not JSON throws and fails the
     * test.
     */
    private static int code(String json) throws Exception {
        return new JSONObject(json).getInt("code");
    }
}
