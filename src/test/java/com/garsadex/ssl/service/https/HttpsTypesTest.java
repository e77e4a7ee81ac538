/*
 * Checks three small HTTPS types without a server. SSLSession turns a PEM string into an X509
 * certificate, CertType maps integer codes, and FileInfo flattens into two parallel arrays of keys
 * and values.
 */
package com.garsadex.ssl.service.https;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class HttpsTypesTest {

    @Test
    public void serverCertificateFromPem() throws Exception {
        KeyStore store = KeyStore.getInstance("JKS");
        // The certificate comes from a JKS keystore on the test classpath; it is Base64-encoded
        // with MIME line breaks and wrapped in PEM markers, and SSLSession must parse it back to
        // an equal certificate.
        try (FileInputStream in = new FileInputStream(new File(getClass().getResource("/garsadex-test.jks").toURI()))) {
            store.load(in, "garsadex".toCharArray());
        }
        Certificate cert = store.getCertificate("app");
        String pem = Base64.getMimeEncoder().encodeToString(cert.getEncoded());
        assertEquals(cert, new SSLSession(wrap(pem), "sha256").getX509Certificate());
        // Invalid certificate content, an empty string and the no-argument constructor all give
        // null rather than throwing.
        assertNull(new SSLSession(wrap("AAAA"), "").getX509Certificate());
        assertNull(new SSLSession("", "").getX509Certificate());
        assertNull(new SSLSession().getX509Certificate());
    }

    @Test
    public void certTypeCodesAndFileInfoArrays() {
        for (int code = -4; code <= 1; code++) {
            // Every code from -4 to -1 maps to CERT_TYPE_NONE, 0 to CERT_TYPE_BUS and 1 to
            // CERT_TYPE_GM; -5 and 2 lie outside and throw.
            assertEquals(code < 0 ? CertType.CERT_TYPE_NONE : code == 0 ? CertType.CERT_TYPE_BUS : CertType.CERT_TYPE_GM,
                    CertType.valueOf(code));
        }
        for (int bad : new int[] {-5, 2}) {
            try {
                CertType.valueOf(bad);
                fail("no error for " + bad);
            } catch (IllegalArgumentException expected) {
            }
        }

        File file = new File("upload.bin");
        // setFileBoundary replaces the constructor's boundary, the null extra body becomes empty
        // and the path is absolute; the TreeMap sorts the keys so the string comparison does not
        // depend on array order.
        String[][] arrays = new FileInfo(file, null, "text/plain", "b1").setFileBoundary("b2").toArrays();
        TreeMap<String, String> map = new TreeMap<>();
        for (int i = 0; i < arrays[0].length; i++) {
            map.put(arrays[0][i], arrays[1][i]);
        }
        assertEquals("{file.extrabody=, file.part=b2, file.pathname=" + file.getAbsolutePath() + ", file.type=text/plain}",
                map.toString());
    }

    private static String wrap(String base64) {
        return "-----BEGIN CERTIFICATE-----\n" + base64 + "\n-----END CERTIFICATE-----\n";
    }
}
