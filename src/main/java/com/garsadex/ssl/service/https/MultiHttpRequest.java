/*
 * Runs a batch of HTTP or HTTPS requests through a single native handle. get and post give the
 * native side only URLs, while createRequests pairs each URL with the method at the same index;
 * all three reject null, empty or null-holding lists before passing arrays to native code. Setters
 * adjust timeouts, cipher and GM version, and execute runs the batch. The result callback is
 * registered together with a weak global reference to this instance, and dispatchResultCallback
 * wraps each response handle in an HttpResponse before passing it on. Each public instance method
 * throws after close, and finalize closes an instance that was never closed.
 */
package com.garsadex.ssl.service.https;

import android.os.Looper;
import android.os.NetworkOnMainThreadException;

import com.garsadex.bugreport.logger.Log;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

public final class MultiHttpRequest implements Closeable
{
    private static final String TAG = "MultiHttpRequest";

    private static final boolean TRACE_CLOSE = true;

    /**
     * Type codes passed to destroyObjectNative in close, one for each handle field.
     */
    private static final int NATIVE_MULTI_HTTP_REQUEST = 1;

    private static final int NATIVE_WEAK_REF = 2;

    /**
     * Invoked through dispatchResultCallback for each request result; response is null when the
     * native side supplies a 0 response handle.
     */
    public interface ResultCallback
    {
        /**
         * 处理单个http请求返回的错误码，response
         * 
         * @param url
         * @param errorCode
         * @param response
         */
        int onResultCallback(String url, int errorCode, HttpResponse response);
    }

    /**
     * Weak global reference to this instance; it is passed to setResultCallbackNative and freed
     * first in close.
     */
    private final long mNativeWeakSelfPtr;

    /**
     * Batch handle from getNative, postNative or createRequestsNative, passed to every native
     * call.
     */
    private final long mNativePtr;

    private ResultCallback mResultCallback;

    private boolean mClosed = false;
    
    /**
     * Creation stack that finalize logs for an instance that was never closed; close clears it.
     */
    private Throwable mStackTrace;

    /**
     * 构造函数
     * 
     * @param nativePtr
     *            native内部对象指针
     */
    private MultiHttpRequest(long nativePtr)
    {
        mClosed = false;
        mStackTrace = new Throwable();
        mNativeWeakSelfPtr = createWeakGlobalRefNative(this);
        mNativePtr = nativePtr;
    }

    /**
     * 创建GET请求
     * 
     * @param urls
     *            请求地址（不能为empty或者null），不能包含null
     * @return 新创建的MultiHttpRequest对象
     */
    public static MultiHttpRequest get(List<String> urls)
    {
        // contains(null) rejects lists such as [u1, null] before any array is built.
        if (urls == null || urls.isEmpty() || urls.contains(null))
        {
            throw new IllegalArgumentException(
                    "urls cannot be empty or null or contains null");
        }

        long nativePtr;
        // toArray fills the exactly sized array in list order.
        String[] urlsInArray = new String[urls.size()];
        nativePtr = getNative(urls.toArray(urlsInArray));

        return new MultiHttpRequest(nativePtr);
    }

    /**
     * 创建POST请求
     * 
     * @param urls
     *            请求地址（不能为empty或者null），不能包含null
     * @return 新创建的MultiHttpRequest对象
     */
    public static MultiHttpRequest post(List<String> urls)
    {
        if (urls == null || urls.isEmpty() || urls.contains(null))
        {
            throw new IllegalArgumentException(
                    "urls cannot be null or empty or contains null");
        }

        long nativePtr;
        String[] urlArray = new String[urls.size()];
        nativePtr = postNative(urls.toArray(urlArray));

        return new MultiHttpRequest(nativePtr);
    }

    /**
     * 创建批量http / https请求
     * 
     * @param urls
     *            URL列表，不能为null，不能为空，不能包含null
     * @param methods
     *            Methods列表（即urls中对应URL的methods），不能为null，不能为空，不能包含null
     * @return 返回新创建的MultiHttpRequest对象
     */
    public static MultiHttpRequest createRequests(List<String> urls,
            List<String> methods)
    {
        if (urls == null || methods == null || urls.isEmpty()
                || methods.isEmpty() || urls.contains(null)
                || methods.contains(null))
        {
            throw new IllegalArgumentException(
                    "urls and methods cannot be null or empty or contains null");
        }

        // Methods pair with URLs by index, so lists of sizes 2 and 3 are rejected.
        if (urls.size() != methods.size())
        {
            throw new IllegalArgumentException(
                    "urls.size() MUST be same as methods.size()");
        }

        String[] urlArray = new String[urls.size()];
        String[] methodArray = new String[methods.size()];
        long nativePtr = createRequestsNative(urls.toArray(urlArray), methods
                .toArray(methodArray));

        return new MultiHttpRequest(nativePtr);
    }

    /**
     * 设置超时时间
     * 
     * @param timeout
     *            超时时间
     * @return 本MultiHttpRequest对象
     */
    public MultiHttpRequest setConnectTimeout(int timeout)
    {
        ensureNotClosed();

        setConnectTimeoutNative(mNativePtr, timeout);
        return this;
    }

    /**
     * 设置Read操作超时时间
     * 
     * @param timeout
     *            超时时间
     * @return 本MultiHttpRequest对象
     */
    public MultiHttpRequest setReadTimeout(int timeout)
    {
        ensureNotClosed();

        setReadTimeoutNative(mNativePtr, timeout);
        return this;
    }

    /**
     * 设置cipher
     * 
     * @param cipher
     * @return 本MultiHttpRequest对象
     */
    public MultiHttpRequest setCipher(String cipher)
    {
        ensureNotClosed();
        String cipherList = cipher != null ? cipher : "";
        setCipherNative(mNativePtr, cipherList);
        return this;
    }

    /**
     * 设置gm_version
     * 
     * @param version
     * @return 本MultiHttpRequest对象
     */
    public MultiHttpRequest setGMVersion(long version)
    {
        ensureNotClosed();

        setGMVersionNative(mNativePtr, version);
        return this;
    }

    /**
     * Returns -1 after logging when no callback is set; otherwise returns the callback's own
     * result.
     */
    private int dispatchResultCallback(String url, int errorCode,
            long responsePtr)
    {
        if (mResultCallback == null)
        {
            Log.error(TAG, "mResultCallback not exist");
            return -1;
        }

        HttpResponse response = null;
        // A response handle of 0 reaches the callback as a null HttpResponse, so the callback must
        // handle null alongside the error code.
        if (responsePtr != 0)
        {
            response = new HttpResponse(responsePtr);
        }

        return mResultCallback.onResultCallback(url, errorCode, response);
    }

    /**
     * 设置批量http请求的结果处理回调
     * 
     * @param resultCallback
     *            ResultCallback实例对象
     * @return 本MultiHttpRequest对象
     */
    public MultiHttpRequest setResultCallback(ResultCallback resultCallback)
    {
        ensureNotClosed();

        // The field is set before the native registration; a null callback passes clear as true
        // and leaves the field null, so a later dispatch returns -1.
        mResultCallback = resultCallback;

        setResultCallbackNative(mNativePtr, mNativeWeakSelfPtr,
                resultCallback == null);

        return this;
    }

    /**
     * 执行批量http请求
     */
    public int execute() throws IOException
    {
        ensureNotClosed();
        // Returns the native result code unchanged; failures can surface as IOException.
        return executeNative(mNativePtr);
    }

    /**
     * 关闭本MultiHttpRequest对象，释放native内部资源
     */
    @Override
    public void close() throws IOException
    {
        // A second close throws IllegalStateException instead of returning quietly.
        if (mClosed)
        {
            throw new IllegalStateException("invoke method on a closed object");
        }
        mClosed = true;
        
        mStackTrace = null;
        
        // destroy weak ref first
        destroyObjectNative(mNativeWeakSelfPtr, NATIVE_WEAK_REF);
        
        // then destroy other native objects
        destroyObjectNative(mNativePtr, NATIVE_MULTI_HTTP_REQUEST);
    }

    /**
     * Closes only an instance that was never closed, logging its creation stack first.
     */
    @Override
    protected void finalize() throws Throwable
    {
        if (!mClosed)
        {
            Log.warn(TAG,
                    "MultiHttpRequest instance not closed, create by ",
                    mStackTrace);
            close();
        }

        super.finalize();
    }

    private void ensureNotClosed()
    {
        if (mClosed)
        {
            throw new IllegalStateException("invoke method on a closed object");
        }
    }

    /**
     * Throws NetworkOnMainThreadException when called on the main Looper's thread.
     */
    private void ensureNotOnMainThread()
    {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            throw new NetworkOnMainThreadException();
        }
    }

    private static <T> T checkNotNull(T obj, String errMsg)
    {
        if (obj == null)
        {
            throw new NullPointerException(errMsg);
        }
        return obj;
    }

    private static native long getNative(String[] urls);

    private static native long postNative(String[] urls);

    private static native long createRequestsNative(String[] urls,
            String[] methods);

    private static native void setConnectTimeoutNative(long javaObject,
            int timeout);

    private static native void setReadTimeoutNative(long javaObject,
            int timeout);

    private static native void setCipherNative(long javaObject, String cipher);

    private static native void setGMVersionNative(long javaObject, long version);

    private static native void setResultCallbackNative(long javaObject,
            long weakRef, boolean clear);

    private static native int executeNative(long javaObject) throws IOException;

    private static native long createWeakGlobalRefNative(Object weakClass);

    private static native void destroyObjectNative(long javaObject,
            int objType);
}
