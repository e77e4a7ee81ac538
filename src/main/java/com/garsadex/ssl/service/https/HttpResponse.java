/*
 * Read-only view of one batch result, built from a native handle by MultiHttpRequest; each getter
 * queries native code with that handle.
 */
package com.garsadex.ssl.service.https;

import java.io.InputStream;

public class HttpResponse {
	private static final String TAG = "HttpResponse";
	
	private HttpInputStream mInputStream;
	private final long mNativePtr;
	
	HttpResponse(long ptr) {
		mNativePtr = ptr;
	}
	
	public long getResponseCode() {
		return getResponseCodeNative(mNativePtr);
	}
	
	public String getHeaders()
    {
        return getHeadersNative(mNativePtr);
    }
	
	public String getResponse() {
		return getResponseNative(mNativePtr);
	}
	
    /**
     * Creates the HttpInputStream only once; while the native call yields 0 it returns null and
     * tries again on the next call.
     */
    public InputStream getInputStream() {
		if (mInputStream == null) {
			long ptr = getInputStreamNative(mNativePtr);
			if (ptr != 0) {
				mInputStream = new HttpInputStream(ptr);
			}
		}
		return mInputStream;
	}
	
    private static native long getResponseCodeNative(long javaObject);
    private static native String getHeadersNative(long javaObject);
    private static native String getResponseNative(long javaObject);
    private static native long getInputStreamNative(long javaObject);
}
