/*
 * Exercises the device facts VpnCommon reports, its address conversion and local encryption, and
 * PublicKeyEntery's key lookup. setUp loads the test keystore, keeps its "app" certificate and
 * installs it as the app's signature. This makes the keystore path and the app-signature path give
 * the same keys. PublicKeyEntery caches both keys in static fields, so they are cleared before and
 * after each test to keep one test's key out of the next.
 */
package com.garsadex.ssl.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.Signature;
import android.net.wifi.*;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.security.*;
import java.security.cert.Certificate;
import java.util.HexFormat;

/** Device facts, the keys (PublicKeyEntery) and the local encryption of VpnCommon. */
@RunWith(RobolectricTestRunner.class)
public class VpnCommonTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private String jks;
    private Certificate cert;

    @Before
    public void setUp() throws Exception {
        // Cleared at the start too, so a key cached before this class ran cannot survive into its
        // first test.
        clearCachedKeys();
        jks = new File(getClass().getResource("/garsadex-test.jks").toURI()).getPath();
        KeyStore store = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(jks)) {
            store.load(in, "garsadex".toCharArray());
        }
        cert = store.getCertificate("app");
        // The app signature is the certificate's encoded form, so getPublicKey(app) sees the same
        // public key as the keystore.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(cert.getEncoded())};
    }

    @After
    public void clearCachedKeys() {
        // The caches are reset by field name through reflection, so renaming those fields breaks
        // this reset.
        ReflectionHelpers.setStaticField(PublicKeyEntery.class, "sPublicKey", null);
        ReflectionHelpers.setStaticField(PublicKeyEntery.class, "sCryptoKey", null);
    }

    @Test
    public void hardwareIdModelAndMac() {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        // Android reports this MAC when the real one is hidden; it comes back as all zeros joined
        // by dashes.
        shadowOf(wifiInfo).setMacAddress("02:00:00:00:00:00");
        assertEquals("00-00-00-00-00-00", VpnCommon.getMacAddressByContext(app));
        shadowOf(wifiInfo).setMacAddress("aa:bb:cc:dd:ee:ff");
        // A real MAC is returned unchanged.
        assertEquals("aa:bb:cc:dd:ee:ff", VpnCommon.getMacAddressByContext(app));
        assertEquals("6424E2DCE251D76B3113DFA5A4B7D2D2", VpnCommon.getHardwareIdByContext(app));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "sys-id");
        // The hardware ID changes once an Android ID is set, and again below once a device ID is
        // set.
        assertEquals("1A75E217B4178D9B3D19C4596FA93666", VpnCommon.getHardwareIdByContext(app));
        ShadowTelephonyManager tm = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        tm.setDeviceId("dev-1");
        assertEquals("1A6FD60A34F639EEE11BF9E6B9689441", VpnCommon.getHardwareIdByContext(app));
        tm.setReadPhoneStatePermission(false);
        // With phone-state permission refused, the result goes back to the value computed from the
        // Android ID alone.
        assertEquals("ANDROID_ID when the device id is refused", "1A75E217B4178D9B3D19C4596FA93666",
                VpnCommon.getHardwareIdByContext(app));
        // A null context gives null rather than an exception.
        assertNull(VpnCommon.getHardwareIdByContext(null));

        ShadowBuild.setModel("Pixel 9");
        // The model is returned encoded rather than as plain text, with a trailing newline.
        assertEquals("UGl4ZWwgOQ==\n", VpnCommon.getModelByContext(app));
    }

    @Test
    public void encapsulationAppAndAddresses() {
        assertFalse(VpnCommon.isEncapsulationApp(app));
        Bundle meta = new Bundle();
        meta.putString("com.garsadex.easyapp.version", "");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        // An empty version string does not count; only a non-empty value marks an encapsulated
        // app.
        assertFalse(VpnCommon.isEncapsulationApp(app));
        meta.putString("com.garsadex.easyapp.version", "2.1");
        assertTrue(VpnCommon.isEncapsulationApp(app));

        // Octets pack big-endian: 10<<24 | 0<<16 | 1<<8 | 2 = 0x0A000102.
        assertEquals(0x0A000102L, VpnCommon.ipToLong("10.0.1.2"));
        assertEquals("10.0.1.2", VpnCommon.longToIP(0x0A000102L));
        // The highest address must survive the round trip through a long.
        assertEquals("255.255.255.255", VpnCommon.longToIP(VpnCommon.ipToLong("255.255.255.255")));
        // A leading dot, three octets, an empty octet or a non-numeric octet each give -1.
        for (String bad : new String[] {".1.2.3", "1.2.3", "1..2.3", "1.2.3.x"}) {
            assertEquals(bad, -1, VpnCommon.ipToLong(bad));
        }
    }

    @Test
    public void keysFromKeystoreAndAppSignature() throws Exception {
        HexFormat hex = HexFormat.of().withUpperCase();
        // Expected values are built here independently: the public key as upper-case hex of its
        // encoding.
        String publicKey = hex.formatHex(cert.getPublicKey().getEncoded());
        // The crypt key is the first 16 characters of the upper-case hex MD5 of that hex string.
        String cryptKey = hex.formatHex(MessageDigest.getInstance("MD5").digest(publicKey.getBytes())).substring(0, 16);
        assertEquals(publicKey, PublicKeyEntery.getPublicKey(jks, "garsadex", "app"));
        assertEquals(cryptKey, PublicKeyEntery.getCryptKey(jks, "garsadex", "app"));
        assertNull(PublicKeyEntery.getPublicKey(jks, "wrong", "app"));
        assertNull(PublicKeyEntery.getPublicKey(jks, "garsadex", "other"));
        // A wrong password or alias gives null but a missing keystore file gives an empty string,
        // so callers meet both.
        assertEquals("", PublicKeyEntery.getPublicKey(jks + ".missing", "garsadex", "app"));
        // The app-signature path must give the same keys as the keystore.
        assertEquals(publicKey, PublicKeyEntery.getPublicKey(app));
        assertEquals(cryptKey, PublicKeyEntery.getCryptKey(app));
    }

    @Test
    public void localEncryptionRoundTrip() {
        String secret = VpnCommon.encryptInfo("user:密码", app);
        assertNotEquals("", secret);
        // Two encryptions of the same text differ, so the output is not deterministic.
        assertNotEquals(secret, VpnCommon.encryptInfo("user:密码", app));
        assertEquals("user:密码", VpnCommon.decryptInfo(secret, app));
        // A damaged ciphertext, or one made with another key, decrypts to an empty string rather
        // than throwing.
        assertEquals("", VpnCommon.decryptInfo(secret.substring(1), app));
        assertEquals("", VpnCommon.decryptInfo(VpnCommon.encrypt("user:密码", "other key"), app));
        // Empty input encrypts to empty, and null decrypts to empty.
        assertEquals("", VpnCommon.encryptInfo("", app));
        assertEquals("", VpnCommon.decryptInfo(null, app));
    }
}
