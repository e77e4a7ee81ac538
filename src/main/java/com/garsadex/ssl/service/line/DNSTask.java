/*
 * Resolves a collection of host names to IP address strings on an AsyncTask background thread and
 * hands the list to a DNSCallback in onPostExecute. doInBackground fills mAddresses in the
 * collection's iteration order. The first name that fails to resolve ends the loop with false, so
 * the callback then gets false and null rather than a partial list.
 */
package com.garsadex.ssl.service.line;

import android.os.AsyncTask;

import com.garsadex.bugreport.logger.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DNSTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "DNSTask";

    private DNSCallback mCallback = null;
    private Collection<String> mDomains = null;
    private InetAddress mInetAddress = null;
    private List<String> mAddresses = new ArrayList<String>();

    public DNSTask(Collection<String> domains, DNSCallback callback) {
        this.mDomains = domains;
        this.mCallback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            for (String domain : mDomains) {
                mInetAddress = InetAddress.getByName(domain);
                if (mInetAddress != null) {
                    mAddresses.add(mInetAddress.getHostAddress());
                }
            }
        } catch (UnknownHostException e) {
            Log.error(TAG, "Unknown Host. ", e);
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        Log.info(TAG, "DNS parse over, result is:" + mInetAddress);

        // Success also needs mInetAddress to be set, so an empty domain collection, which leaves
        // it null, reports false.
        if (result && mInetAddress != null && mAddresses != null) {
            mCallback.doAfterDNSTask(true, mAddresses);
            return;
        }

        mCallback.doAfterDNSTask(false, null);
    }

    public interface DNSCallback {
        void doAfterDNSTask(boolean taskResult, List<String> taskAddress);
    }

}
