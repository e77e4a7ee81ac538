// Stands in for the native engine's response objects behind
// com.garsadex.ssl.service.https.HttpResponse (the handles MultiHttpRequest's callback receives).
package com.garsadex.stubs;

import com.garsadex.ssl.service.https.HttpResponse;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Responses of the multi engine by handle; they live until their MultiHttpRequest is closed.
 */
@Implements(value = HttpResponse.class, isInAndroidSdk = false)
public class ShadowHttpResponse {

    private static final Map<Long, ShadowHttpRequest.Result> RESPONSES = new ConcurrentHashMap<>();

    static long register(ShadowHttpRequest.Result result) {
        long handle = ShadowHttpRequest.newHandle();
        RESPONSES.put(handle, result);
        return handle;
    }

    static void free(long handle) {
        RESPONSES.remove(handle);
    }

    /** Response handles not freed yet. */
    public static int liveResponses() {
        return RESPONSES.size();
    }

    private static ShadowHttpRequest.Result response(long handle) {
        ShadowHttpRequest.Result result = RESPONSES.get(handle);
        if (result == null) {
            throw new IllegalStateException("no native response for handle " + handle);
        }
        return result;
    }

    @Implementation
    protected static long getResponseCodeNative(long javaObject) {
        return response(javaObject).code;
    }

    @Implementation
    protected static String getHeadersNative(long javaObject) {
        return response(javaObject).headerBlock;
    }

    @Implementation
    protected static String getResponseNative(long javaObject) {
        return response(javaObject).text();
    }

    @Implementation
    protected static long getInputStreamNative(long javaObject) {
        return ShadowHttpInputStream.open(response(javaObject).body);
    }
}
