/*
 * Process-wide singleton that registers broadcast receivers on one stored Context and keeps track
 * of them. init must run first, because every other method needs the context. Each listener is
 * wrapped in an inner BroadcastReceiver that forwards onReceive. The wrapper is registered with
 * the context, added to a shared list and returned as the handle for unregisterReceiver.
 * unregisterAllReceiver detaches and unregisters every tracked wrapper, then empties the list.
 */
package com.garsadex.sdk.base.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garsadex.sdk.utils.SFLogN;

import java.util.ArrayList;
import java.util.List;

public class SFCommonReceiverManager {

    private static final String TAG = "SFCommonReceiverManager";
    private Context mContext = null;
    private boolean mInit = false;
    private List<SFCommonReceiver> mGlobalReceiverList = null;

    public static SFCommonReceiverManager getInstance() {
        return SFCommonReceiverManagerHolder.INSTANCE;
    }

    /**
     * 初始化，必须首先调用
     */
    public void init(Context context) {
        SFLogN.info(TAG, "init call.");
        // Only the first call stores a context; later calls, even with a different context, are
        // ignored.
        if (!mInit) {
            mInit = true;
            mContext = context;
        }

    }

    /**
     * 注册广播
     */
    public BroadcastReceiver registerReceiver(IntentFilter filter, SFCommonReceiverListener listener) {
        if (null == filter || null == listener) {
            throw new RuntimeException("params filter and listener cannot be null");
        }

        if(null != mContext){
            SFCommonReceiver receiver = new SFCommonReceiver(listener);
            mContext.registerReceiver(receiver,filter);
            // The list holds the wrapper rather than the listener, so callers must pass the
            // returned object when unregistering one receiver.
            mGlobalReceiverList.add(receiver);
            return receiver;
        }else {
            throw new RuntimeException("mContext is null, SFCommonReceiverManager may not init.");
        }

    }


    /**
     * 取消所有广播
     */
    public void unregisterAllReceiver() {
        if (mContext == null) {
            throw new RuntimeException("mContext is null, SFCommonReceiverManager may not init.");
        }
        for(SFCommonReceiver receiver:mGlobalReceiverList){

            // Each receiver has its own try block, so an error is logged and the loop carries on
            // to the rest. The list is cleared afterwards whether or not each unregister
            // succeeded.
            try{
                // The listener is detached before unregistering, so a broadcast still being
                // delivered hits the warning branch instead of the listener.
                receiver.destroy();
                mContext.unregisterReceiver(receiver);
            }catch(Exception e){
                SFLogN.error2(TAG, "unregisterReceiver error", "", e);
            }

        }

        mGlobalReceiverList.clear();
    }

    /**
     * 取消广播
     */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        if (mContext == null) {
            throw new RuntimeException("mContext is null, SFCommonReceiverManager may not init.");
        }
        // Android throws IllegalArgumentException for a receiver that is not registered. In that
        // case the list removal below is skipped.
        mContext.unregisterReceiver(receiver);
        mGlobalReceiverList.remove(receiver);
    }

    private SFCommonReceiverManager() {
        // The list is created here, not in init, so it exists even before init is called.
        mGlobalReceiverList = new ArrayList<>();
    }

    private class SFCommonReceiver extends BroadcastReceiver {

        private SFCommonReceiverListener mListener = null;

        public SFCommonReceiver(SFCommonReceiverListener listener){
            mListener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            SFLogN.info(TAG, "SFCommonReceiver onReceive call, action: " + intent.getAction());
            if (null != mListener) {
                mListener.onReceive(context, intent);
            } else {
                SFLogN.warn2(TAG, "SFCommonReceiver onReceive call, can not call mListener.",
                        "mListener is null");
            }
        }


        /**
         * Drops the listener reference; after this, onReceive only logs a warning.
         */
        public void destroy(){
            mListener = null;
        }


    }


    /**
     * Holder idiom: INSTANCE is created when getInstance first touches this class, and the JVM's
     * class initialization makes that creation happen once.
     */
    private static final class SFCommonReceiverManagerHolder {
        private static final SFCommonReceiverManager INSTANCE = new SFCommonReceiverManager();
    }


    public interface SFCommonReceiverListener {
        public void onReceive(Context context, Intent intent);
    }
}
