/*
 * Holds a peer certificate string and a message digest string, and can parse the certificate into
 * an X509Certificate; the no-argument constructor leaves both fields null.
 */
package com.garsadex.ssl.service.https;

import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * This class is just Java-Bean class for SSL session.
 * 
 */
public class SSLSession {
    private static final String TAG = "SSLSession";
    private String mX509;
    private String mMessageDigest;

    public SSLSession() {
    }
    public SSLSession(String x509, String messageDigest) {
        mX509 = x509;
        mMessageDigest = messageDigest;
    }
    
    /**
     * Parses mX509 as X.509 from its default-charset bytes; empty input or a CertificateException
     * is logged and yields null, so callers must check for null.
     */
    public X509Certificate getX509Certificate() {
        if (TextUtils.isEmpty(mX509)) {
            Log.error(TAG, "mX509 is invalid");
            return null;
        }
        
        InputStream in = new ByteArrayInputStream(mX509.getBytes());
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return (X509Certificate) cf
                    .generateCertificate(in);
        } catch (CertificateException e) {
            Log.error(TAG, "Create X509 cert fail.", e);
            return null;
        }
    }
    
    public String getMessageDigest() {
        return mMessageDigest;
    }
}
