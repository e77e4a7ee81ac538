// Stands in for the native engine's batch requests behind
// com.garsadex.ssl.service.https.MultiHttpRequest (curl multi): every native of the class but the
// GM version (see ShadowHttpRequest).
package com.garsadex.stubs;

import com.garsadex.ssl.service.https.HttpRequest;
import com.garsadex.ssl.service.https.MultiHttpRequest;
import com.garsadex.ssl.service.https.SFException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A batch runs its requests on a small thread pool (each one as ShadowHttpRequest's engine runs a
 * request), then reports every URL, in order, on the calling thread through the private
 * dispatchResultCallback. Response handles live until the batch is destroyed.
 */
@Implements(value = MultiHttpRequest.class, isInAndroidSdk = false)
public class ShadowMultiHttpRequest {

    private static final int NATIVE_MULTI_HTTP_REQUEST = 1;
    private static final int NATIVE_WEAK_REF = 2;
    private static final int POOL_SIZE = 4;

    private static final Map<Long, Batch> BATCHES = new ConcurrentHashMap<>();
    private static final Map<Long, WeakReference<Object>> WEAK_REFS = new ConcurrentHashMap<>();

    private static final class Batch {
        final String[] urls;
        final String[] methods;
        int connectTimeout = HttpRequest.DEFAULT_CONNECT_TIME;
        int readTimeout = HttpRequest.DEFAULT_READ_WRITE_TIME;
        String cipher = "";
        long callbackRef;
        final List<Long> responses = new ArrayList<>();

        Batch(String[] urls, String[] methods) {
            this.urls = urls.clone();
            this.methods = methods;
        }
    }

    /** Native objects of MultiHttpRequest still alive (batches and weak references). */
    public static int liveObjects() {
        return BATCHES.size() + WEAK_REFS.size();
    }

    private static Batch batch(long handle) {
        Batch batch = BATCHES.get(handle);
        if (batch == null) {
            throw new IllegalStateException("no native batch for handle " + handle);
        }
        return batch;
    }

    private static long add(String[] urls, String[] methods) {
        Engine.start();
        long handle = ShadowHttpRequest.newHandle();
        BATCHES.put(handle, new Batch(urls, methods));
        return handle;
    }

    private static String[] same(String method, int count) {
        String[] methods = new String[count];
        Arrays.fill(methods, method);
        return methods;
    }

    @Implementation
    protected static long getNative(String[] urls) {
        return add(urls, same("GET", urls.length));
    }

    @Implementation
    protected static long postNative(String[] urls) {
        return add(urls, same("POST", urls.length));
    }

    @Implementation
    protected static long createRequestsNative(String[] urls, String[] methods) {
        String[] verbs = new String[methods.length];
        for (int i = 0; i < methods.length; i++) {
            verbs[i] = methods[i].toUpperCase(Locale.ROOT);
        }
        return add(urls, verbs);
    }

    @Implementation
    protected static void setConnectTimeoutNative(long javaObject, int timeout) {
        batch(javaObject).connectTimeout = timeout;
    }

    @Implementation
    protected static void setReadTimeoutNative(long javaObject, int timeout) {
        batch(javaObject).readTimeout = timeout;
    }

    @Implementation
    protected static void setCipherNative(long javaObject, String cipher) {
        batch(javaObject).cipher = cipher;
    }

    @Implementation
    protected static void setResultCallbackNative(long javaObject, long weakRef, boolean clear) {
        batch(javaObject).callbackRef = clear ? 0 : weakRef;
    }

    @Implementation
    protected static int executeNative(long javaObject) throws IOException {
        Batch batch = batch(javaObject);
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(POOL_SIZE, batch.urls.length));
        try {
            List<Future<ShadowHttpRequest.Result>> results = new ArrayList<>();
            for (int i = 0; i < batch.urls.length; i++) {
                ShadowHttpRequest.Req req = new ShadowHttpRequest.Req(batch.urls[i], batch.methods[i], null, null);
                req.connectTimeout = batch.connectTimeout;
                req.readTimeout = batch.readTimeout;
                req.cipher = batch.cipher;
                results.add(pool.submit(req::response));
            }
            int failed = 0;
            for (int i = 0; i < batch.urls.length; i++) {
                int errorCode = 0;
                long response = 0;
                try {
                    response = ShadowHttpResponse.register(results.get(i).get());
                    batch.responses.add(response);
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause();
                    errorCode = cause instanceof SFException ? ((SFException) cause).getErrorCode()
                            : ShadowHttpRequest.CURLE_RECV_ERROR;
                    failed++;
                }
                WeakReference<Object> ref = batch.callbackRef == 0 ? null : WEAK_REFS.get(batch.callbackRef);
                Object owner = ref == null ? null : ref.get();
                if (owner != null) {
                    ReflectionHelpers.callInstanceMethod(owner, "dispatchResultCallback",
                            ClassParameter.from(String.class, batch.urls[i]),
                            ClassParameter.from(int.class, errorCode),
                            ClassParameter.from(long.class, response));
                }
            }
            return failed;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("batch interrupted");
        } finally {
            pool.shutdownNow();
        }
    }

    @Implementation
    protected static long createWeakGlobalRefNative(Object weakClass) {
        long handle = ShadowHttpRequest.newHandle();
        WEAK_REFS.put(handle, new WeakReference<>(weakClass));
        return handle;
    }

    @Implementation
    protected static void destroyObjectNative(long javaObject, int objType) {
        if (objType == NATIVE_WEAK_REF) {
            WEAK_REFS.remove(javaObject);
        } else if (objType == NATIVE_MULTI_HTTP_REQUEST) {
            Batch batch = BATCHES.remove(javaObject);
            if (batch != null) {
                batch.responses.forEach(ShadowHttpResponse::free);
            }
        }
    }
}
