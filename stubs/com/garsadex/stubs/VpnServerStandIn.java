// Stands in for the VPN server (the gateway the SDK's native engine logs in to), which is not
// available here: an HTTP and an HTTPS server on 127.0.0.1 with the login, captcha, SMS, ticket,
// configuration, policy and resource-list endpoints, an /echo endpoint for the HTTP stand-ins, and
// the UDP tunnel probe answer on 127.0.0.1:1111.
package com.garsadex.stubs;

import com.garsadex.sdk.base.SFConstants;
import com.garsadex.sdk.base.SFErrorCode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The VPN server the tests log in to. One user ({@link #USER_NAME} / {@link #USER_PASSWORD}).
 * Every reply is computed from the request and the server's state (sessions, the current captcha
 * and SMS codes, the last ticket, the key pair, the toggles the test set).
 *
 * <p>Login replies (all auth paths, HTTP 200, {@code application/json}) are one JSON object:
 * {@code result} ("success", "next" or "failed"), {@code code} (1000 on success/next, else the
 * SFErrorCode value), {@code notes}, {@code nextAuth} (AuthType value of the next step, 0 when
 * none), {@code twfid}, {@code ticket}, {@code ticketEnable} (0/1), {@code ticketType},
 * {@code pwdPolicyMask}, {@code time} (server epoch seconds), {@code aWorkVer},
 * {@code aWorkStdVer}. A reply that carries a twfid also sets the cookie {@code TWFID}.
 *
 * <p>Requests that belong to a session carry the twfid as cookie {@code TWFID} (or parameter
 * {@code twfid}). A user has one session: a new complete login ends the earlier one. The policy
 * and resource list are served only to a logged-in session; the login configuration to anyone.
 */
public final class VpnServerStandIn {

    /** The one user. */
    public static final String USER_NAME = "tester";
    public static final String USER_PASSWORD = "Passw0rd!";

    /** The certificate of the HTTPS server: CN=localhost, SAN dns:localhost, ip:127.0.0.1. */
    public static final String KEYSTORE_RESOURCE = "/vpn-server.p12";
    public static final String KEYSTORE_PASSWORD = "standin-vpn";
    public static final String KEYSTORE_ALIAS = "vpn-server";

    public static final String HOST = "127.0.0.1";
    /** The tunnel probe's fixed UDP port (DTGarsadexTunnelSocket). */
    public static final int PROBE_PORT = 1111;
    public static final String PROBE_ONLINE = "0";
    public static final String PROBE_OFFLINE = "1";

    /** Paths besides SFConstants.AUTH_PATH_*. */
    public static final String PATH_CONF = "/por/conf.csp";
    public static final String PATH_POLICY = "/por/policy.csp";
    public static final String PATH_RCLIST = "/por/rclist.csp";
    public static final String PATH_LOGOUT = "/por/logout.csp";
    public static final String PATH_ECHO = "/echo";

    /** Request parameters besides SFConstants.AUTH_KEY_*. */
    public static final String PARAM_TICKET = "svpn_ticket";
    public static final String PARAM_TWFID = "twfid";
    public static final String COOKIE_TWFID = "TWFID";

    /** Keys of the login reply. */
    public static final String KEY_RESULT = "result";
    public static final String KEY_CODE = "code";
    public static final String KEY_NOTES = "notes";
    public static final String KEY_NEXT_AUTH = "nextAuth";
    public static final String KEY_TWFID = "twfid";
    public static final String KEY_TICKET = "ticket";
    public static final String KEY_TICKET_ENABLE = "ticketEnable";
    public static final String KEY_TICKET_TYPE = "ticketType";
    public static final String KEY_PWD_POLICY_MASK = "pwdPolicyMask";
    public static final String KEY_TIME = "time";
    public static final String KEY_AWORK_VER = "aWorkVer";
    public static final String KEY_AWORK_STD_VER = "aWorkStdVer";
    public static final String RESULT_SUCCESS = "success";
    public static final String RESULT_NEXT = "next";
    public static final String RESULT_FAILED = "failed";

    /** Values of the login reply. */
    public static final int CODE_OK = SFErrorCode.SF_ERROR_CODE_NONE.value();
    public static final int CODE_CAPTCHA_WRONG = SFErrorCode.SF_ERROR_GRAPHIC_VERIFICATION_CODE.value();
    public static final int AUTH_TYPE_SMS = 8;
    public static final int TICKET_TYPE = 1;
    public static final String SERVER_VERSION = "M7.6.8R2";
    public static final String SERVER_STD_VERSION = "7.6.8";
    public static final int CAPTCHA_LENGTH = 4;
    public static final int SMS_LENGTH = 6;

    private static final int RSA_BITS = 2048;
    private static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /** Captcha image geometry: one cell per digit, digit d drawn as d + 1 dark bars. */
    private static final int CAPTCHA_CELL = 24;
    private static final int CAPTCHA_MARGIN = 4;
    private static final int CAPTCHA_HEIGHT = 20;
    private static final int CAPTCHA_DARK = 0xFF202020;
    private static final int CAPTCHA_LIGHT = 0xFFFFFFFF;

    /** One rule of the EMM NetworkWhiteList in the policy. */
    public static final class WhiteListRule {
        public final String host;
        public final String isResolved;

        public WhiteListRule(String host, String isResolved) {
            this.host = host;
            this.isResolved = isResolved;
        }
    }

    /** One {@code <Rc host port proto/>} of the resource list. */
    public static final class Rc {
        public final String host;
        public final String port;
        public final int proto;

        public Rc(String host, String port, int proto) {
            this.host = host;
            this.port = port;
            this.proto = proto;
        }
    }

    private static final class Session {
        final String user;
        boolean loggedIn;

        Session(String user, boolean loggedIn) {
            this.user = user;
            this.loggedIn = loggedIn;
        }
    }

    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, Session> mSessions = new HashMap<>();
    private final List<String> mRequests = new CopyOnWriteArrayList<>();

    private HttpServer mHttp;
    private HttpsServer mHttps;
    private ExecutorService mExecutor;
    private DatagramSocket mProbeSocket;
    private Thread mProbeThread;
    private KeyPair mKeyPair;

    // Toggles (guarded by this).
    private boolean mCaptchaRequired;
    private boolean mSmsRequired;
    private boolean mTicketEnabled = true;
    private String mEFlag;
    private long mAuthDelayMillis;
    private List<WhiteListRule> mRules = new ArrayList<>();
    private List<Rc> mResources = new ArrayList<>();

    // Codes the server made (guarded by this).
    private String mCaptchaCode;
    private String mSmsCode;
    private String mLastTicket;
    private int mLoginCount;

    public VpnServerStandIn() {
        mEFlag = randomHex(4);
    }

    // ---------------------------------------------------------------- lifecycle

    /**
     * Starts the HTTP and HTTPS servers on ephemeral ports of 127.0.0.1 and the UDP probe
     * responder on 127.0.0.1:1111. The RSA key pair of the login configuration is generated on
     * first use (the configuration, a password check or a key getter).
     * When port 1111 is taken (another test JVM), the probe responder is left out and
     * {@link #isProbeListening()} says so.
     */
    public synchronized VpnServerStandIn start() throws Exception {
        if (mHttp != null) {
            throw new IllegalStateException("already started");
        }
        mExecutor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "vpn-server-standin");
            thread.setDaemon(true);
            return thread;
        });
        InetAddress loopback = InetAddress.getByName(HOST);
        mHttp = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        mHttps = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        mHttps.setHttpsConfigurator(new HttpsConfigurator(createServerSslContext()));
        mHttp.createContext("/", this::handle);
        mHttps.createContext("/", this::handle);
        mHttp.setExecutor(mExecutor);
        mHttps.setExecutor(mExecutor);
        mHttp.start();
        mHttps.start();
        startProbe(loopback);
        return this;
    }

    /** Stops all three listeners; sessions and codes are dropped with the instance. */
    public synchronized void stop() {
        if (mHttp != null) {
            mHttp.stop(0);
            mHttps.stop(0);
            mExecutor.shutdownNow();
            mHttp = null;
            mHttps = null;
        }
        if (mProbeSocket != null) {
            mProbeSocket.close();
            try {
                mProbeThread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mProbeSocket = null;
            mProbeThread = null;
        }
    }

    private static KeyStore loadKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = VpnServerStandIn.class.getResourceAsStream(KEYSTORE_RESOURCE)) {
            if (in == null) {
                throw new IOException("keystore not on the classpath: " + KEYSTORE_RESOURCE);
            }
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        return keyStore;
    }

    /** The HTTPS server's certificate. */
    public static X509Certificate getCertificate() throws Exception {
        return (X509Certificate) loadKeyStore().getCertificate(KEYSTORE_ALIAS);
    }

    private SSLContext createServerSslContext() throws Exception {
        KeyStore keyStore = loadKeyStore();
        // The first TLS provider: under Robolectric that is Conscrypt, and the JDK's own SunJSSE
        // cannot start there (its EC group table fails against Conscrypt's EC parameters).
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, mRandom);
        return context;
    }

    // ---------------------------------------------------------------- getters

    /** "http://127.0.0.1:port". */
    public synchronized String getUrl() {
        return "http://" + HOST + ":" + getPort();
    }

    /** "https://127.0.0.1:port". */
    public synchronized String getHttpsUrl() {
        return "https://" + HOST + ":" + getHttpsPort();
    }

    public synchronized int getPort() {
        return mHttp.getAddress().getPort();
    }

    public synchronized int getHttpsPort() {
        return mHttps.getAddress().getPort();
    }

    public synchronized boolean isProbeListening() {
        return mProbeSocket != null;
    }

    /** The private key whose public half the login configuration publishes. */
    public synchronized PrivateKey getRsaPrivateKey() {
        return keyPair().getPrivate();
    }

    public synchronized RSAPublicKey getRsaPublicKey() {
        return (RSAPublicKey) keyPair().getPublic();
    }

    private synchronized KeyPair keyPair() {
        if (mKeyPair == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(RSA_BITS, mRandom);
                mKeyPair = generator.generateKeyPair();
            } catch (Exception e) {
                throw new IllegalStateException("no RSA key pair", e);
            }
        }
        return mKeyPair;
    }

    /** The RSA_ENCRYPT_KEY the login configuration publishes (upper-case hex modulus). */
    public synchronized String getRsaModulusHex() {
        return getRsaPublicKey().getModulus().toString(16).toUpperCase(Locale.ROOT);
    }

    /** Decrypts a hex RSA/ECB/PKCS1Padding cipher text made with the published key (UTF-8 text). */
    public String decryptRsaHex(String hex) throws Exception {
        Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, getRsaPrivateKey());
        return new String(cipher.doFinal(hexToBytes(hex)), StandardCharsets.UTF_8);
    }

    /** The code of the last captcha image served; null before any or after a login used it. */
    public synchronized String getCaptchaCode() {
        return mCaptchaCode;
    }

    /** The code of the last SMS "sent"; null before any or after it was used. */
    public synchronized String getSmsCode() {
        return mSmsCode;
    }

    /** The ticket the last complete login issued; null before any or when tickets are off. */
    public synchronized String getLastTicket() {
        return mLastTicket;
    }

    /** Whether some session is logged in (what the tunnel probe answers on). */
    public synchronized boolean isLoggedIn() {
        for (Session session : mSessions.values()) {
            if (session.loggedIn) {
                return true;
            }
        }
        return false;
    }

    /** Whether the twfid names a logged-in session. */
    public synchronized boolean isSessionLoggedIn(String twfid) {
        Session session = twfid == null ? null : mSessions.get(twfid);
        return session != null && session.loggedIn;
    }

    /** Number of complete logins (password, SMS, ticket or twfid step that ended in success). */
    public synchronized int getLoginCount() {
        return mLoginCount;
    }

    /** How many requests were made to the path. */
    public int countRequests(String path) {
        int count = 0;
        for (String request : mRequests) {
            if (request.endsWith(" " + path)) {
                count++;
            }
        }
        return count;
    }

    public synchronized String getEFlag() {
        return mEFlag;
    }

    // ---------------------------------------------------------------- toggles

    /** The password step then needs svpn_rand_code equal to the last captcha served. */
    public synchronized void requireCaptcha(boolean required) {
        mCaptchaRequired = required;
    }

    /** The password step then answers "next auth SMS" and AUTH_PATH_SMS1 finishes the login. */
    public synchronized void requireSms(boolean required) {
        mSmsRequired = required;
    }

    /** Whether logins issue tickets and ticket logins are allowed (on by default). */
    public synchronized void setTicketEnabled(boolean enabled) {
        mTicketEnabled = enabled;
    }

    /** The E_FLAG of the login configuration ("" for none; random hex by default). */
    public synchronized void setEFlag(String eFlag) {
        mEFlag = eFlag == null ? "" : eFlag;
    }

    /** Delay before every auth path answers (to cancel a login in flight). */
    public synchronized void setAuthDelayMillis(long millis) {
        mAuthDelayMillis = millis;
    }

    /** The EMM NetworkWhiteList rules of the policy (none by default: the policy has no EMM). */
    public synchronized void setWhiteListRules(List<WhiteListRule> rules) {
        mRules = rules == null ? new ArrayList<>() : new ArrayList<>(rules);
    }

    /** The resources of the resource list (none by default). */
    public synchronized void setResources(List<Rc> resources) {
        mResources = resources == null ? new ArrayList<>() : new ArrayList<>(resources);
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            mRequests.add(exchange.getRequestMethod() + " " + path);
            byte[] body = readAll(exchange.getRequestBody());
            List<String[]> query = parsePairs(exchange.getRequestURI().getRawQuery());
            Map<String, String> params = toMap(query);
            if (isForm(exchange.getRequestHeaders())) {
                params.putAll(toMap(parsePairs(new String(body, StandardCharsets.UTF_8))));
            }
            Map<String, String> cookies = parseCookies(exchange.getRequestHeaders());
            String twfid = params.containsKey(PARAM_TWFID) ? params.get(PARAM_TWFID) : cookies.get(COOKIE_TWFID);

            if (PATH_ECHO.equals(path)) {
                handleEcho(exchange, query, params, cookies, body);
                return;
            }
            if (SFConstants.AUTH_PATH_RANDCODE.equals(path)) {
                sendBytes(exchange, 200, "image/png", captchaImage(newCaptchaCode()));
                return;
            }
            switch (path) {
                case SFConstants.AUTH_PATH_PASSWORD:
                case SFConstants.AUTH_PATH_SMS1:
                case SFConstants.AUTH_PATH_TICKET:
                case SFConstants.AUTH_PATH_TWFID:
                case SFConstants.AUTH_PATH_CERTIFICATE:
                case SFConstants.AUTH_PATH_TOKEN:
                case SFConstants.AUTH_PATH_RADIUS:
                case SFConstants.AUTH_PATH_SESSION:
                case SFConstants.AUTH_PATH_DINGTALK:
                case SFConstants.AUTH_PATH_RENEW_PWD:
                    sleep(authDelay());
                    sendLoginReply(exchange, login(path, params, twfid));
                    return;
                case PATH_LOGOUT:
                    sendLoginReply(exchange, logout(twfid));
                    return;
                case PATH_CONF:
                    sendText(exchange, 200, "text/xml; charset=utf-8", confXml());
                    return;
                case PATH_POLICY:
                case PATH_RCLIST:
                    if (!isSessionLoggedIn(twfid)) {
                        sendText(exchange, 403, "text/plain; charset=utf-8", "not logged in");
                        return;
                    }
                    sendText(exchange, 200, "text/xml; charset=utf-8",
                            PATH_POLICY.equals(path) ? policyXml() : rclistXml());
                    return;
                default:
                    sendText(exchange, 404, "text/plain; charset=utf-8", "no such path: " + path);
            }
        } catch (Exception e) {
            sendText(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private synchronized long authDelay() {
        return mAuthDelayMillis;
    }

    // ---------------------------------------------------------------- login

    private synchronized Map<String, Object> login(String path, Map<String, String> params, String twfid) {
        switch (path) {
            case SFConstants.AUTH_PATH_PASSWORD:
                return passwordLogin(params);
            case SFConstants.AUTH_PATH_SMS1:
                return smsLogin(params, twfid);
            case SFConstants.AUTH_PATH_TICKET:
                return ticketLogin(params);
            case SFConstants.AUTH_PATH_TWFID:
                return isSessionLoggedIn(twfid) ? success(twfid, "session valid")
                        : failed(SFErrorCode.SF_ERROR_INVALID_SESSION, "session invalid");
            default:
                return failed(SFErrorCode.SF_ERROR_AUTH_TYPE_DISABLE, "auth type disabled: " + path);
        }
    }

    private Map<String, Object> passwordLogin(Map<String, String> params) {
        if (mCaptchaRequired) {
            String code = params.get(SFConstants.AUTH_KEY_RANDCODE);
            if (code == null || code.isEmpty()) {
                return failed(SFErrorCode.SF_ERROR_USER_NEED_WORD_VERIFICATION, "captcha required");
            }
            if (mCaptchaCode == null || !mCaptchaCode.equalsIgnoreCase(code.trim())) {
                return failed(SFErrorCode.SF_ERROR_GRAPHIC_VERIFICATION_CODE, "captcha wrong");
            }
        }
        String name = params.get(SFConstants.AUTH_KEY_USERNAME);
        String password = plainPassword(params.get(SFConstants.AUTH_KEY_PASSWORD));
        if (!USER_NAME.equals(name) || !USER_PASSWORD.equals(password)) {
            return failed(SFErrorCode.SF_ERROR_PASSWOR_INVALID, "user name or password wrong");
        }
        mCaptchaCode = null;
        if (mSmsRequired) {
            String twfid = randomHex(16);
            mSessions.put(twfid, new Session(name, false));
            mSmsCode = randomDigits(SMS_LENGTH);
            Map<String, Object> reply = reply(RESULT_NEXT, CODE_OK, "sms code sent");
            reply.put(KEY_NEXT_AUTH, AUTH_TYPE_SMS);
            reply.put(KEY_TWFID, twfid);
            return reply;
        }
        String twfid = randomHex(16);
        mSessions.put(twfid, new Session(name, true));
        return success(twfid, "login ok");
    }

    private Map<String, Object> smsLogin(Map<String, String> params, String twfid) {
        Session session = twfid == null ? null : mSessions.get(twfid);
        if (session == null || session.loggedIn) {
            return failed(SFErrorCode.SF_ERROR_INVALID_SESSION, "no sms step pending");
        }
        String code = params.get(SFConstants.AUTH_KEY_SMS);
        if (mSmsCode == null || !mSmsCode.equals(code)) {
            return failed(SFErrorCode.SF_ERROR_SMS_PASSWORD_INVALID, "sms code wrong");
        }
        mSmsCode = null;
        session.loggedIn = true;
        return success(twfid, "login ok");
    }

    private Map<String, Object> ticketLogin(Map<String, String> params) {
        if (!mTicketEnabled) {
            return failed(SFErrorCode.SF_ERROR_TICKET_PASS_CLOSE, "ticket login disabled");
        }
        String ticket = params.get(PARAM_TICKET);
        if (mLastTicket == null || !mLastTicket.equals(ticket)) {
            return failed(SFErrorCode.SF_ERROR_TICKET_CODEID_INVALID, "ticket invalid");
        }
        String twfid = randomHex(16);
        mSessions.put(twfid, new Session(USER_NAME, true));
        return success(twfid, "ticket login ok");
    }

    private synchronized Map<String, Object> logout(String twfid) {
        Session session = twfid == null ? null : mSessions.remove(twfid);
        if (session == null) {
            return failed(SFErrorCode.SF_AUTH_ERROR_ALREADY_LOGOUT, "no such session");
        }
        Map<String, Object> reply = reply(RESULT_SUCCESS, CODE_OK, "logged out");
        reply.put(KEY_TWFID, twfid);
        return reply;
    }

    /**
     * A complete login: the user's other sessions end (one session per user), a ticket is issued
     * when tickets are on.
     */
    private Map<String, Object> success(String twfid, String notes) {
        Session session = mSessions.get(twfid);
        mSessions.entrySet().removeIf(entry -> !entry.getKey().equals(twfid) && entry.getValue().user.equals(session.user));
        mLoginCount++;
        mLastTicket = mTicketEnabled ? randomHex(20) : null;
        Map<String, Object> reply = reply(RESULT_SUCCESS, CODE_OK, notes);
        reply.put(KEY_TWFID, twfid);
        reply.put(KEY_TICKET, mLastTicket == null ? "" : mLastTicket);
        reply.put(KEY_TICKET_ENABLE, mTicketEnabled ? 1 : 0);
        reply.put(KEY_TICKET_TYPE, mTicketEnabled ? TICKET_TYPE : 0);
        reply.put(KEY_PWD_POLICY_MASK, 0);
        reply.put(KEY_AWORK_VER, SERVER_VERSION);
        reply.put(KEY_AWORK_STD_VER, SERVER_STD_VERSION);
        return reply;
    }

    private Map<String, Object> failed(SFErrorCode code, String notes) {
        return reply(RESULT_FAILED, code.value(), notes);
    }

    private Map<String, Object> reply(String result, int code, String notes) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put(KEY_RESULT, result);
        reply.put(KEY_CODE, code);
        reply.put(KEY_NOTES, notes);
        reply.put(KEY_NEXT_AUTH, 0);
        reply.put(KEY_TIME, String.valueOf(System.currentTimeMillis() / 1000));
        return reply;
    }

    /**
     * The password as typed: a hex RSA cipher text made with the published key (what
     * AuthManager.encryptWithRSA sends) is decrypted and loses its "_" + E_FLAG suffix; anything
     * else is taken as it is.
     */
    private String plainPassword(String password) {
        if (password == null) {
            return null;
        }
        if (mKeyPair == null || password.length() != RSA_BITS / 8 * 2 || !password.matches("[0-9a-fA-F]+")) {
            return password;
        }
        String plain;
        try {
            plain = decryptRsaHex(password);
        } catch (Exception e) {
            return password;
        }
        String suffix = "_" + mEFlag;
        if (!mEFlag.isEmpty() && !"close".equals(mEFlag) && plain.endsWith(suffix)) {
            plain = plain.substring(0, plain.length() - suffix.length());
        }
        return plain;
    }

    private void sendLoginReply(HttpExchange exchange, Map<String, Object> reply) throws IOException {
        Object twfid = reply.get(KEY_TWFID);
        if (twfid != null && !RESULT_FAILED.equals(reply.get(KEY_RESULT))) {
            String value = PATH_LOGOUT.equals(exchange.getRequestURI().getPath())
                    ? COOKIE_TWFID + "=; Path=/; Max-Age=0"
                    : COOKIE_TWFID + "=" + twfid + "; Path=/";
            exchange.getResponseHeaders().add("Set-Cookie", value);
        }
        sendText(exchange, 200, "application/json; charset=utf-8", toJson(reply));
    }

    // ---------------------------------------------------------------- captcha

    private synchronized String newCaptchaCode() {
        mCaptchaCode = randomDigits(CAPTCHA_LENGTH);
        return mCaptchaCode;
    }

    /** A PNG of the code: one cell per digit, digit d drawn as d + 1 vertical dark bars. */
    static byte[] captchaImage(String code) throws IOException {
        int width = CAPTCHA_MARGIN * 2 + CAPTCHA_CELL * code.length();
        int height = CAPTCHA_HEIGHT + CAPTCHA_MARGIN * 2;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, CAPTCHA_LIGHT);
            }
        }
        for (int i = 0; i < code.length(); i++) {
            int digit = code.charAt(i) - '0';
            int cellX = CAPTCHA_MARGIN + i * CAPTCHA_CELL;
            for (int bar = 0; bar <= digit; bar++) {
                int x = cellX + 1 + bar * 2;
                for (int y = CAPTCHA_MARGIN; y < CAPTCHA_MARGIN + CAPTCHA_HEIGHT; y++) {
                    image.setRGB(x, y, CAPTCHA_DARK);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- configuration

    private synchronized String confXml() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Conf>"
                + "<RSA_ENCRYPT_KEY>" + getRsaModulusHex() + "</RSA_ENCRYPT_KEY>"
                + "<RSA_ENCRYPT_EXP>" + getRsaPublicKey().getPublicExponent() + "</RSA_ENCRYPT_EXP>"
                + "<E_FLAG>" + xmlEscape(mEFlag) + "</E_FLAG>"
                + "</Conf>\n";
    }

    /** The EMM section is there only when the test set rules. */
    private synchronized String policyXml() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Policy>");
        if (!mRules.isEmpty()) {
            xml.append("<EMM><NetworkWhiteList>");
            for (WhiteListRule rule : mRules) {
                xml.append("<rule><host>").append(xmlEscape(rule.host)).append("</host><is_resolved>")
                        .append(xmlEscape(rule.isResolved)).append("</is_resolved></rule>");
            }
            xml.append("</NetworkWhiteList></EMM>");
        }
        return xml.append("</Policy>\n").toString();
    }

    private synchronized String rclistXml() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Resource><Rcs>");
        for (Rc rc : mResources) {
            xml.append("<Rc host=\"").append(xmlEscape(rc.host)).append("\" port=\"")
                    .append(xmlEscape(rc.port)).append("\" proto=\"").append(rc.proto).append("\"/>");
        }
        return xml.append("</Rcs></Resource>\n").toString();
    }

    // ---------------------------------------------------------------- echo

    /**
     * Reflects the request as JSON: method, path, query (name -> last value), rawQuery, form (the
     * url-encoded body's parameters, when it is one), headers (lower-case name -> values joined by
     * ", "), cookies, body (UTF-8 text), bodyBase64, bodyLength, scheme. ?status=NNN sets the
     * status, ?setcookie=k=v adds a Set-Cookie (repeatable), ?size=N answers N bytes (see
     * {@link #sizedBody}) instead of JSON, ?redirect=1 answers 302 to the
     * same query without redirect and with redirected=1.
     */
    private void handleEcho(HttpExchange exchange, List<String[]> query, Map<String, String> params,
                            Map<String, String> cookies, byte[] body) throws IOException {
        Map<String, String> queryMap = toMap(query);
        String scheme = exchange instanceof HttpsExchange ? "https" : "http";
        for (String[] pair : query) {
            if ("setcookie".equals(pair[0])) {
                exchange.getResponseHeaders().add("Set-Cookie", pair[1] + "; Path=/");
            }
        }
        if ("1".equals(queryMap.get("redirect"))) {
            StringBuilder target = new StringBuilder(scheme + "://"
                    + exchange.getRequestHeaders().getFirst("Host") + PATH_ECHO + "?");
            for (String[] pair : query) {
                if (!"redirect".equals(pair[0])) {
                    target.append(encode(pair[0])).append('=').append(encode(pair[1])).append('&');
                }
            }
            target.append("redirected=1");
            exchange.getResponseHeaders().set("Location", target.toString());
            sendText(exchange, 302, "text/plain; charset=utf-8", "see " + target);
            return;
        }
        int status = queryMap.containsKey("status") ? Integer.parseInt(queryMap.get("status")) : 200;
        if (queryMap.containsKey("size")) {
            sendBytes(exchange, status, "application/octet-stream",
                    sizedBody(Integer.parseInt(queryMap.get("size"))));
            return;
        }
        Map<String, Object> echo = new LinkedHashMap<>();
        echo.put("method", exchange.getRequestMethod());
        echo.put("scheme", scheme);
        echo.put("path", exchange.getRequestURI().getPath());
        echo.put("rawQuery", exchange.getRequestURI().getRawQuery());
        echo.put("query", queryMap);
        if (isForm(exchange.getRequestHeaders())) {
            echo.put("form", toMap(parsePairs(new String(body, StandardCharsets.UTF_8))));
        }
        Map<String, Object> headers = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            headers.put(header.getKey().toLowerCase(Locale.ROOT), String.join(", ", header.getValue()));
        }
        echo.put("headers", headers);
        echo.put("cookies", cookies);
        echo.put("body", new String(body, StandardCharsets.UTF_8));
        echo.put("bodyBase64", Base64.getEncoder().encodeToString(body));
        echo.put("bodyLength", body.length);
        sendText(exchange, status, "application/json; charset=utf-8", toJson(echo));
    }

    /** The body ?size=N answers: byte i is 'a' + i % 26. */
    public static byte[] sizedBody(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) ('a' + i % 26);
        }
        return data;
    }

    // ---------------------------------------------------------------- tunnel probe

    private void startProbe(InetAddress loopback) {
        try {
            DatagramSocket socket = new DatagramSocket(null);
            socket.setReuseAddress(false);
            socket.bind(new InetSocketAddress(loopback, PROBE_PORT));
            mProbeSocket = socket;
        } catch (SocketException e) {
            System.err.println("VpnServerStandIn: probe port " + PROBE_PORT + " busy, no probe: " + e);
            return;
        }
        final DatagramSocket socket = mProbeSocket;
        mProbeThread = new Thread(() -> {
            byte[] buffer = new byte[1024];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    String query = new String(packet.getData(), packet.getOffset(), packet.getLength(),
                            StandardCharsets.UTF_8);
                    byte[] answer = probeAnswer(query).getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                } catch (IOException e) {
                    // Closed by stop(), or one bad datagram: the loop condition decides.
                }
            }
        }, "vpn-server-standin-probe");
        mProbeThread.setDaemon(true);
        mProbeThread.start();
    }

    /**
     * "0" when the query is "sfminiconnect://sslvpnclient/vpn_query?magic=SFL3VPN&vpnhost=H", H
     * names this server (127.0.0.1 or localhost, optionally with the HTTP or HTTPS port) and a
     * user is logged in; "1" otherwise.
     */
    String probeAnswer(String query) {
        String prefix = "sfminiconnect://sslvpnclient/vpn_query?";
        if (!query.startsWith(prefix)) {
            return PROBE_OFFLINE;
        }
        Map<String, String> params = new HashMap<>();
        for (String part : query.substring(prefix.length()).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                params.put(part.substring(0, eq), part.substring(eq + 1));
            }
        }
        boolean online = "SFL3VPN".equals(params.get("magic")) && namesThisServer(params.get("vpnhost"))
                && isLoggedIn();
        return online ? PROBE_ONLINE : PROBE_OFFLINE;
    }

    private synchronized boolean namesThisServer(String vpnhost) {
        if (vpnhost == null || mHttp == null) {
            return false;
        }
        String host = vpnhost;
        int colon = vpnhost.lastIndexOf(':');
        if (colon >= 0) {
            host = vpnhost.substring(0, colon);
            String port = vpnhost.substring(colon + 1);
            if (!port.equals(String.valueOf(getPort())) && !port.equals(String.valueOf(getHttpsPort()))) {
                return false;
            }
        }
        return HOST.equals(host) || "localhost".equalsIgnoreCase(host);
    }

    // ---------------------------------------------------------------- helpers

    private static void sendText(HttpExchange exchange, int status, String type, String text) throws IOException {
        sendBytes(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean noBody = "HEAD".equals(exchange.getRequestMethod()) || status == 204 || status == 304
                || status < 200;
        if (noBody) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            exchange.getResponseBody().write(data);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static boolean isForm(Headers headers) {
        String type = headers.getFirst("Content-Type");
        return type != null && type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded");
    }

    /** "a=1&b=x%20y" -> [[a,1],[b,x y]] in order; a name without "=" gets "". */
    private static List<String[]> parsePairs(String raw) {
        List<String[]> pairs = new ArrayList<>();
        if (raw == null || raw.isEmpty()) {
            return pairs;
        }
        for (String part : raw.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String name = eq < 0 ? part : part.substring(0, eq);
            String value = eq < 0 ? "" : part.substring(eq + 1);
            pairs.add(new String[] {decode(name), decode(value)});
        }
        return pairs;
    }

    private static Map<String, String> toMap(List<String[]> pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String[] pair : pairs) {
            map.put(pair[0], pair[1]);
        }
        return map;
    }

    private static Map<String, String> parseCookies(Headers headers) {
        Map<String, String> cookies = new LinkedHashMap<>();
        List<String> lines = headers.get("Cookie");
        if (lines == null) {
            return cookies;
        }
        for (String line : lines) {
            for (String part : line.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
                }
            }
        }
        return cookies;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static void sleep(long millis) {
        if (millis <= 0) {
            return;
        }
        try {
            TimeUnit.MILLISECONDS.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        mRandom.nextBytes(data);
        return bytesToHex(data);
    }

    private String randomDigits(int length) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < length; i++) {
            digits.append((char) ('0' + mRandom.nextInt(10)));
        }
        return digits.toString();
    }

    static String bytesToHex(byte[] data) {
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data) {
            hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString();
    }

    static byte[] hexToBytes(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return out;
    }

    static String xmlEscape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /** JSON of nested maps, lists, strings, numbers, booleans and nulls. */
    static String toJson(Object value) {
        StringBuilder out = new StringBuilder();
        appendJson(out, value);
        return out.toString();
    }

    private static void appendJson(StringBuilder out, Object value) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                appendJson(out, String.valueOf(entry.getKey()));
                out.append(':');
                appendJson(out, entry.getValue());
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            boolean first = true;
            for (Object item : (List<?>) value) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                appendJson(out, item);
            }
            out.append(']');
        } else {
            String s = value.toString();
            out.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '"':
                        out.append("\\\"");
                        break;
                    case '\\':
                        out.append("\\\\");
                        break;
                    case '\n':
                        out.append("\\n");
                        break;
                    case '\r':
                        out.append("\\r");
                        break;
                    case '\t':
                        out.append("\\t");
                        break;
                    default:
                        if (c < 0x20) {
                            out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                        } else {
                            out.append(c);
                        }
                }
            }
            out.append('"');
        }
    }
}
