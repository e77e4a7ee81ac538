package com.garsadex.ssl.service.https;

/**
 * 证书校验接口
 */
public interface CertificateVerifier {
    /**
     * @return true to accept the server's certificate
     */
    boolean verify(SSLSession session);
}
