/*
 * Keeps ticket-authentication data (VPN address, ticket code and enable flag) in memory and in a
 * private SharedPreferences file. init loads this data, with the ticket code decrypted by
 * VpnCommon. saveTicketInfo refreshes it from GarsadexAuthForward and the global_url setting, and
 * can also persist it with the code encrypted. clearTicketInfo wipes both copies.
 * ticketAuthAvailable loads the data lazily and reports whether a ticket can be used.
 */
package com.garsadex.ssl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.common.VpnCommon;
import com.garsadex.ssl.easyapp.GarsadexAuthForward;
import com.garsadex.ssl.service.setting.SettingManager;

/**
 * ticket认证信息的保存与读取
 */
public class TicketAuthManager {
    private static final String TAG = "TicketAuthManager";

	private static final String TICKET_SP_NAME = "ticketInfo";
    private static final String TICKET_VPN_ADDRESS = "ticketVpnAddress";
	private static final String TICKET_ENABLE = "ticketEnable";
    private static final String TICKET_CODE = "ticketCode";

    private static final String SSL_ALGOR = "sslALgor";
    private static final String CIPHER_SUITE = "sslCipherSuite";
    private static final String GM_VERSION = "gmVersion";

    private Context mContext = null;
    /**
     * Set by init and reset by clearTicketInfo, so the next ticketAuthAvailable reloads from
     * preferences.
     */
    private boolean mInited = false;
    private String mVpnAddress = null;
    private String mTicketCode = null;
    private boolean mTicketEnable = false;

    private TicketAuthManager() {
    }

    private static class SingletonHolder {
        public static final TicketAuthManager INSTANCE = new TicketAuthManager();
    }

    public static TicketAuthManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public String getmVpnAddress() {
        return mVpnAddress;
    }

    public String getmTicketCode() {
        return mTicketCode;
    }

    public boolean ismTicketEnable() {
        return mTicketEnable;
    }

    /**
     * ticket认证的初始化，目的是为了读取本地保存的信息到内存
     * @param context
     */
    public void init(Context context) {
        mInited = true;
        // The application context is kept so the singleton does not hold on to a shorter-lived
        // context.
        mContext = context.getApplicationContext();
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(TICKET_SP_NAME, Context.MODE_PRIVATE);
        mVpnAddress = sharedPreferences.getString(TICKET_VPN_ADDRESS, "");
        mTicketEnable = sharedPreferences.getBoolean(TICKET_ENABLE, false);
        String encryptedTicketCode = sharedPreferences.getString(TICKET_CODE,"");
        // An empty stored code leaves mTicketCode as it was: null after construction or after a
        // clear.
        if (!TextUtils.isEmpty(encryptedTicketCode)) {
            mTicketCode = VpnCommon.decryptInfo(encryptedTicketCode, mContext);
        }
    }

    public void clearTicketInfo() {
        mInited = false;
        mTicketEnable = false;
        mVpnAddress = null;
        mTicketCode = null;
        // mContext is null until init has run, and in that case only memory is cleared.
        if (null != mContext) {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(TICKET_SP_NAME, Context.MODE_PRIVATE);
            // commit writes synchronously, so the file is empty before this returns; saving uses
            // apply instead.
            sharedPreferences.edit().clear().commit();
        }

    }

    public void saveTicketInfo(boolean persistentSave) {
        Log.info(TAG, "save ticket info");
        mTicketCode = GarsadexAuthForward.getInstance().getTicketInfo("auth.ticket.key");
        String enableTemp = GarsadexAuthForward.getInstance().getTicketInfo("auth.ticketEnable.key");
        mVpnAddress = (String) SettingManager.getInstance().getGlobalValue("global_url");
        // Only the exact string 1 enables tickets; null or any other value disables them.
        mTicketEnable =("1".equals(enableTemp));
        // With persistentSave false, or before init, the new values are held only in memory.
        if (persistentSave && null != mContext) {
            SharedPreferences.Editor spEditor = mContext.getSharedPreferences(TICKET_SP_NAME, Context.MODE_PRIVATE).edit();
            String encryptedTicketCode = VpnCommon.encryptInfo(mTicketCode, mContext);
            spEditor.putString(TICKET_VPN_ADDRESS, mVpnAddress);
            spEditor.putBoolean(TICKET_ENABLE, mTicketEnable);
            spEditor.putString(TICKET_CODE, encryptedTicketCode);
            spEditor.apply();
        }
    }

    /**
     * 	是否能够使用ticket认证
     * @return true: 可以
     */
    public boolean ticketAuthAvailable(Context context) {
        if (!mInited) {
            init(context);
        }
    	// Ticket use needs a non-empty address and a non-empty code; only then does the stored
    	// enable flag decide the result.
    	if (!TextUtils.isEmpty(mVpnAddress)
                && !TextUtils.isEmpty(mTicketCode)) {
    		return mTicketEnable;
    	}
    	return false;
    }
}
