/*
 * Exposes a natively held response body as an InputStream; reads pass the handle to native code,
 * and close frees it once and zeroes it so later reads throw.
 */
package com.garsadex.ssl.service.https;

import java.io.IOException;
import java.io.InputStream;

/**
 * The body of a response as a stream; the native engine holds the bytes, and close frees its
 * handle.
 */
public class HttpInputStream extends InputStream {
    private long mNativePtr;

    HttpInputStream(long nativePtr) {
        mNativePtr = nativePtr;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        int n = read(one, 0, 1);
        // Zero or fewer bytes means end of stream; the mask keeps byte 0xFF as 255, not -1.
        return n <= 0 ? -1 : (one[0] & 0xff);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (mNativePtr == 0) {
            throw new IOException("stream closed");
        }
        return readNative(mNativePtr, buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
        // Zero marks the stream closed, so a repeated close does nothing.
        if (mNativePtr != 0) {
            closeNative(mNativePtr);
            mNativePtr = 0;
        }
    }

    private static native int readNative(long nativePtr, byte[] buffer, int offset, int length) throws IOException;

    private static native void closeNative(long nativePtr);
}
