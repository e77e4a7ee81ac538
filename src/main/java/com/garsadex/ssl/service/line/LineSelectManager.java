/*
 * Keeps one process-wide manager that starts line selections, with at most one registered per task
 * type, and relays each outcome to the caller. doLineSelectTask checks the arguments and takes a
 * network snapshot from NetworkMonitor. It then cancels any task of the same type, registers a new
 * LineSelectionTask and starts it. The task reports back through the Callback methods here, which
 * drop the map entry before calling the user's SelectLineCallback. A separate HandlerThread runs
 * reconnect work posted through postReconnectTask.
 */
package com.garsadex.ssl.service.line;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.netmonitor.NetworkBean;
import com.garsadex.ssl.service.netmonitor.NetworkMonitor;

import java.util.concurrent.ConcurrentHashMap;

public class LineSelectManager implements LineSelectionTask.Callback {

    private static final String TAG = "LineSelectManager";
    private static final String RECONNECT_THREAD = "RECONNECT_THREAD";

    /**
     * Bundles a request's URL, type, user callback and optional callback Handler.
     * LineSelectionTask reads the URL and Handler from it, and the type is the key used to remove
     * the map entry on completion.
     */
    static class UserTaskInfo {
        String inputUrl;
        LineSelectionTask.TaskType type;
        SelectLineCallback callback;
        Handler handler;

        UserTaskInfo(String inputUrl, LineSelectionTask.TaskType type,
                     SelectLineCallback callback, Handler handler) {
            this.inputUrl = inputUrl;
            this.type = type;
            this.callback = callback;
            this.handler = handler;
        }
    }

    /**
     * A concurrent map, because callers add and remove entries while the success and failure
     * callbacks also remove them, from the selection thread or the caller's Handler thread.
     */
    private ConcurrentHashMap<LineSelectionTask.TaskType, LineSelectionTask> mSelectTaskMap;

    private LineSelectManager() {

        // Field initializers have already run, so inited is false here for the single instance the
        // holder creates.
        if (!inited) {
            mSelectTaskMap = new ConcurrentHashMap<LineSelectionTask.TaskType, LineSelectionTask>();
            initReconnectThread();
            inited = true;
        }
    }

    /**
     * The holder class is loaded on the first getInstance call, so the instance and its
     * HandlerThread are created lazily and once.
     */
    private static class SingletonHolder {
        private static final LineSelectManager INSTANCE = new LineSelectManager();
    }

    public static final LineSelectManager getInstance() {
        return SingletonHolder.INSTANCE;
    }


    @Override
    public void onSelectLineSuccess(LineResult result, boolean lineChanged, UserTaskInfo userTaskInfo) {
        Log.debug(TAG, "select line success, and this line changed:" + lineChanged);
        removeSelectTask(userTaskInfo.type);
        userTaskInfo.callback.onSelectLineSuccess(result, lineChanged);
    }

    @Override
    public void onSelectLineFailed(int errorCode, UserTaskInfo userTaskInfo) {
        Log.error(TAG, "select line failed, error:" + errorCode);
        removeSelectTask(userTaskInfo.type);
        userTaskInfo.callback.onSelectLineFailed(errorCode);
    }


    public boolean doLineSelectTask(String inputUrl,
                                    LineSelectionTask.TaskType taskType,
                                    SelectLineCallback callback, Handler cbHandler) {

        if (taskType == null || TextUtils.isEmpty(inputUrl) || callback == null) {
            throw new IllegalArgumentException("inputUrl/callback cannot be empty/null");
        }

        Log.info(TAG, "start line selection, task type:" + taskType);

        NetworkMonitor networkMonitor = NetworkMonitor.getInstance();
        NetworkBean networkBean = networkMonitor.buildNetworkInformation();

        // When NetworkMonitor gives no network information, returns false without creating a task,
        // so the callback will not be called.
        if (null == networkBean) {
            return false;
        }

        switch (taskType) {

            case OTHER:
            default:
                // A second request of the same type cancels the running task first, so that task's
                // callback never fires, and the new task then takes its place in the map.
                LineSelectionTask task = mSelectTaskMap.get(taskType);
                if (task != null) {
                    Log.warn(TAG, "Reduplicate line selection task.");
                    task.cancel();
                    removeSelectTask(taskType);
                }

                UserTaskInfo userTaskInfo = new UserTaskInfo(inputUrl, taskType, callback, cbHandler);
                task = new LineSelectionTask(userTaskInfo, this, networkBean);
                // The task is registered before start, so even a very fast completion finds its
                // entry to remove.
                putSelectTask(taskType, task);
                task.start();
                break;
        }

        return true;
    }

    public void doCancelLineTask(LineSelectionTask.TaskType taskType) {
        LineSelectionTask task = mSelectTaskMap.get(taskType);
        if (task != null) {
            task.cancel();
            removeSelectTask(taskType);
        }
    }

    private void putSelectTask(LineSelectionTask.TaskType taskType, LineSelectionTask task) {
        mSelectTaskMap.put(taskType, task);
    }

    private void removeSelectTask(LineSelectionTask.TaskType taskType) {
        mSelectTaskMap.remove(taskType);
    }

    private Handler mReconnectHandler = null;
    private boolean inited = false;

    private void initReconnectThread() {
        HandlerThread thread = new HandlerThread(RECONNECT_THREAD);
        thread.start();
        mReconnectHandler = new Handler(thread.getLooper());
    }

    /**
     * Runnables run one after another on the reconnect thread, in the order they were posted; a
     * null runnable is ignored.
     */
    public void postReconnectTask(Runnable runnable) {

        if (runnable == null) {
            return;
        }

        mReconnectHandler.post(runnable);

    }
}
