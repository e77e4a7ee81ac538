/*
 * Wraps a native authentication engine behind one shared instance. initAuthInfo sets the server
 * URL and optional parameters, startAuth begins an authentication step, and cancel and quit stop
 * it; both init and start flatten their maps into parallel key and value arrays before the native
 * call. Results arrive through the protected dispatch methods, which turn integer type codes into
 * AuthType values and pass them to every registered AuthResultListener. The listener list also
 * guards a native listener handle, which is created on the first registration and released when
 * the list empties or on quit. encryptWithRSA reads key material from SystemConfiguration and
 * hands it to native RSA encryption.
 */
package com.garsadex.ssl.service.auth;

import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.setting.SystemConfiguration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * authentication manager
 */
public final class AuthManager {
	private static final String TAG = "AuthManager";

	public static final String AUTH_URL_KEY = "auth.url.key"; // 认证服务器url
	public static final String AUTH_TWFID_KEY = "auth.twfid.key"; // TWFID
	public static final String AUTH_TICKET_KEY = "auth.ticket.key";
	public static final String AUTH_VERSION_KEY = "auth.version.key";
	public static final String AUTH_MOBILEID_KEY = "auth.mobileid.key";

	/**
	 * Created eagerly when the class loads, so getInstance needs no locking and always returns the
	 * same object.
	 */
	private static final AuthManager sAuthManager = new AuthManager();

	public static AuthManager getInstance() {
		return sAuthManager;
	}

	/**
	 * Package-private, so only classes in this package can create another instance besides the
	 * shared one.
	 */
	AuthManager() {}

	/**
	 * Serves as the lock for both the listener list and mNativeListenerPtr, which keeps the
	 * handle's create and destroy steps in step with the list's contents.
	 */
	private List<AuthResultListener> mListener = new ArrayList<AuthResultListener>();

	/**
	 * authentication result listener.
	 */
	public interface AuthResultListener {
		/**
		 * 认证成功回调函数
		 * 
		 * @param currAuth 当前认证类型
		 * @param result 认证结果
		 */
		public void onAuthSuccess(AuthType currAuth, AuthResult result);

		/**
		 * 认证未完成，需要进行下一种认证
		 * 
		 * @param currAuth 当前认证类型
		 * @param nextAuth 下一种认证类型
		 */
		public void onShouldNextAuth(AuthType currAuth, AuthType nextAuth);

		/**
		 * 认证失败回调函数
		 * 
		 * @param currAuth 当前认证类型
		 * @param error 错误码
		 * @param notes 错误描述
		 */
		public void onAuthFailed(AuthType currAuth, int error, String notes);
	}

	// native层监听器
	private long mNativeListenerPtr = 0;

	private native boolean nativeInitAuthInfo(String url, String[] keys, String[] values);

	/**
	 * init authentication information.
	 * 
	 * @param url
	 *            Authentication server url, must start with http:// or https://
	 * @param map
	 *            Authentication parameters, may be null or empty
	 */
	public void initAuthInfo(String url, Map<String, String> map) {
		// Null or empty URLs are rejected first, so the prefix check below never sees null.
		if (TextUtils.isEmpty(url)) {
			throw new IllegalArgumentException("url cannot be empty");
		}
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			throw new IllegalArgumentException("url must start with https:// or http://.");
		}
		// A null or empty map sends null arrays to native code rather than zero-length ones.
		if (map == null || map.isEmpty()) {
			nativeInitAuthInfo(url, null, null);
		} else {
			// k[i] and v[i] come from the same entry, so pairs stay aligned; their order is the
			// map's iteration order. Null values are passed through as they are.
			int N = map.size();
			String[] k = new String[N];
			String[] v = new String[N];
			int i = 0;
			for (Map.Entry<String, String> e : map.entrySet()) {
				k[i] = e.getKey();
				v[i] = e.getValue();
				i++;
			}
			nativeInitAuthInfo(url, k, v);
		}
	}

	/**
	 * Same as calling the two-argument form with a null map.
	 */
	public void initAuthInfo(String url) {
		initAuthInfo(url, null);
	}

	/**
	 * start authentication
	 * 
	 * @param type
	 *            authentication type
	 * @param info
	 *            Authentication information, must not be empty
	 */
	public void startAuth(AuthType type, Map<String, String> info) {
		// Unlike initAuthInfo, an empty map is an error here; a null type instead throws
		// NullPointerException at type.intValue() below.
		if (info == null || info.size() == 0) {
			throw new IllegalArgumentException("info cannot be empty, type = " + type);
		}

		int N = info.size();
		String[] k = new String[N];
		String[] v = new String[N];
		int i = 0;
		for (Map.Entry<String, String> e : info.entrySet()) {
			k[i] = e.getKey();
			v[i] = e.getValue();
			i++;
		}
		// When native code rejects the arguments and returns false, the failure is logged and
		// turned into an IllegalArgumentException.
		boolean ret = nativeStartAuth(type.intValue(), k, v);
		if (!ret) {
			Log.error(TAG, "start auth failed, invalid argumenst, type =" + type);
			throw new IllegalArgumentException("");
		}
	}

	private native boolean nativeStartAuth(int type, String[] k, String[] v);

	private native String nativeGetTwfid();

	/**
	 * cancel authentication
	 */
	public void cancel() {
		nativeCancel();
	}

	private native void nativeCancel();

	/**
	 * exit authentication and clean internal data
	 */

	public void quit() {
		// Listeners are cleared and the native handle is released under the lock before nativeQuit
		// runs.
		synchronized (mListener) {
			mListener.clear();
			if (mNativeListenerPtr != 0) {
				nativeDestroyGlobalListener(mNativeListenerPtr);
				mNativeListenerPtr = 0;
			}
		}
		nativeQuit();
	}

	private native void nativeQuit();

	public void registerAuthListener(AuthResultListener listener) {
		synchronized (mListener) {
			// The contains check uses equals, so a listener registered twice is stored and
			// notified only once.
			if (mListener.contains(listener)) {
				Log.warn(TAG, "listener:" + listener.toString() + " already register, noting to do.");
			} else {
				mListener.add(listener);
			}
			// The handle is created lazily, and again after quit or after the last listener was
			// removed and it was reset to 0.
			if (mNativeListenerPtr == 0) {
				mNativeListenerPtr = nativeCreateGlobalListener();
			}
		}
	}

	public void unregisterAuthListener(AuthResultListener listener) {
		synchronized (mListener) {
			// Removing a listener that isn't registered changes nothing; whenever the list ends up
			// empty, the handle is destroyed and reset to 0.
			mListener.remove(listener);
			if (mListener.size() == 0) {
				nativeDestroyGlobalListener(mNativeListenerPtr);
				mNativeListenerPtr = 0;
			}
		}
	}

	/**
	 * Callbacks run while the lock is held, so a callback must not register or unregister a
	 * listener on the same thread, or the list iterator fails. An unknown type code makes
	 * AuthType.valueOf throw, which stops delivery to the remaining listeners.
	 */
	protected void dispatchAuthSuccess(int currAuth, AuthResult result) {
		synchronized (mListener) {
			for (Iterator<AuthResultListener> it = mListener.iterator(); it.hasNext();) {
				AuthResultListener next = it.next();
				if (next == null) {
					continue;
				}
				next.onAuthSuccess(AuthType.valueOf(currAuth), result);
			}
		}
	}

	/**
	 * Both codes are converted on every iteration; an unknown code in either one throws, as in
	 * dispatchAuthSuccess.
	 */
	protected void dispatchShouldNextAuth(int currAuth, int nextAuth) {
		synchronized (mListener) {
			for (Iterator<AuthResultListener> it = mListener.iterator(); it.hasNext();) {
				AuthResultListener next = it.next();
				if (next == null) {
					continue;
				}
				next.onShouldNextAuth(AuthType.valueOf(currAuth), AuthType.valueOf(nextAuth));
			}
		}
	}

	/**
	 * The error code and notes are passed on unchanged; only the type code is converted.
	 */
	protected void dispatchAuthFailed(int currAuth, int error, String notes) {
		synchronized (mListener) {
			for (Iterator<AuthResultListener> it = mListener.iterator(); it.hasNext();) {
				AuthResultListener next = it.next();
				if (next == null) {
					continue;
				}
				next.onAuthFailed(AuthType.valueOf(currAuth), error, notes);
			}
		}
	}

	private native long nativeCreateGlobalListener();

	private native void nativeDestroyGlobalListener(long nativeListenerPtr);

	/**
	 * authentication result
	 */
	public static class AuthResult {

		public AuthType currAuth; // 当前认证类型
		public String twfid; // twfid
		public int pwdPolicyMask; // 密码策略
		public String time; // 时间
		public int ticketEnable; // ticket
		public int ticketType; // ticket类型
		public String aWorkVer; // AWork版本号
		public String aWorkStdVer; // AWork标准版本号
		public int error;
		public String notes;

		public AuthResult(int currAuth, int error, String notes, String twfid,
						  String time, int ticketEnable, int ticketType, int pwdPolicyMask,
						  String aWorkVer, String aWorkStdVer) {
			// An unknown type code makes valueOf throw, so the result object is never built.
			this.currAuth = AuthType.valueOf(currAuth);
			this.error = error;
			this.notes = notes;

			this.twfid = twfid;
			this.time = time;
			this.ticketEnable = ticketEnable;
			this.ticketType = ticketType;
			this.pwdPolicyMask = pwdPolicyMask;
			this.aWorkVer = aWorkVer;
			this.aWorkStdVer = aWorkStdVer;
		}

		@Override
		public String toString() {
			// Only the policy, time, ticket and version fields are printed, each on its own line;
			// currAuth, twfid, error and notes are left out.
			return String.format(Locale.getDefault(),
					"\nPwdPolicy:%d " + "\nTime:%s " +
							"\nTicketEnable:%d " + "\nTicketType:%d " +
							"\naWorkVer:%s " + "\naWorkStdVer:%s",
					pwdPolicyMask, time, ticketEnable, ticketType,
					aWorkVer, aWorkStdVer);
		}
	}

	/**
	 * @Method: dispatchAuthEvent
	 * @Description: 认证事件分发
	 * @param event，event类型
	 */
	private static void dispatchAuthEvent(int event) {}

	/**
	 * 对输入数据进行RSA加密
	 * @param data 待加密的数据
	 */
	public String encryptWithRSA(String data) {
		SystemConfiguration conf = SystemConfiguration.getInstance();
		// Both values are read as strings from the login configuration, and each defaults to "" when
		// absent.
		String rsaEncryptKey = (String) conf.get(SystemConfiguration.TYPE_LOGIN_CONF, "RSA_ENCRYPT_KEY", "");
		String rsaEncryptExp = (String) conf.get(SystemConfiguration.TYPE_LOGIN_CONF, "RSA_ENCRYPT_EXP", "");

		// With no configured key, the input is returned unencrypted; a null input comes back as
		// null.
		if (TextUtils.isEmpty(rsaEncryptKey)) {
			Log.info(TAG, "encrypt key is empty");
			return data;
		}

		String eFlag = SystemConfiguration.getInstance().getConfigEFlag();
		// The value "close" is sent to native code as an empty flag; any other value, including
		// null, is passed as it is.
		if (TextUtils.equals(eFlag, "close")) {
			Log.info(TAG, "flag is close");
			eFlag = "";
		}

		// An empty exponent falls back to 65537, the common RSA public exponent; "3" is parsed to
		// 3, and a non-numeric value throws NumberFormatException.
		return nativeRSAEncryptWithKeyAndExponet(data, eFlag, rsaEncryptKey,
				TextUtils.isEmpty(rsaEncryptExp) ? 65537 : Integer.parseInt(rsaEncryptExp));
	}

	private native String nativeRSAEncryptWithKeyAndExponet(String src, String eFlag, String modulus, int exponent);

	/**
	 * 更新EFlag和摘要
	 *
	 * @param eFlag
	 * @param messageDigest
	 */
	public native void nativeUpdateEFlagAndMessageDigest(String eFlag, String messageDigest);

}
