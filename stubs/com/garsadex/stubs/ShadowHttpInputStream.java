// Stands in for the native engine's response-body streams behind
// com.garsadex.ssl.service.https.HttpInputStream (readNative / closeNative over a stream handle).
package com.garsadex.stubs;

import com.garsadex.ssl.service.https.HttpInputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Body streams handed out by the request and response stand-ins: a handle per stream, read until
 * -1, freed by close.
 */
@Implements(value = HttpInputStream.class, isInAndroidSdk = false)
public class ShadowHttpInputStream {

    private static final Map<Long, InputStream> STREAMS = new ConcurrentHashMap<>();

    /** A new stream handle over a response body. */
    static long open(byte[] body) {
        long handle = ShadowHttpRequest.newHandle();
        STREAMS.put(handle, new ByteArrayInputStream(body));
        return handle;
    }

    /** Stream handles not closed yet. */
    public static int openStreams() {
        return STREAMS.size();
    }

    @Implementation
    protected static int readNative(long nativePtr, byte[] buffer, int offset, int length) throws IOException {
        InputStream in = STREAMS.get(nativePtr);
        if (in == null) {
            throw new IOException("no native stream for handle " + nativePtr);
        }
        return in.read(buffer, offset, length);
    }

    @Implementation
    protected static void closeNative(long nativePtr) {
        STREAMS.remove(nativePtr);
    }
}
