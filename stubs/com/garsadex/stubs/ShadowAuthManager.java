// Stands in for the native half of ssl/service/auth/AuthManager (the engine's auth in the JNI
// library): auth steps are HTTP posts to SFConstants.AUTH_PATH_* on the server (the stand-in is
// VpnServerStandIn), results go back through AuthManager's own dispatch* methods; after a login the
// engine fetches the login configuration, policy and resource list and hands them to
// SystemConfiguration and VpnResourceProvider. RSA through java.security.
package com.garsadex.stubs;

import com.garsadex.sdk.base.SFConstants;
import com.garsadex.sdk.base.SFErrorCode;
import com.garsadex.ssl.service.auth.AuthManager;
import com.garsadex.ssl.service.setting.SystemConfiguration;
import com.garsadex.vpn.business.VpnResourceProvider;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPublicKeySpec;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Shadow of AuthManager's native methods. Auth types with a path: 1 password, 2 certificate,
 * 8 SMS, 0x20 token, 0x800 ticket, 100 twfid; any other type is refused (false). A later step
 * of a type sends the parameters of that type's earlier steps too, its own overriding them (so a
 * step with only svpn_rand_code reuses the name and password). A step of the session (the server
 * gave a twfid) sends it as cookie TWFID. A ticket step sends the SDK's AuthManager.AUTH_TICKET_KEY
 * under the server's name, svpn_ticket.
 */
@Implements(AuthManager.class)
public class ShadowAuthManager {
    private static final String TAG = "ShadowAuthManager";

    /** Files the login writes into the app's files dir. */
    public static final String CONFIG_FILE = "engine_conf.xml";
    public static final String POLICY_FILE = "engine_policy.xml";
    public static final String RCLIST_FILE = "engine_rclist.xml";

    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 60_000;
    private static final int TYPE_LOGIN_CONF = 2;
    private static final int TYPE_POLICY = 3;

    @RealObject
    private AuthManager mRealAuthManager;

    /** The server path of an auth type; null when the engine has none. */
    static String pathOf(int authType) {
        switch (authType) {
            case 0x00000001:
                return SFConstants.AUTH_PATH_PASSWORD;
            case 0x00000002:
                return SFConstants.AUTH_PATH_CERTIFICATE;
            case 0x00000008:
                return SFConstants.AUTH_PATH_SMS1;
            case 0x00000020:
                return SFConstants.AUTH_PATH_TOKEN;
            case 0x00000800:
                return SFConstants.AUTH_PATH_TICKET;
            case 100:
                return SFConstants.AUTH_PATH_TWFID;
            default:
                return null;
        }
    }

    @Implementation
    protected boolean nativeInitAuthInfo(String url, String[] keys, String[] values) {
        Engine.start();
        Engine.setAuthUrl(url);
        return url != null;
    }

    @Implementation
    protected boolean nativeStartAuth(final int type, String[] k, String[] v) {
        final String path = pathOf(type);
        if (path == null || k == null || v == null || k.length != v.length) {
            return false;
        }
        Map<String, String> step = new LinkedHashMap<>();
        for (int i = 0; i < k.length; i++) {
            step.put(k[i], v[i]);
        }
        final Map<String, String> params = Engine.mergeStepParams(type, step);
        if (type == 0x00000800) {
            params.put(VpnServerStandIn.PARAM_TICKET, params.remove(AuthManager.AUTH_TICKET_KEY));
        }
        final String url = Engine.getAuthUrl();
        final String twfid = Engine.getTwfid();
        final Engine.AuthAttempt attempt = new Engine.AuthAttempt();
        Engine.startAttempt(attempt);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runAuth(attempt, type, url, path, params, twfid);
                } finally {
                    Engine.attemptDone(attempt);
                }
            }
        }, "engine-auth-" + type);
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    private void runAuth(Engine.AuthAttempt attempt, int type, String url, String path,
                         Map<String, String> params, String twfid) {
        if (url == null) {
            dispatchFailed(attempt, type, SFErrorCode.SF_ERROR_AUTH_INIT_ERROR.value(), "auth info not initialised");
            return;
        }
        JSONObject reply;
        try {
            String body = request(attempt, "POST", url + path, formEncode(params), twfid);
            reply = new JSONObject(body);
        } catch (EngineHttpException e) {
            dispatchFailed(attempt, type, e.code, e.getMessage());
            return;
        } catch (JSONException e) {
            dispatchFailed(attempt, type, SFErrorCode.SF_ERROR_OTHER_ERROR.value(), "bad reply: " + e.getMessage());
            return;
        }

        String result = reply.optString(VpnServerStandIn.KEY_RESULT);
        int code = reply.optInt(VpnServerStandIn.KEY_CODE, SFErrorCode.SF_ERROR_OTHER_ERROR.value());
        String notes = reply.optString(VpnServerStandIn.KEY_NOTES);
        String newTwfid = reply.optString(VpnServerStandIn.KEY_TWFID, null);

        if (VpnServerStandIn.RESULT_NEXT.equals(result)) {
            synchronized (attempt) {
                if (attempt.isCancelled()) {
                    return;
                }
                Engine.setSession(newTwfid, false);
                callDispatch("dispatchShouldNextAuth",
                        ClassParameter.from(int.class, type),
                        ClassParameter.from(int.class, reply.optInt(VpnServerStandIn.KEY_NEXT_AUTH)));
            }
            return;
        }
        if (!VpnServerStandIn.RESULT_SUCCESS.equals(result)) {
            dispatchFailed(attempt, type, code, notes);
            return;
        }

        // The session's documents, fetched with the new twfid before success is told.
        String[] paths;
        try {
            paths = fetchDocuments(attempt, url, newTwfid);
        } catch (EngineHttpException e) {
            dispatchFailed(attempt, type, e.code, e.getMessage());
            return;
        }
        String ticket = reply.optString(VpnServerStandIn.KEY_TICKET, "");
        int ticketEnable = reply.optInt(VpnServerStandIn.KEY_TICKET_ENABLE);
        AuthManager.AuthResult authResult = new AuthManager.AuthResult(type, code, notes, newTwfid,
                reply.optString(VpnServerStandIn.KEY_TIME), ticketEnable,
                reply.optInt(VpnServerStandIn.KEY_TICKET_TYPE),
                reply.optInt(VpnServerStandIn.KEY_PWD_POLICY_MASK),
                reply.optString(VpnServerStandIn.KEY_AWORK_VER),
                reply.optString(VpnServerStandIn.KEY_AWORK_STD_VER));
        synchronized (attempt) {
            if (attempt.isCancelled()) {
                return;
            }
            Engine.setSession(newTwfid, true);
            Engine.setTicket(ticket.isEmpty() ? null : ticket, String.valueOf(ticketEnable));
            SystemConfiguration.getInstance().loadConfig(TYPE_LOGIN_CONF, paths[0]);
            SystemConfiguration.getInstance().loadConfig(TYPE_POLICY, paths[1]);
            ReflectionHelpers.callInstanceMethod(VpnResourceProvider.getInstance(), "initRclistXml",
                    ClassParameter.from(String.class, paths[2]));
            callDispatch("dispatchAuthSuccess",
                    ClassParameter.from(int.class, type),
                    ClassParameter.from(AuthManager.AuthResult.class, authResult));
        }
    }

    /** Fetches the login configuration, policy and resource list into files; their paths. */
    private String[] fetchDocuments(Engine.AuthAttempt attempt, String url, String twfid) throws EngineHttpException {
        File dir = new File(VpnResourceProvider.getInstance().getFilesDirPath());
        String[][] documents = {
                {VpnServerStandIn.PATH_CONF, CONFIG_FILE},
                {VpnServerStandIn.PATH_POLICY, POLICY_FILE},
                {VpnServerStandIn.PATH_RCLIST, RCLIST_FILE},
        };
        String[] paths = new String[documents.length];
        for (int i = 0; i < documents.length; i++) {
            String xml = request(attempt, "GET", url + documents[i][0], null, twfid);
            File file = new File(dir, documents[i][1]);
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(xml.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new EngineHttpException(SFErrorCode.SF_ERROR_OTHER_ERROR.value(),
                        "cannot write " + file + ": " + e);
            }
            paths[i] = file.getAbsolutePath();
        }
        return paths;
    }

    private void dispatchFailed(Engine.AuthAttempt attempt, int type, int code, String notes) {
        synchronized (attempt) {
            if (attempt.isCancelled()) {
                return;
            }
            callDispatch("dispatchAuthFailed",
                    ClassParameter.from(int.class, type),
                    ClassParameter.from(int.class, code),
                    ClassParameter.from(String.class, notes));
        }
    }

    private void callDispatch(String method, ClassParameter<?>... parameters) {
        ReflectionHelpers.callInstanceMethod(mRealAuthManager, method, parameters);
    }

    @Implementation
    protected String nativeGetTwfid() {
        return Engine.getTwfid();
    }

    @Implementation
    protected void nativeCancel() {
        Engine.cancelAttempt();
    }

    /** Cancels any step in flight, tells the server (logout) and forgets the session. */
    @Implementation
    protected void nativeQuit() {
        Engine.cancelAttempt();
        String url = Engine.getAuthUrl();
        String twfid = Engine.getTwfid();
        if (url != null && twfid != null) {
            try {
                request(new Engine.AuthAttempt(), "POST", url + VpnServerStandIn.PATH_LOGOUT, "", twfid);
            } catch (EngineHttpException e) {
                System.err.println(TAG + ": logout failed: " + e.getMessage());
            }
        }
        Engine.endSession();
    }

    @Implementation
    protected long nativeCreateGlobalListener() {
        Engine.start();
        return Engine.addListener();
    }

    @Implementation
    protected void nativeDestroyGlobalListener(long nativeListenerPtr) {
        Engine.removeListener(nativeListenerPtr);
    }

    /**
     * RSA/ECB/PKCS1Padding of src (with "_" + eFlag appended when eFlag is not empty) under the
     * key (hex modulus, exponent); the cipher text as lower-case hex, null when it cannot be made.
     */
    @Implementation
    protected String nativeRSAEncryptWithKeyAndExponet(String src, String eFlag, String modulus, int exponent) {
        try {
            String plain = (eFlag == null || eFlag.isEmpty()) ? src : src + "_" + eFlag;
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(new BigInteger(modulus, 16), BigInteger.valueOf(exponent)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return VpnServerStandIn.bytesToHex(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            System.err.println(TAG + ": rsa encrypt failed: " + e);
            return null;
        }
    }

    // ---------------------------------------------------------------- HTTP

    /** A failed exchange with the server, with the engine's error code for it. */
    static final class EngineHttpException extends Exception {
        final int code;

        EngineHttpException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * One request; the body of a 200 answer as text. Connect failures, timeouts and TLS failures
     * map to the curl-style codes of SFErrorCode (7, 28, 35); any other status to 4001.
     */
    private static String request(Engine.AuthAttempt attempt, String method, String url, String form, String twfid)
            throws EngineHttpException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection instanceof HttpsURLConnection) {
                // The engine takes the gateway's certificate as it comes (self-signed appliances).
                HttpsURLConnection https = (HttpsURLConnection) connection;
                https.setSSLSocketFactory(trustingContext().getSocketFactory());
                https.setHostnameVerifier((hostname, session) -> true);
            }
            if (!attempt.use(connection::disconnect)) {
                throw new EngineHttpException(SFErrorCode.SF_ERROR_OTHER_ERROR.value(), "cancelled");
            }
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(method);
            if (twfid != null) {
                connection.setRequestProperty("Cookie", VpnServerStandIn.COOKIE_TWFID + "=" + twfid);
            }
            if (form != null) {
                byte[] data = form.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(data);
                }
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new EngineHttpException(SFErrorCode.SF_ERROR_OTHER_ERROR.value(),
                        "HTTP " + status + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (ConnectException e) {
            throw new EngineHttpException(SFErrorCode.SF_ERROR_CODE_CONNECT_SERVER.value(), String.valueOf(e));
        } catch (SocketTimeoutException e) {
            throw new EngineHttpException(SFErrorCode.SF_ERROR_CODE_CONNECT_TIME_OUT.value(), String.valueOf(e));
        } catch (SSLException e) {
            throw new EngineHttpException(SFErrorCode.SF_ERROR_CODE_SSL_CONNECT_ERROR.value(), String.valueOf(e));
        } catch (IOException e) {
            throw new EngineHttpException(SFErrorCode.SF_ERROR_CODE_CONNECT_SERVER.value(), String.valueOf(e));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static SSLContext trustingContext() throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] {new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, new SecureRandom());
            return context;
        } catch (Exception e) {
            throw new IOException("no TLS context", e);
        }
    }

    private static String formEncode(Map<String, String> params) {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(),
                            StandardCharsets.UTF_8));
        }
        return form.toString();
    }
}
