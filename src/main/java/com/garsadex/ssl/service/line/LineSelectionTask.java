/*
 * Runs one line selection for a URL on its own thread through a native selector object and
 * delivers one success or failure result to a Callback. start launches the thread. run creates the
 * selector under the lock, performs the selection outside it and destroys it afterwards. The
 * dispatch methods call the Callback directly when no Handler was given, or else post
 * mCallbackRunnable to that Handler. cancel may come from any thread: mCanceled, read under the
 * same lock, suppresses later delivery, and the native cancel reaches only a selector that is
 * still alive.
 */
package com.garsadex.ssl.service.line;

import android.os.Handler;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.netmonitor.NetworkBean;
import com.garsadex.ssl.service.netmonitor.NetworkMonitor;

import java.util.Arrays;

public class LineSelectionTask {

    private static final String TAG = "LineSelectionTask";

    public enum TaskType {
        CONNECT,
        LOGIN_FAILED,
        NETWORK_CHANGE,
        CONNECT_FAILED,
        OTHER,
    }

    /**
     * mCallbackRunnable treats an mErrorCode equal to NONE (zero) as success, so every failure
     * code here is negative and non-zero.
     */
    public static class ErrorCode {
        public static final int NONE = 0;
        public static final int URL_EMPTY = -1;
        public static final int NOT_CONN = -2;
        public static final int NOT_ADDR = -3;
        public static final int ADDR_FORMAT_ERROR = -4;
        public static final int OUT_OF_MEMORY = -5;
        public static final int NAME_RESOLVING_FAILED = -6;
    }

    /**
     * Zero means there is no live selector; the field is set and cleared only under the lock, so
     * cancel can tell whether there is a selector to cancel.
     */
    private long mNativeSelector;   // native 选路对象指针地址
    private boolean mLineChanged;   // 标识待连接的线路是否已经发生变化
    private LineResult mLineResult;         // 记录的线路选择结果
    private Thread mThread;         // 记录的选路线程
    /**
     * Set before each post and read by mCallbackRunnable on the Handler thread to choose the
     * failure or success branch.
     */
    private int mErrorCode = 0;

    private final Callback mCallback;   //线路选择异步回调接口
    private final String mInputUrl; // 输入地址
    private final Handler mHandler; // 回调执行线程Handler
    private boolean mCanceled;      // 选路取消标识
    private final NetworkBean mNetworkBean;//网络信息对象

    private LineSelectManager.UserTaskInfo mUserTaskInfo;

    interface Callback {
        void onSelectLineSuccess(LineResult result, boolean lineChanged, LineSelectManager.UserTaskInfo userTaskInfo);

        void onSelectLineFailed(int errorCode, LineSelectManager.UserTaskInfo userTaskInfo);
    }


    /**
     * Throws when any argument is null; the Handler inside userTaskInfo may be null, which makes
     * callbacks run directly on the selection thread.
     */
    public LineSelectionTask(LineSelectManager.UserTaskInfo userTaskInfo, Callback callback, NetworkBean networkBean) {
        if (userTaskInfo == null || callback == null || networkBean == null) {
            throw new IllegalArgumentException("callback cannot be empty/null");
        }
        mUserTaskInfo = userTaskInfo;
        mInputUrl = userTaskInfo.inputUrl;
        mHandler = userTaskInfo.handler;
        mCallback = callback;
        mNetworkBean = networkBean;
    }

    /**
     * 启动选路，封装业务线程和选路线程
     */
    public synchronized void start() {
        // A task runs once; a second start throws, even after the first run has finished.
        if (null != mThread) {
            throw new IllegalStateException("cannot start LineSelectionTask twice");
        }

        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                LineSelectionTask.this.run();
            }
        });
        mThread.start();
    }

    /**
     * 业务线程终止选路后调用此方法
     */
    public synchronized void cancel() {
        // Setting mCanceled under the lock stops any later dispatch and any posted result that
        // has not run yet; removing mCallbackRunnable drops one already posted.
        mCanceled = true;
        if (mHandler != null) {
            mHandler.removeCallbacks(mCallbackRunnable);
        }
        // Only a selector that run has created and not yet destroyed is cancelled, because run
        // clears the pointer under this lock after destroying it.
        if (0 != mNativeSelector) {
            cancelSelectorNative(mNativeSelector);
        }
    }

    private void run() {
        synchronized (this) {
            if (mCanceled) {
                return;
            }
            // Creating the selector under the lock means a cancel either comes first and stops run
            // at the check above, or comes later and sees a non-zero pointer to cancel.
            mNativeSelector = createSelectorNative(mInputUrl);
            if (0 == mNativeSelector) {
                dispatchSelectLineFailed(LineSelectionTask.ErrorCode.OUT_OF_MEMORY);
                return;
            }
        }

        // The selection runs outside the lock, so cancel can enter and call cancelSelectorNative
        // while it blocks; a false return is reported as OUT_OF_MEMORY.
        try {
            if (!performLineSelectionNative(mNativeSelector)) {
                Log.error(TAG, "native callback failed");
                dispatchSelectLineFailed(LineSelectionTask.ErrorCode.OUT_OF_MEMORY);
            }
        } finally {
            // The finally block destroys the selector even if the native call throws, and zeroing
            // the pointer keeps a later cancel from using it.
            synchronized (this) {
                destroySelectorNative(mNativeSelector);
                mNativeSelector = 0;
            }
        }
    }

    /**
     * 分发选路失败结果
     *
     * @param errorCode 错误码
     */
    private void dispatchSelectLineFailed(final int errorCode) {

        Log.error(TAG, "dispatchSelectLineFailed() called with: code = [" + errorCode + "]");

        synchronized (this) {
            if (mCanceled) {
                return;
            }
        }

        // 没有指定线程Handler对象，线程选路回调回调
        if (null == mHandler) {
            mCallback.onSelectLineFailed(errorCode, mUserTaskInfo);
            return;
        }

        // 指定了线程Handler对象，在指定线程执行选路回调
        mErrorCode = errorCode;
        mHandler.post(mCallbackRunnable);
    }

    /**
     * 线路选择回调接口
     *
     * @param selectedURL   chosen line URL
     * @param ipURL         chosen ip address
     * @param lineType      chosen line type
     * @param candidateLine candidate lines
     */
    private void dispatchSelectLineSuccess(String selectedURL,
                                           String ipURL,
                                           int lineType,
                                           String[] candidateLine) {

        Log.debug(TAG,
                "dispatchSelectLineSuccess() called with: selectedUrl = [" + selectedURL + "], " +
                        "ipUrl = [" + ipURL + "], type = [" +
                        lineType + "], candidates = [" + Arrays.toString(candidateLine) + "]");

        String previousURL =
                NetworkMonitor.getInstance().getCacheSelectLine(mNetworkBean.networkType);

        boolean lineChanged;
        // lineChanged is true whenever the selected URL differs from the cached line for this
        // network type, including when nothing was cached yet (null against a non-null selection).
        if (TextUtils.equals(selectedURL, previousURL)) {
            lineChanged = false;
        } else {
            lineChanged = true;
        }

        LineResult result = new LineResult(selectedURL, lineType, ipURL, candidateLine);

        //保存缓存的选路地址信息
        if (lineType == 2) {
            NetworkMonitor.getInstance().updateCacheNetworkInfo(mInputUrl, result, mNetworkBean);
        }

        synchronized (this) {
            if (mCanceled) {
                return;
            }
        }

        if (null == mHandler) {
            mCallback.onSelectLineSuccess(result, lineChanged, mUserTaskInfo);
            return;
        }

        // Resetting mErrorCode to NONE sends mCallbackRunnable down the success branch with the
        // fields stored here.
        mErrorCode = ErrorCode.NONE;
        mLineResult = result;
        mLineChanged = lineChanged;
        mHandler.post(mCallbackRunnable);
    }

    /**
     * The same runnable serves both outcomes so that cancel can remove either one with a single
     * removeCallbacks call. It checks mCanceled again, for a cancel that came after the dispatch
     * check but before the post.
     */
    private final Runnable mCallbackRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (LineSelectionTask.this) {
                if (mCanceled) {
                    return;
                }
            }
            if (mErrorCode != ErrorCode.NONE) {
                mCallback.onSelectLineFailed(mErrorCode, mUserTaskInfo);
            } else {
                mCallback.onSelectLineSuccess(mLineResult, mLineChanged, mUserTaskInfo);
            }
        }
    };

    /**
     * 初始化选路对象
     *
     * @param url 待选路的地址
     * @return 选路对象的地址指针
     */
    private native long createSelectorNative(String url);

    /**
     * 取消选路
     *
     * @param selector 选路对象的地址指针
     */
    private native void cancelSelectorNative(long selector);

    /**
     * 释放选路对象
     *
     * @param selector 选路对象的地址指针
     */
    private native void destroySelectorNative(long selector);

    /**
     * 执行选路
     *
     * @param selector 选路对象的地址指针
     * @return 返回选路执行情况
     */
    private native boolean performLineSelectionNative(long selector);
}
