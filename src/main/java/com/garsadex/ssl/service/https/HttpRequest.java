/*
 * Wraps one native HTTP or HTTPS request handle in a Java object that is set up through chained
 * setters and then read for headers, body, status code or a stream. The static get and post
 * factories check the URL, flatten an optional parameter map into parallel key and value arrays,
 * and keep the handle the native side returns in mNativePtr; every later call passes that handle
 * back. The constructor also creates a weak global reference to the instance. The data source,
 * data target, certificate verifier and progress listener setters hand that reference to native
 * code with a clear flag, and the private dispatch methods forward to the Java objects stored in
 * fields. Each public instance method checks mClosed first, close frees the weak reference before
 * the other handles, and finalize closes an instance that was never closed.
 */
package com.garsadex.ssl.service.https;

import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;

import java.io.Closeable;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class HttpRequest implements Closeable
{
    private static final String TAG = "HttpRequest";

    private static final boolean TRACE_CLOSE = true;

    /**
     * Type codes passed with a handle to destroyObjectNative, so each release names the kind of
     * object; each code pairs with one of the handle fields below.
     */
    private static final int NATIVE_HTTP_REQUEST = 1;

    private static final int NATIVE_DATA_SOURCE = 2;

    private static final int NATIVE_DATA_TARGET = 3;

    private static final int NATIVE_WEAK_REF = 4;

    private static final int NATIVE_CERT_VERIFY = 5;

    public static final int DEFAULT_CONNECT_TIME = 10;

    public static final int DEFAULT_READ_WRITE_TIME = 15;

    /**
     * Upload side: getSize and onRead are reached through dispatchDataSourceGetSize and
     * dispatchDataSourceOnRead, which log an error and return -1 when no source is registered.
     */
    public interface DataSource
    {
        /**
         * 
         * 向服务器提交的数据长度
         * 
         * @return 待提交数据的总长度
         */
        int getSize();
        
        /**
         * 
         * 读取待上传数据
         * 
         * @return 本次读取的数据长度
         */
        int onRead(ByteBuffer buffer) throws SFException;
    }
    
    /**
     * Download side: setSize, reset and onWrite are reached through the dispatchDataTarget
     * methods; without a registered target, setSize and reset only log an error and onWrite yields
     * -1.
     */
    public interface DataTarget
    {
        /**
         * 
         * 服务器返回数据的总长度
         * 
         */
        void setSize(int bufferSize);
        
        /**
         * 
         * 重置保存服务器返回数据的buffer大小
         * 
         */
        void reset();
        
        /**
         * 
         * 保存服务器返回的数据
         * 
         * @return 本次保存的数据长度
         */
        int onWrite(ByteBuffer buffer) throws SFException;
    }
    
    /**
     * 
     * 下载进度监听接口
     * 
     */
    public interface DownloadProgressListener
    {
        /**
         * 
         * 进度更新回调
         * 
         * @param length 总长度
         * @param received 当前已经接收的长度
         * 
         */
        int onProgressUpdated(long length, long received);
    }

    /**
     * Request handle from getNative or postNative; it is the first argument of every native call
     * in this class and is freed with NATIVE_HTTP_REQUEST in close.
     */
    private final long mNativePtr;

    /**
     * Weak global reference to this instance, made in the constructor; the callback setters pass
     * it to native code, and close destroys it before any other handle.
     */
    private final long mNativeWeakSelfPtr;

    /**
     * Callback handles returned by setDataSourceNative, setDataTargetNative and
     * setCertificateVerifierNative; 0 means none is registered, and a setter destroys the old
     * handle only after it has obtained a new one.
     */
    private long mNativeDataSourcePtr;

    private long mNativeDataTargetPtr;

    private long mNativeCertVerifyPtr;

    /**
     * Created by the first successful getInputStream and returned by every later call.
     */
    private HttpInputStream mInputStream;

    private DataSource mDataSource;

    private DataTarget mDataTarget;

    private CertificateVerifier mVerifier;

    private DownloadProgressListener mDownloadProgressListener;

    /**
     * Set once by close; ensureNotClosed reads it to refuse use after close, and finalize reads it
     * to skip a second release.
     */
    private boolean mClosed = false;

    /**
     * 构造函数
     * 
     * @param nativePtr
     *            native内部对象指针
     */
    private HttpRequest(long nativePtr)
    {
        mClosed = false;
        // Holds the construction stack so finalize can log where an instance that was never closed
        // came from; close sets it to null.
        mStackTrace = new Throwable();
        mNativeWeakSelfPtr = createWeakGlobalRefNative(this);
        mNativePtr = nativePtr;
    }

    private Throwable mStackTrace;

    /**
     * 创建GET请求
     * 
     * @param url
     *            请求地址（不能为empty或者null）
     * @return 新创建的HttpRequest对象
     */
    public static HttpRequest get(String url)
    {
        // A null map takes the no-parameter path in get(String, Map).
        return get(url, null);
    }

    /**
     * 创建GET请求
     * 
     * @param url
     *            请求地址（不能为empty或者null）
     * @param parameter
     *            请求参数
     * @return 新创建的HttpRequest对象
     */
    public static HttpRequest get(String url, Map<String, String> parameter)
    {
        // TextUtils.isEmpty rejects both null and "", so the native side is never given an empty
        // URL.
        if (TextUtils.isEmpty(url))
        {
            throw new IllegalArgumentException("url cannot be empty");
        }

        long nativePtr;
        // With no parameters, both arrays are passed as null rather than as empty arrays.
        if (parameter == null || parameter.isEmpty())
        {
            nativePtr = getNative(url, null, null);
        }
        else
        {
            // Flattens the map into two arrays of equal length in the map's iteration order; for
            // {a=1, b=null} this gives keywords [a, b] and values [1, ""].
            int parameterCount = parameter.size();
            String[] keywords = new String[parameterCount];
            String[] parametervalues = new String[parameterCount];
            Set<Map.Entry<String, String>> parameterSet = parameter
                    .entrySet();
            int i = 0;
            for (Map.Entry<String, String> entry : parameterSet)
            {
                keywords[i] = entry.getKey();
                parametervalues[i] = entry.getValue();
                // A null value is sent as an empty string, but keys are passed as they are.
                if (parametervalues[i] == null)
                {
                    parametervalues[i] = "";
                }
                i++;
            }
            nativePtr = getNative(url, keywords, parametervalues);
        }

        return new HttpRequest(nativePtr);
    }

    /**
     * 创建POST请求
     * 
     * @param url
     *            请求地址（不能为empty或者null）
     * @return 新创建的HttpRequest对象
     */
    public static HttpRequest post(String url)
    {
        return post(url, null);
    }

    /**
     * 创建POST请求
     * 
     * @param url
     *            请求地址（不能为empty或者null）
     * @param parameter
     *            请求参数
     * @return 新创建的HttpRequest对象
     */
    public static HttpRequest post(String url, Map<String, String> parameter)
    {
        if (TextUtils.isEmpty(url))
        {
            throw new IllegalArgumentException("url cannot be empty");
        }

        long nativePtr;
        // Same checks and flattening as get, ending in postNative instead of getNative.
        if (parameter == null || parameter.isEmpty())
        {
            nativePtr = postNative(url, null, null);
        }
        else
        {
            int parameterCount = parameter.size();
            String[] keywords = new String[parameterCount];
            String[] parametervalues = new String[parameterCount];
            Set<Map.Entry<String, String>> set = parameter.entrySet();
            int i = 0;
            for (Map.Entry<String, String> entry : set)
            {
                keywords[i] = entry.getKey();
                parametervalues[i] = entry.getValue();
                if (parametervalues[i] == null)
                {
                    parametervalues[i] = "";
                }
                i++;
            }
            nativePtr = postNative(url, keywords, parametervalues);
        }

        return new HttpRequest(nativePtr);
    }

    /**
     * 设置POST的内容
     * 
     * @param postBody
     *            POST请求的body内容（为null时按空字符串处理）
     * @return 本HttpRequest对象
     */
    public HttpRequest setPostBody(String postBody)
    {
        ensureNotClosed();

        // A null body is sent as an empty string.
        String body = postBody != null ? postBody : "";
        setPostBodyNative(mNativePtr, body);
        return this;
    }

    /**
     * 设置POST的文件
     * 
     * @param fileInfo
     *            POST的文件信息（不能为null）
     * @return 本HttpRequest对象
     */
    public HttpRequest setPostFile(FileInfo fileInfo)
    {
        checkNotNull(fileInfo, "fileInfo cannot be null");
        ensureNotClosed();

        // Row 0 of toArrays goes to the filename parameter and row 1 goes to the filepath
        // parameter.
        String[][] files = fileInfo.toArrays();
        setPostFileNative(mNativePtr, files[0], files[1]);
        return this;
    }

    /**
     * 设置POST的二进制内容
     * 
     * @param postData
     *            POST请求的body内容（不能为null）
     * @return 本HttpRequest对象
     */
    public HttpRequest setPostData(byte[] postData)
    {
        checkNotNull(postData, "data cannot be null");
        ensureNotClosed();
        setPostDataNative(mNativePtr, postData);
        return this;
    }

    /**
     * Forwards the total response size to the registered DataTarget, or only logs an error when
     * none is set.
     */
    private void dispatchDataTargetSetSize(int bufferSize)
    {
        if (mDataTarget != null)
        {
            mDataTarget.setSize(bufferSize);
        }
        else
        {
            Log.error(TAG, "DataTarget not exist");
        }
    }

    /**
     * Asks the registered DataTarget to reset its response buffer; logs an error when none is set.
     */
    private void dispatchDataTargetReset()
    {
        if (mDataTarget != null)
        {
            mDataTarget.reset();
        }
        else
        {
            Log.error(TAG, "DataTarget not exist");
        }
    }

    /**
     * Returns the count reported by DataTarget.onWrite, or -1 after logging when no target is set;
     * an SFException thrown by the target propagates to the caller.
     */
    private int dispatchDataTargetOnWrite(ByteBuffer buffer) throws SFException
    {
        if (mDataTarget != null)
        {
            return mDataTarget.onWrite(buffer);
        }
        else
        {
            Log.error(TAG, "DataTarget not exist");
            return -1;
        }
    }

    /**
     * 设置接收服务器返回数据的接口
     * 
     * @param dataTarget
     *            保存服务器返回数据的接口（为null时清除）
     * @return 本HttpRequest对象
     */
    public HttpRequest setDataTarget(DataTarget dataTarget)
    {
        ensureNotClosed();

        // The native handle is obtained before any field changes, with clear set to true for a
        // null target. If a non-null target cannot be registered (handle 0), the method returns
        // early and the previous target and its handle stay in place.
        long nativeDataTarget = setDataTargetNative(mNativePtr,
                mNativeWeakSelfPtr, dataTarget == null);
        if (dataTarget != null && nativeDataTarget == 0)
        {
            Log.error(TAG, "setDataTargetNative failed");
            return this;
        }

        mDataTarget = dataTarget;
        // Releases the previous native handle before storing the new one; when clearing, the
        // stored handle may be 0.
        if (mNativeDataTargetPtr != 0)
        {
            destroyObjectNative(mNativeDataTargetPtr, NATIVE_DATA_TARGET);
        }
        mNativeDataTargetPtr = nativeDataTarget;
        return this;
    }

    /**
     * 获取请求返回的响应头
     * 
     * @return 服务器返回的响应头内容
     */
    public String getHeaders() throws SFException
    {
        ensureNotClosed();

        return getHeadersNative(mNativePtr);
    }

    /**
     * 获取请求返回的响应头
     * 
     * @return 服务器返回的响应头内容
     */
    public Map<String, List<String>> getHeaderList() throws SFException
    {
        ensureNotClosed();

        // Each native row holds a header name followed by its values, so the row {Set-Cookie, a=1,
        // b=2} maps Set-Cookie to [a=1, b=2], and a row with only a name maps to an empty list.
        String[][] headers = getHeaderListNative(mNativePtr);
        // A null result from native code is passed on as null, not as an empty map.
        if (headers == null)
        {
            return null;
        }

        Map<String, List<String>> headerMap = new HashMap<String, List<String>>(
                headers.length);
        for (String[] linehead : headers)
        {
            String key = linehead[0];
            // The list is a view over a fixed-size array list, so callers cannot add to it or
            // remove from it; a later row with the same name replaces an earlier one in the map.
            List<String> values = Arrays.asList(linehead).subList(1,
                    linehead.length);
            headerMap.put(key, values);
        }

        return headerMap;
    }

    /**
     * 获取请求返回的数据（普通字符串，UTF16）
     * 
     * @return 服务器返回的数据
     */
    public String getResponse() throws SFException
    {
        ensureNotClosed();

        return getResponseNative(mNativePtr);
    }

    /**
     * 获取请求返回的HTTP状态码
     * 
     * @return 服务器返回的HTTP状态码
     */
    public long getResponseCode() throws SFException
    {
        ensureNotClosed();

        return getResponseCodeNative(mNativePtr);
    }

    /**
     * 获取请求返回的数据，以流的形式
     * 
     * @return 服务器返回的数据，InputStream的实现类
     */
    public InputStream getInputStream() throws SFException
    {
        ensureNotClosed();

        // Repeated calls share one stream object.
        if (mInputStream != null)
        {
            return mInputStream;
        }
        long nativePtr = getInputStreamNative(mNativePtr);
        // On a 0 handle nothing is cached, so the next call asks native code again.
        if (nativePtr == 0)
        {
            throw new SFException("getInputStreamNative failed");
        }
        mInputStream = new HttpInputStream(nativePtr);
        return mInputStream;
    }

    /**
     * Returns the size declared by the DataSource, or -1 after logging when no source is set.
     */
    private int dispatchDataSourceGetSize()
    {
        if (mDataSource != null)
        {
            return mDataSource.getSize();
        }
        else
        {
            Log.error(TAG, "DataSource not exist");
            return -1;
        }
    }

    /**
     * Returns the byte count from DataSource.onRead, or -1 after logging when no source is set.
     */
    private int dispatchDataSourceOnRead(ByteBuffer buffer) throws SFException
    {
        if (mDataSource != null)
        {
            return mDataSource.onRead(buffer);
        }
        else
        {
            Log.error(TAG, "DataSource not exist");
            return -1;
        }
    }

    /**
     * 设置向服务器提交数据的接口
     * 
     * @param dataSource
     *            保存待提交数据的接口（为null时清除）
     * @return 本HttpRequest对象
     */
    public HttpRequest setDataSource(DataSource dataSource)
    {
        ensureNotClosed();

        // Same order as setDataTarget: register first, keep the old source if registration fails,
        // then release the old handle and store the new one.
        long nativeDataSource = setDataSourceNative(mNativePtr, mNativeWeakSelfPtr,
                dataSource == null);
        if (dataSource != null && nativeDataSource == 0)
        {
            Log.error(TAG, "setDataSourceNative failed");
            return this;
        }

        mDataSource = dataSource;
        if (mNativeDataSourcePtr != 0)
        {
            destroyObjectNative(mNativeDataSourcePtr, NATIVE_DATA_SOURCE);
        }
        mNativeDataSourcePtr = nativeDataSource;
        return this;
    }

    /**
     * 设置证书
     * 
     * @param cert
     *            证书内容（不能为null）
     * @param password
     *            证书保护的密码（为null时按空字符串处理）
     * @param type
     *            证书类型（为null时使用CERT_TYPE_BUS）
     * @return 本HttpRequest对象
     */
    public HttpRequest setCert(String cert, String password, CertType type)
    {
        checkNotNull(cert, "cert cannot be null");
        ensureNotClosed();

        // Defaults: a null password becomes "", and a null type becomes CERT_TYPE_BUS; the native
        // call receives the type's intValue.
        String pwd = password != null ? password : "";
        CertType certType = type != null ? type : CertType.CERT_TYPE_BUS;
        setCertNative(mNativePtr, cert, pwd, certType.intValue());
        return this;
    }

    /**
     * 获取本request存储的cookies
     * 
     * @return 当前存储的cookies
     */
    public String getCookies()
    {
        ensureNotClosed();

        return getCookiesNative(mNativePtr);
    }

    /**
     * 设置cookies（完全替换cookies的内容）
     * 
     * @param cookie
     *            cookies内容（为null时按空字符串处理）
     * @return 本HttpRequest对象
     */
    public HttpRequest setCookies(String cookie)
    {
        ensureNotClosed();
        String cookies = cookie != null ? cookie : "";
        setCookiesNative(mNativePtr, cookies);
        return this;
    }

    /**
     * 设置cookies（完全替换cookies的内容）
     * 
     * @param cookies
     *            cookies键值对，拼接为key1=value1;key2=value2的形式
     * @return 本HttpRequest对象
     */
    public HttpRequest setCookies(Map<String, String> cookies)
    {
        ensureNotClosed();

        // Builds key=value pairs joined by ';' in map iteration order, so {a=1, b=2} gives
        // "a=1;b=2"; a null or empty map sends "" and so clears all cookies.
        StringBuilder cookie = new StringBuilder("");
        if (cookies != null && !cookies.isEmpty())
        {
            Set<Map.Entry<String, String>> cookieSet = cookies.entrySet();
            for (Map.Entry<String, String> entry : cookieSet)
            {
                cookie.append(entry.getKey());
                cookie.append('=');
                cookie.append(entry.getValue());
                cookie.append(';');
            }
            // Drops the trailing ';' left by the loop; this line runs only after at least one
            // entry has been appended.
            cookie.deleteCharAt(cookie.length() - 1);
        }
        setCookiesNative(mNativePtr, cookie.toString());
        return this;
    }

    /**
     * 设置长链接属性
     * 
     * @param value
     *            是否开启HTTP Keep Alive
     * 
     * @return 本HttpRequest对象
     */
    public HttpRequest setKeepAlive(boolean value)
    {
        ensureNotClosed();

        setKeepAliveNative(mNativePtr, value);
        return this;
    }

    /**
     * 设置加密算法
     * 
     * @param cipher
     *            加密算法（为null时按空字符串处理）
     * @return 本HttpRequest对象
     */
    public HttpRequest setCipher(String cipher)
    {
        ensureNotClosed();
        String cipherList = cipher != null ? cipher : "";
        setCipherNative(mNativePtr, cipherList);
        return this;
    }

    /**
     * 设置国密版本
     * 
     * @param gmVersion
     *            国密版本号
     * @return 本HttpRequest对象
     */
    public HttpRequest setGMVersion(long gmVersion)
    {
        ensureNotClosed();

        setGMVersionNative(mNativePtr, gmVersion);
        return this;
    }

    /**
     * 设置服务器返回302等跳转指令时的处理
     * 
     * @param value
     *            遇到302等请求时是否跟进继续提交
     * @return 本HttpRequest对象
     */
    public HttpRequest setFollowRedirects(boolean value)
    {
        ensureNotClosed();

        setFollowRedirectsNative(mNativePtr, value);
        return this;
    }

    /**
     * 设置连接超时时间
     * 
     * @param timeout
     *            超时时间
     * @return 本HttpRequest对象
     */
    public HttpRequest setConnectTimeout(int timeout)
    {
        ensureNotClosed();

        setConnectTimeoutNative(mNativePtr, timeout);
        return this;
    }

    /**
     * 设置数据通信超时时间
     * 
     * @param timeout
     *            超时时间
     * @return 本HttpRequest对象
     */
    public HttpRequest setReadTimeout(int timeout)
    {
        ensureNotClosed();

        setReadTimeoutNative(mNativePtr, timeout);
        return this;
    }

    /**
     * 证书校验接口
     * 
     * @param verifier
     *            CertificateVerifier实例对象
     * @return 本HttpRequest对象
     */
    public HttpRequest setCertificateVerifier(CertificateVerifier verifier)
    {
        ensureNotClosed();

        // Same register-then-replace order as setDataTarget; a failed registration of a non-null
        // verifier leaves the previous one active.
        long nativeVerify = setCertificateVerifierNative(mNativePtr,
                mNativeWeakSelfPtr, verifier == null);
        if (verifier != null && nativeVerify == 0)
        {
            Log.error(TAG, "setCertificateVerifierNative failed");
            return this;
        }
        mVerifier = verifier;
        if (mNativeCertVerifyPtr != 0)
        {
            destroyObjectNative(mNativeCertVerifyPtr, NATIVE_CERT_VERIFY);
        }
        mNativeCertVerifyPtr = nativeVerify;
        return this;
    }
 
    /**
     * Returns the verdict of the registered CertificateVerifier for the given session; the empty
     * session substituted for null carries no certificate, so its getX509Certificate returns null.
     */
    private boolean dispatchCertificateVerifier(SSLSession session)
    {
        if (session == null) {
            // session为空时传入一个空SSLSession，交由verifier判断
            return mVerifier.verify(new SSLSession());
        }
        return mVerifier.verify(session);
    }

    /**
     * 设置 / 添加http请求头
     * 
     * @param key
     *            请求头名字 （不能为null）
     * @param value
     *            请求头内容 （为null时按空字符串处理）
     * @return 本HttpRequest对象
     */
    public HttpRequest setRequestHeader(String key, String value)
    {
        checkNotNull(key, "name cannot be null");
        ensureNotClosed();

        // A null header value is sent as an empty string; the key must not be null.
        String v = value != null ? value : "";
        setRequestHeaderNative(mNativePtr, key, v);
        return this;
    }

    /**
     * 设置下载进度监听器
     * 
     * @param listener
     *            监听器对象，如果置为null，则取消下载进度监听
     * @return 本HttpRequest对象
     */
    public HttpRequest setDownloadProgressListener(
            DownloadProgressListener listener)
    {
        ensureNotClosed();

        // No handle is returned here, so there is nothing to release; the listener field is set
        // before the native registration, and a null listener passes clear as true.
        mDownloadProgressListener = listener;
        setDownloadProgressListenerNative(mNativePtr, mNativeWeakSelfPtr,
                listener == null);
        return this;
    }

    /**
     * Returns the listener's result, or -1 after logging when no listener is set.
     */
    private int dispatchProgressUpdated(long length, long received)
    {
        if (mDownloadProgressListener != null)
        {
            return mDownloadProgressListener.onProgressUpdated(length, received);
        }
        else
        {
            Log.error(TAG, "mDownloadProgressListener not exist");
            return -1;
        }
    };

    /**
     * 关闭本HttpRequest对象，释放native内部资源
     */
    @Override
    public void close() throws SFException
    {
        // A second close throws instead of returning, so an explicit close followed by another
        // close from try-with-resources fails.
        if (mClosed)
        {
            throw new IllegalStateException("invoke method on a closed object");
        }
        mClosed = true;

        mStackTrace = null;

        // destroy weak ref first
        destroyObjectNative(mNativeWeakSelfPtr, NATIVE_WEAK_REF);

        // then destroy other native objects
        destroyObjectNative(mNativeDataSourcePtr, NATIVE_DATA_SOURCE);
        destroyObjectNative(mNativeDataTargetPtr, NATIVE_DATA_TARGET);
        
        destroyObjectNative(mNativePtr, NATIVE_HTTP_REQUEST);
        destroyObjectNative(mNativeCertVerifyPtr, NATIVE_CERT_VERIFY);
    }

    /**
     * Runs close only for an instance that was never closed, logging the captured creation stack
     * first; after an explicit close it only calls super.finalize.
     */
    @Override
    protected void finalize() throws Throwable
    {
        if (!mClosed)
        {
            Log.warn(TAG, "HttpRequest instance not closed, create by ",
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
     * Throws NetworkOnMainThreadException when the current thread's Looper is the main Looper.
     */
    private void ensureNotOnMainThread()
    {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            throw new NetworkOnMainThreadException();
        }
    }

    /**
     * Throws NullPointerException with errMsg for a null argument; otherwise returns the argument.
     */
    private static <T> T checkNotNull(T obj, String errMsg)
    {
        if (obj == null)
        {
            throw new NullPointerException(errMsg);
        }
        return obj;
    }

    /**
     * Every native entry point takes the request handle as javaObject; getNative and postNative
     * return the new handle and receive null arrays when there are no parameters.
     */
    private static native long getNative(String url, String[] keywords,
            String[] parametervalues);

    private static native long postNative(String url, String[] keywords,
            String[] parametervalues);

    private static native void setPostBodyNative(long javaObject, String postBody);

    private static native void setPostFileNative(long javaObject, String[] filename,
            String[] filepath);

    private static native void setPostDataNative(long javaObject, byte[] data);

    /**
     * The Java callers treat a 0 return as failure only when clear is false; weakRef is always
     * mNativeWeakSelfPtr.
     */
    private static native long setDataTargetNative(long javaObject,
            long weakRef, boolean clear);

    private static native long setDataSourceNative(long javaObject,
            long weakRef, boolean clear);

    private static native String[][] getHeaderListNative(long javaObject) throws SFException;   

    private static native String getHeadersNative(long javaObject) throws SFException;

    private static native String getResponseNative(long javaObject) throws SFException;

    private static native long getResponseCodeNative(long javaObject) throws SFException;

    private static native long getInputStreamNative(long javaObject) throws SFException;

    private static native String getCookiesNative(long javaObject);

    private static native void setCookiesNative(long javaObject, String cookies);

    private static native void setKeepAliveNative(long javaObject, boolean value);

    private static native void setCertNative(long javaObject, String cert,
            String password, int type);

    private static native void setCipherNative(long javaObject, String cipher);

    private static native void setGMVersionNative(long javaObject, long gmVersion);

    private static native void setFollowRedirectsNative(long javaObject,
            boolean value);

    private static native void setConnectTimeoutNative(long javaObject, int timeout);

    private static native void setReadTimeoutNative(long javaObject, int timeout);

    private static native long setCertificateVerifierNative(long javaObject,
            long weakRef, boolean clear);

    private static native void setRequestHeaderNative(long javaObject,
            String key, String value);

    private static native void setDownloadProgressListenerNative(
            long javaObject, long weakRef, boolean clear);

    /**
     * Returns the handle that the constructor stores in mNativeWeakSelfPtr.
     */
    private static native long createWeakGlobalRefNative(Object weakClass);

    /**
     * Releases a handle; objType is one of the NATIVE_* codes declared above.
     */
    private static native void destroyObjectNative(long javaObject, int objType);
}
