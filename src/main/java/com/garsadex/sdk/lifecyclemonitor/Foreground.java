/*
 * getTopActivity returns something only after init has registered these callbacks with the
 * Application, since only the callbacks update the reference. onActivityResumed writes the
 * reference, pause and destroy clear it, and the other callbacks only log. The reference field is
 * volatile, so other threads can read the top activity while lifecycle callbacks write it.
 */
package com.garsadex.sdk.lifecyclemonitor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.garsadex.sdk.utils.SFLogN;

import java.lang.ref.WeakReference;

/**
 * Tracks the activity in the foreground through activity lifecycle callbacks: the last resumed
 * activity, until it is paused or destroyed. The activity is held weakly.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "Foreground";

    /**
     * Weak, so a finished activity can still be garbage collected. Null means no activity is
     * currently resumed.
     */
    private volatile WeakReference<Activity> mTopActivity = null;
    private boolean mRegistered = false;

    private static class InstanceHolder {
        static final Foreground INSTANCE = new Foreground();
    }

    private Foreground() {
    }

    /**
     * 注册Activity生命周期回调，只有第一次调用生效
     */
    public static void init(Application application) {
        Foreground foreground = InstanceHolder.INSTANCE;
        // The flag is checked and set under the instance lock, so two racing init calls register
        // the callbacks only once. Registration itself happens after the lock is released.
        synchronized (foreground) {
            if (foreground.mRegistered) {
                SFLogN.warn(TAG, "init already called");
                return;
            }
            foreground.mRegistered = true;
        }
        application.registerActivityLifecycleCallbacks(foreground);
        SFLogN.info(TAG, "init call, lifecycle callbacks registered");
    }

    public static Foreground get() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * @return 当前处于前台的Activity，没有时为null
     */
    public Activity getTopActivity() {
        WeakReference<Activity> ref = mTopActivity;
        return ref == null ? null : ref.get();
    }

    private void clearIfTop(Activity activity) {
        // Compared by identity, so a late pause or destroy of an activity that is no longer on top
        // leaves the newer top activity in place.
        if (getTopActivity() == activity) {
            mTopActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        SFLogN.debug(TAG, "onActivityCreated " + activity.getClass().getName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        SFLogN.debug(TAG, "onActivityStarted " + activity.getClass().getName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        SFLogN.debug(TAG, "onActivityResumed " + activity.getClass().getName());
        mTopActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        SFLogN.debug(TAG, "onActivityPaused " + activity.getClass().getName());
        clearIfTop(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        SFLogN.debug(TAG, "onActivityStopped " + activity.getClass().getName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        SFLogN.debug(TAG, "onActivitySaveInstanceState " + activity.getClass().getName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        SFLogN.debug(TAG, "onActivityDestroyed " + activity.getClass().getName());
        clearIfTop(activity);
    }
}
