// Stands in for the native HTTP engine behind com.garsadex.ssl.service.https.HttpRequest (the JNI
// library's curl-based request objects): every native method of HttpRequest but the GM (SM-cipher
// TLS) version, which the JDK cannot speak, done with the JDK's HttpURLConnection / HttpsURLConnection. Results reach the Java object through its own private
// dispatch* methods, as the engine's callbacks do.
package com.garsadex.stubs;

import com.garsadex.ssl.service.https.HttpRequest;
import com.garsadex.ssl.service.https.SFException;
import com.garsadex.ssl.service.https.SSLSession;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * The engine's HTTP request objects. Each native object is a handle (one counter for every handle
 * of the stand-ins) in a static map: requests, weak references to the Java objects, and the
 * callback bindings (data source, data target, certificate verifier). A request runs once, on the
 * first call that needs its response; I/O failures become SFException with curl's error codes.
 */
@Implements(value = HttpRequest.class, isInAndroidSdk = false)
public class ShadowHttpRequest {

    /** curl's codes, as the engine reports them. */
    static final int CURLE_UNSUPPORTED_PROTOCOL = 1;
    static final int CURLE_URL_MALFORMAT = 3;
    static final int CURLE_COULDNT_RESOLVE_HOST = 6;
    static final int CURLE_COULDNT_CONNECT = 7;
    static final int CURLE_WRITE_ERROR = 23;
    static final int CURLE_READ_ERROR = 26;
    static final int CURLE_OPERATION_TIMEDOUT = 28;
    static final int CURLE_SSL_CONNECT_ERROR = 35;
    static final int CURLE_ABORTED_BY_CALLBACK = 42;
    static final int CURLE_TOO_MANY_REDIRECTS = 47;
    static final int CURLE_RECV_ERROR = 56;
    static final int CURLE_SSL_CERTPROBLEM = 58;
    static final int CURLE_SSL_CIPHER = 59;

    private static final int NATIVE_HTTP_REQUEST = 1;
    private static final int NATIVE_DATA_SOURCE = 2;
    private static final int NATIVE_DATA_TARGET = 3;
    private static final int NATIVE_WEAK_REF = 4;
    private static final int NATIVE_CERT_VERIFY = 5;

    private static final int CHUNK = 8192;
    private static final int MAX_REDIRECTS = 30;
    private static final List<Integer> REDIRECTS = List.of(301, 302, 303, 307, 308);

    private static final AtomicLong HANDLES = new AtomicLong(0x10000);
    private static final Map<Long, Req> REQUESTS = new ConcurrentHashMap<>();
    private static final Map<Long, WeakReference<Object>> WEAK_REFS = new ConcurrentHashMap<>();
    /** Callback binding handle -> the weak reference handle it was registered with. */
    private static final Map<Long, Long> BINDINGS = new ConcurrentHashMap<>();

    static long newHandle() {
        return HANDLES.incrementAndGet();
    }

    // ---- test-facing accessors ----

    /** Native objects of HttpRequest still alive (requests, weak references, callback bindings). */
    public static int liveObjects() {
        return REQUESTS.size() + WEAK_REFS.size() + BINDINGS.size();
    }

    // ---- natives ----

    @Implementation
    protected static long getNative(String url, String[] keywords, String[] parametervalues) {
        return add(new Req(url, "GET", keywords, parametervalues));
    }

    @Implementation
    protected static long postNative(String url, String[] keywords, String[] parametervalues) {
        return add(new Req(url, "POST", keywords, parametervalues));
    }

    @Implementation
    protected static void setPostBodyNative(long javaObject, String postBody) {
        req(javaObject).body = postBody;
    }

    @Implementation
    protected static void setPostFileNative(long javaObject, String[] filename, String[] filepath) {
        Map<String, String> file = new LinkedHashMap<>();
        for (int i = 0; i < filename.length; i++) {
            file.put(filename[i], filepath[i]);
        }
        req(javaObject).file = file;
    }

    @Implementation
    protected static void setPostDataNative(long javaObject, byte[] data) {
        req(javaObject).data = data.clone();
    }

    @Implementation
    protected static long setDataTargetNative(long javaObject, long weakRef, boolean clear) {
        Req r = req(javaObject);
        r.target = clear ? 0 : bind(weakRef);
        return r.target;
    }

    @Implementation
    protected static long setDataSourceNative(long javaObject, long weakRef, boolean clear) {
        Req r = req(javaObject);
        r.source = clear ? 0 : bind(weakRef);
        return r.source;
    }

    @Implementation
    protected static long setCertificateVerifierNative(long javaObject, long weakRef, boolean clear) {
        Req r = req(javaObject);
        r.verifier = clear ? 0 : bind(weakRef);
        return r.verifier;
    }

    @Implementation
    protected static void setDownloadProgressListenerNative(long javaObject, long weakRef, boolean clear) {
        req(javaObject).progress = clear ? 0 : weakRef;
    }

    @Implementation
    protected static String[][] getHeaderListNative(long javaObject) throws SFException {
        return req(javaObject).response().headerRows;
    }

    @Implementation
    protected static String getHeadersNative(long javaObject) throws SFException {
        return req(javaObject).response().headerBlock;
    }

    @Implementation
    protected static String getResponseNative(long javaObject) throws SFException {
        return req(javaObject).response().text();
    }

    @Implementation
    protected static long getResponseCodeNative(long javaObject) throws SFException {
        return req(javaObject).response().code;
    }

    @Implementation
    protected static long getInputStreamNative(long javaObject) throws SFException {
        return ShadowHttpInputStream.open(req(javaObject).response().body);
    }

    @Implementation
    protected static String getCookiesNative(long javaObject) {
        Req r = req(javaObject);
        synchronized (r) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : r.cookies.entrySet()) {
                sb.append(sb.length() == 0 ? "" : ";").append(e.getKey()).append('=').append(e.getValue());
            }
            return sb.toString();
        }
    }

    @Implementation
    protected static void setCookiesNative(long javaObject, String cookies) {
        Req r = req(javaObject);
        synchronized (r) {
            r.cookies.clear();
            for (String pair : cookies.split(";")) {
                int eq = pair.indexOf('=');
                if (!pair.trim().isEmpty()) {
                    r.cookies.put((eq < 0 ? pair : pair.substring(0, eq)).trim(), eq < 0 ? "" : pair.substring(eq + 1).trim());
                }
            }
        }
    }

    @Implementation
    protected static void setKeepAliveNative(long javaObject, boolean value) {
        req(javaObject).keepAlive = value;
    }

    @Implementation
    protected static void setCertNative(long javaObject, String cert, String password, int type) {
        Req r = req(javaObject);
        r.certPath = cert;
        r.certPassword = password;
        r.certType = type;
    }

    @Implementation
    protected static void setCipherNative(long javaObject, String cipher) {
        req(javaObject).cipher = cipher;
    }

    @Implementation
    protected static void setFollowRedirectsNative(long javaObject, boolean value) {
        req(javaObject).followRedirects = value;
    }

    @Implementation
    protected static void setConnectTimeoutNative(long javaObject, int timeout) {
        req(javaObject).connectTimeout = timeout;
    }

    @Implementation
    protected static void setReadTimeoutNative(long javaObject, int timeout) {
        req(javaObject).readTimeout = timeout;
    }

    @Implementation
    protected static void setRequestHeaderNative(long javaObject, String key, String value) {
        Req r = req(javaObject);
        r.headers.keySet().removeIf(k -> k.equalsIgnoreCase(key));
        r.headers.put(key, value);
    }

    @Implementation
    protected static long createWeakGlobalRefNative(Object weakClass) {
        long handle = newHandle();
        WEAK_REFS.put(handle, new WeakReference<>(weakClass));
        return handle;
    }

    @Implementation
    protected static void destroyObjectNative(long javaObject, int objType) {
        switch (objType) {
            case NATIVE_HTTP_REQUEST:
                REQUESTS.remove(javaObject);
                break;
            case NATIVE_WEAK_REF:
                WEAK_REFS.remove(javaObject);
                break;
            case NATIVE_DATA_SOURCE:
            case NATIVE_DATA_TARGET:
            case NATIVE_CERT_VERIFY:
                BINDINGS.remove(javaObject);
                break;
            default:
                break;
        }
    }

    // ---- the engine ----

    private static long add(Req r) {
        Engine.start();
        long handle = newHandle();
        REQUESTS.put(handle, r);
        return handle;
    }

    private static Req req(long handle) {
        Req r = REQUESTS.get(handle);
        if (r == null) {
            throw new IllegalStateException("no native request for handle " + handle);
        }
        return r;
    }

    private static long bind(long weakRef) {
        long handle = newHandle();
        BINDINGS.put(handle, weakRef);
        return handle;
    }

    /** The Java object behind a callback binding or weak reference handle, or null when gone. */
    private static Object owner(long handle, boolean binding) {
        Long weakRef = binding ? BINDINGS.get(handle) : Long.valueOf(handle);
        WeakReference<Object> ref = weakRef == null ? null : WEAK_REFS.get(weakRef);
        return ref == null ? null : ref.get();
    }

    /** Calls a private dispatch method of the Java object; an SFException it throws comes through. */
    private static Object dispatch(Object owner, String method, ClassParameter<?>... args) throws SFException {
        try {
            return ReflectionHelpers.callInstanceMethod(owner, method, args);
        } catch (RuntimeException e) {
            if (e.getCause() instanceof SFException) {
                throw (SFException) e.getCause();
            }
            throw e;
        }
    }

    /** curl's code and wording for a JDK I/O failure. */
    static SFException toSFException(IOException e) {
        if (e instanceof SFException) {
            return (SFException) e;
        }
        if (e instanceof MalformedURLException) {
            return new SFException(CURLE_URL_MALFORMAT, "URL using bad/illegal format: " + e.getMessage());
        }
        if (e instanceof UnknownHostException) {
            return new SFException(CURLE_COULDNT_RESOLVE_HOST, "Couldn't resolve host name: " + e.getMessage());
        }
        if (e instanceof SocketTimeoutException) {
            return new SFException(CURLE_OPERATION_TIMEDOUT, "Timeout was reached: " + e.getMessage());
        }
        if (e instanceof ConnectException || e instanceof NoRouteToHostException) {
            return new SFException(CURLE_COULDNT_CONNECT, "Couldn't connect to server: " + e.getMessage());
        }
        if (e instanceof SSLException) {
            return new SFException(CURLE_SSL_CONNECT_ERROR, "SSL connect error: " + e.getMessage());
        }
        return new SFException(CURLE_RECV_ERROR, "Failure when receiving data from the peer: " + e.getMessage());
    }

    private static String form(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    /** What the server answered: kept by a request, or by a response handle of the multi engine. */
    static final class Result {
        int code;
        String headerBlock;
        String[][] headerRows;
        byte[] body = new byte[0];
        Charset charset = StandardCharsets.UTF_8;

        String text() {
            return new String(body, charset);
        }
    }

    /** One request of the engine: what the Java side set, and its response once run. */
    static final class Req {
        final String url;
        final String method;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, String> headers = new LinkedHashMap<>();
        final Map<String, String> cookies = new LinkedHashMap<>();
        String body;
        byte[] data;
        Map<String, String> file;
        long source;
        long target;
        long verifier;
        long progress;
        boolean keepAlive = true;
        boolean followRedirects = false;
        int connectTimeout = HttpRequest.DEFAULT_CONNECT_TIME;
        int readTimeout = HttpRequest.DEFAULT_READ_WRITE_TIME;
        String cipher = "";
        String certPath;
        String certPassword;
        int certType;
        private Result result;
        private SFException failure;

        Req(String url, String method, String[] keys, String[] values) {
            this.url = url;
            this.method = method;
            for (int i = 0; keys != null && i < keys.length; i++) {
                if (keys[i] != null) {
                    params.put(keys[i], values[i]);
                }
            }
        }

        /** Runs the request the first time; later calls answer the same response or failure. */
        synchronized Result response() throws SFException {
            if (result == null && failure == null) {
                try {
                    result = run();
                } catch (IOException e) {
                    failure = toSFException(e);
                }
            }
            if (failure != null) {
                throw new SFException(failure.getErrorCode(), failure.getMessage());
            }
            return result;
        }

        private Result run() throws IOException {
            String spec = url.contains("://") ? url : "http://" + url;
            URL target = new URL(spec);
            if (!target.getProtocol().equals("http") && !target.getProtocol().equals("https")) {
                throw new SFException(CURLE_UNSUPPORTED_PROTOCOL, "Unsupported protocol: " + target.getProtocol());
            }
            String contentType = null;
            byte[] payload = null;
            boolean paramsInQuery = method.equals("GET");
            if (source != 0 && owner(source, true) != null) {
                payload = readSource(owner(source, true));
                contentType = "application/octet-stream";
                paramsInQuery = true;
            } else if (file != null) {
                String boundary = file.getOrDefault("file.part", "");
                boundary = boundary.isEmpty() ? "------------------------" + UUID.randomUUID().toString().replace("-", "") : boundary;
                payload = multipart(boundary);
                contentType = "multipart/form-data; boundary=" + boundary;
            } else if (data != null) {
                payload = data;
                contentType = "application/octet-stream";
                paramsInQuery = true;
            } else if (body != null) {
                payload = body.getBytes(StandardCharsets.UTF_8);
                contentType = "application/x-www-form-urlencoded";
                paramsInQuery = true;
            } else if (method.equals("POST")) {
                payload = form(params).getBytes(StandardCharsets.UTF_8);
                contentType = "application/x-www-form-urlencoded";
            }
            if (paramsInQuery && !params.isEmpty()) {
                target = new URL(spec + (spec.contains("?") ? "&" : "?") + form(params));
            }
            String verb = payload != null && method.equals("GET") ? "POST" : method;
            for (int hop = 0; ; hop++) {
                HttpURLConnection c = open(target, verb, payload, contentType);
                try {
                    int code = c.getResponseCode();
                    String location = c.getHeaderField("Location");
                    keepCookies(c);
                    if (followRedirects && location != null && REDIRECTS.contains(code)) {
                        if (hop >= MAX_REDIRECTS) {
                            throw new SFException(CURLE_TOO_MANY_REDIRECTS, "Maximum (" + MAX_REDIRECTS + ") redirects followed");
                        }
                        drain(code >= 400 ? c.getErrorStream() : c.getInputStream());
                        target = new URL(target, location);
                        if (code == 303 || (code <= 302 && verb.equals("POST"))) {
                            verb = "GET";
                            payload = null;
                        }
                        continue;
                    }
                    return read(c, code);
                } finally {
                    if (!keepAlive) {
                        c.disconnect();
                    }
                }
            }
        }

        private HttpURLConnection open(URL target, String verb, byte[] payload, String contentType) throws IOException {
            HttpURLConnection c = (HttpURLConnection) target.openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(connectTimeout * 1000);
            c.setReadTimeout(readTimeout * 1000);
            c.setRequestMethod(verb);
            if (c instanceof HttpsURLConnection) {
                configureTls((HttpsURLConnection) c);
            }
            c.setRequestProperty("Accept", "*/*");
            if (!keepAlive) {
                c.setRequestProperty("Connection", "close");
            }
            boolean typeSet = false;
            String cookieHeader = null;
            for (Map.Entry<String, String> h : headers.entrySet()) {
                typeSet |= h.getKey().equalsIgnoreCase("Content-Type");
                if (h.getKey().equalsIgnoreCase("Cookie")) {
                    cookieHeader = h.getValue();
                }
                c.setRequestProperty(h.getKey(), h.getValue());
            }
            synchronized (this) {
                if (!cookies.isEmpty()) {
                    StringBuilder sb = new StringBuilder(cookieHeader == null ? "" : cookieHeader);
                    for (Map.Entry<String, String> e : cookies.entrySet()) {
                        sb.append(sb.length() == 0 ? "" : "; ").append(e.getKey()).append('=').append(e.getValue());
                    }
                    c.setRequestProperty("Cookie", sb.toString());
                }
            }
            if (payload != null) {
                if (!typeSet) {
                    c.setRequestProperty("Content-Type", contentType);
                }
                c.setDoOutput(true);
                c.setFixedLengthStreamingMode(payload.length);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(payload);
                }
            }
            return c;
        }

        /** TLS as the engine sets it up: the verifier, the client certificate and the cipher list. */
        private void configureTls(HttpsURLConnection c) throws IOException {
            Object owner = verifier == 0 ? null : owner(verifier, true);
            if (owner == null && certPath == null && cipher.isEmpty()) {
                return;
            }
            try {
                KeyManager[] keys = null;
                if (certPath != null) {
                    KeyStore store = KeyStore.getInstance("PKCS12");
                    char[] pwd = certPassword == null ? new char[0] : certPassword.toCharArray();
                    try (InputStream in = new FileInputStream(certPath)) {
                        store.load(in, pwd);
                    }
                    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    kmf.init(store, pwd);
                    keys = kmf.getKeyManagers();
                }
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(keys, owner == null ? null : new TrustManager[] {new VerifierTrust(owner)}, null);
                SSLSocketFactory factory = context.getSocketFactory();
                if (!cipher.isEmpty()) {
                    factory = new CipherSocketFactory(factory, suites(cipher, factory.getSupportedCipherSuites()));
                }
                c.setSSLSocketFactory(factory);
                if (owner != null) {
                    // The verifier alone decides whether the server is trusted.
                    c.setHostnameVerifier((host, session) -> true);
                }
            } catch (GeneralSecurityException | IOException e) {
                if (e instanceof SFException) {
                    throw (SFException) e;
                }
                throw new SFException(CURLE_SSL_CERTPROBLEM, "Problem with the local SSL certificate: " + e.getMessage());
            }
        }

        private byte[] readSource(Object owner) throws SFException {
            int size = (Integer) dispatch(owner, "dispatchDataSourceGetSize");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while (size < 0 || out.size() < size) {
                int want = size < 0 ? CHUNK : Math.min(CHUNK, size - out.size());
                ByteBuffer buffer = ByteBuffer.allocate(want);
                int n = (Integer) dispatch(owner, "dispatchDataSourceOnRead", ClassParameter.from(ByteBuffer.class, buffer));
                if (n < 0) {
                    throw new SFException(CURLE_READ_ERROR, "Failed to read the request body from the data source");
                }
                if (n == 0) {
                    break;
                }
                out.write(buffer.array(), 0, Math.min(n, want));
            }
            return out.toByteArray();
        }

        /** multipart/form-data: the parameters and the extra body's k=v pairs as fields, then the file. */
        private byte[] multipart(String boundary) throws IOException {
            String path = file.getOrDefault("file.pathname", "");
            String type = file.getOrDefault("file.type", "");
            byte[] content;
            try {
                content = Files.readAllBytes(Paths.get(path));
            } catch (IOException e) {
                throw new SFException(CURLE_READ_ERROR, "Failed to open/read local data from file: " + path);
            }
            Map<String, String> fields = new LinkedHashMap<>(params);
            for (String pair : file.getOrDefault("file.extrabody", "").split("&")) {
                int eq = pair.indexOf('=');
                if (!pair.isEmpty()) {
                    fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (Map.Entry<String, String> f : fields.entrySet()) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f.getKey() + "\"\r\n\r\n"
                        + f.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                    + Paths.get(path).getFileName() + "\"\r\nContent-Type: "
                    + (type.isEmpty() ? "application/octet-stream" : type) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(content);
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            return out.toByteArray();
        }

        private synchronized void keepCookies(HttpURLConnection c) {
            for (int i = 1; c.getHeaderFieldKey(i) != null; i++) {
                if (c.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) {
                    String pair = c.getHeaderField(i).split(";", 2)[0];
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                    }
                }
            }
        }

        /** Headers, then the body: to the data target when one is bound, else kept; progress per chunk. */
        private Result read(HttpURLConnection c, int code) throws IOException {
            Result r = new Result();
            r.code = code;
            StringBuilder block = new StringBuilder();
            Map<String, List<String>> rows = new LinkedHashMap<>();
            for (int i = 0; c.getHeaderFieldKey(i) != null || c.getHeaderField(i) != null; i++) {
                String key = c.getHeaderFieldKey(i);
                String value = c.getHeaderField(i);
                if (key == null) {
                    block.append(value).append("\r\n");
                    continue;
                }
                block.append(key).append(": ").append(value).append("\r\n");
                rows.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
            r.headerBlock = block.append("\r\n").toString();
            r.headerRows = new String[rows.size()][];
            int row = 0;
            for (Map.Entry<String, List<String>> e : rows.entrySet()) {
                List<String> line = new ArrayList<>();
                line.add(e.getKey());
                line.addAll(e.getValue());
                r.headerRows[row++] = line.toArray(new String[0]);
            }
            String type = c.getContentType();
            if (type != null && type.toLowerCase().contains("charset=")) {
                String name = type.substring(type.toLowerCase().indexOf("charset=") + 8).split(";")[0].replace("\"", "").trim();
                r.charset = Charset.isSupported(name) ? Charset.forName(name) : r.charset;
            }

            long length = c.getContentLengthLong();
            Object sink = target == 0 ? null : owner(target, true);
            Object listener = progress == 0 ? null : owner(progress, false);
            if (sink != null) {
                if (length >= 0) {
                    dispatch(sink, "dispatchDataTargetSetSize", ClassParameter.from(int.class, (int) length));
                } else {
                    dispatch(sink, "dispatchDataTargetReset");
                }
            }
            ByteArrayOutputStream kept = new ByteArrayOutputStream();
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            if (in != null) {
                try (InputStream body = in) {
                    byte[] buffer = new byte[CHUNK];
                    long received = 0;
                    for (int n; (n = body.read(buffer)) != -1; ) {
                        received += n;
                        if (sink != null) {
                            ByteBuffer chunk = ByteBuffer.wrap(Arrays.copyOf(buffer, n));
                            int written = (Integer) dispatch(sink, "dispatchDataTargetOnWrite", ClassParameter.from(ByteBuffer.class, chunk));
                            if (written < 0) {
                                throw new SFException(CURLE_WRITE_ERROR, "Failed writing received data to the data target");
                            }
                        } else {
                            kept.write(buffer, 0, n);
                        }
                        if (listener != null && (Integer) dispatch(listener, "dispatchProgressUpdated",
                                ClassParameter.from(long.class, length), ClassParameter.from(long.class, received)) != 0) {
                            throw new SFException(CURLE_ABORTED_BY_CALLBACK, "Operation was aborted by an application callback");
                        }
                    }
                }
            }
            r.body = kept.toByteArray();
            return r;
        }

        private static void drain(InputStream in) throws IOException {
            if (in != null) {
                try (InputStream body = in) {
                    body.transferTo(OutputStream.nullOutputStream());
                }
            }
        }
    }

    /** Enabled suites from a cipher list: JDK names, or OpenSSL names such as ECDHE-RSA-AES128-GCM-SHA256. */
    static String[] suites(String cipher, String[] supported) throws SFException {
        Set<String> known = new LinkedHashSet<>(Arrays.asList(supported));
        Set<String> chosen = new LinkedHashSet<>();
        for (String token : cipher.split("[:, ]+")) {
            String name = known.contains(token) ? token : javaSuiteName(token);
            if (name != null && known.contains(name)) {
                chosen.add(name);
            }
        }
        if (chosen.isEmpty()) {
            throw new SFException(CURLE_SSL_CIPHER, "Couldn't use specified SSL cipher: " + cipher);
        }
        return chosen.toArray(new String[0]);
    }

    private static String javaSuiteName(String openssl) {
        List<String> parts = new ArrayList<>(Arrays.asList(openssl.split("-")));
        List<String> exchange = new ArrayList<>();
        while (!parts.isEmpty() && Arrays.asList("ECDHE", "DHE", "RSA", "ECDSA", "DSS").contains(parts.get(0))) {
            exchange.add(parts.remove(0));
        }
        if (parts.isEmpty()) {
            return null;
        }
        String bulk = parts.remove(0).replace("AES128", "AES_128").replace("AES256", "AES_256");
        String mode = bulk.startsWith("AES") ? "_CBC" : "";
        if (!parts.isEmpty() && (parts.get(0).equals("GCM") || parts.get(0).equals("CCM") || parts.get(0).equals("POLY1305"))) {
            mode = "_" + parts.remove(0);
        }
        String mac = parts.isEmpty() ? "SHA256" : parts.remove(0);
        return "TLS_" + String.join("_", exchange.isEmpty() ? List.of("RSA") : exchange) + "_WITH_" + bulk + mode + "_" + mac;
    }

    /** Asks the Java verifier about the server's leaf certificate, as the engine's verify callback. */
    private static final class VerifierTrust extends X509ExtendedTrustManager {
        private final Object mOwner;

        VerifierTrust(Object owner) {
            mOwner = owner;
        }

        private void verify(X509Certificate[] chain) throws CertificateException {
            try {
                String pem = "-----BEGIN CERTIFICATE-----\n"
                        + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(chain[0].getEncoded())
                        + "\n-----END CERTIFICATE-----\n";
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded())) {
                    hex.append(String.format("%02x", b));
                }
                Object ok = dispatch(mOwner, "dispatchCertificateVerifier",
                        ClassParameter.from(SSLSession.class, new SSLSession(pem, hex.toString())));
                if (!Boolean.TRUE.equals(ok)) {
                    throw new CertificateException("server certificate rejected by the certificate verifier");
                }
            } catch (GeneralSecurityException | IOException | RuntimeException e) {
                if (e instanceof CertificateException) {
                    throw (CertificateException) e;
                }
                throw new CertificateException("certificate verifier failed", e);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            verify(chain);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            verify(chain);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            verify(chain);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("the engine is a client only");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            throw new CertificateException("the engine is a client only");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            throw new CertificateException("the engine is a client only");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /** Sets the chosen cipher suites on every socket it makes. */
    private static final class CipherSocketFactory extends SSLSocketFactory {
        private final SSLSocketFactory mDelegate;
        private final String[] mSuites;

        CipherSocketFactory(SSLSocketFactory delegate, String[] suites) {
            mDelegate = delegate;
            mSuites = suites;
        }

        private Socket enable(Socket socket) {
            SSLSocket ssl = (SSLSocket) socket;
            ssl.setEnabledCipherSuites(mSuites);
            // With no TLS 1.3 suite in the list, TLS 1.3 (whose suites some providers always keep)
            // is left out, so the listed suites are the ones the handshake can choose.
            if (Arrays.stream(mSuites).noneMatch(s -> s.startsWith("TLS_AES_") || s.startsWith("TLS_CHACHA20_"))) {
                ssl.setEnabledProtocols(Arrays.stream(ssl.getEnabledProtocols())
                        .filter(p -> !p.equals("TLSv1.3")).toArray(String[]::new));
            }
            return socket;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return mSuites.clone();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return mDelegate.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket() throws IOException {
            return enable(mDelegate.createSocket());
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return enable(mDelegate.createSocket(s, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return enable(mDelegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return enable(mDelegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return enable(mDelegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return enable(mDelegate.createSocket(address, port, localAddress, localPort));
        }
    }
}
