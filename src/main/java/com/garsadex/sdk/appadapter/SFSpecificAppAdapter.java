/*
 * Decides whether the app hosting the SDK is one of a fixed set of known Android packages, so
 * other code can switch on app-specific handling. One shared instance is reached through
 * getInstance. Each isXxxApp check takes the running package name from JniTool.getPackageName,
 * passes it with one of the static package arrays through matchPackage to matchString, and logs a
 * hit. Besides the constant arrays the class keeps no state, so the checks can be called in any
 * order. A few getters also return fixed package and activity names.
 */
package com.garsadex.sdk.appadapter;

import android.os.Build;
import android.text.TextUtils;

import com.garsadex.atrust.JNIBridge.JniTool;
import com.garsadex.sdk.utils.SFLogN;

public class SFSpecificAppAdapter {
	/**
	 * Each array holds one package name, but matchString compares against every entry, so adding a
	 * name to an array widens the check that uses it.
	 */
	private static final String[] YBSIT_PACKAGES = {"com.huawei.ybsit"};
	private static final String[] KK_PLUS_PACKAGES = {"com.landray.kkplus"};
	private final static String[] ENDUSER_PACKAGES = {"net.whir.emp.enduser"};
	private static final String[] SUWELL_OFD_PACKAGES = {"com.suwell.ofdreader"};
	private static final String[] JNHB_PACKAGES = {"com.jdee.jnhb"};
	private static final String[] CHROME_PACKAGES = {"com.android.chrome"};
	private static final String[] VERSE_PACKAGES = {"com.lotus.sync.traveler"};
	private static final String[] KOOK_PACKAGES = {"com.kook.im"};

	/**
	 * The nested holder class is loaded only when getInstance first reads INSTANCE, so the adapter
	 * is created lazily, and JVM class initialisation makes that creation happen once even across
	 * threads.
	 */
	private static final class InstanceHolder {
		private final static SFSpecificAppAdapter INSTANCE = new SFSpecificAppAdapter();
	}

	public final static SFSpecificAppAdapter getInstance(){
		return InstanceHolder.INSTANCE;
	}

	private boolean matchClient(String name,String[] packages) {
		SFLogN.info("SFSpecificAppAdapter", "matchClass name:" + name);

		return matchString(name,packages);
	}


	private boolean matchPackage(String name,String[] packages){
		SFLogN.info("SFSpecificAppAdapter", "matchPackage name:" + name);
		return matchString(name,packages);
	}

	/**
	 * Returns true on the first entry equal to name and false otherwise, including for a null or
	 * empty array, which is logged instead.
	 */
	private boolean matchString(String name,String[] packages){
		if (packages != null && packages.length > 0) {
			for (int i = 0; i < packages.length; i++) {
				// TextUtils.equals treats two nulls as equal and null against a string as unequal,
				// so a null name returns false here because none of these arrays holds null.
				if (TextUtils.equals(name, packages[i])) {
					SFLogN.info("SFSpecificAppAdapter", "has been matched ");
					return true;
				}
			}
		} else {
			SFLogN.info("SFSpecificAppAdapter", "packages is empty");
		}
		return false;
	}

	/**
	 * Reads element 0 of the one-element array, so it returns the same name that isKkPlusApp
	 * matches against.
	 */
	public String getKkPlusAppPackageName() {
		return KK_PLUS_PACKAGES[0];
	}


	public boolean isAndroidChromeApp() {
		if (matchPackage(JniTool.getPackageName(), CHROME_PACKAGES)) {
			SFLogN.info("SFSpecificAppAdapter", "isAndroidChrome match ");
			return true;
		}
		return false;
	}


	public boolean isEnduserApp() {
		if (matchPackage(JniTool.getPackageName(), ENDUSER_PACKAGES)) {
			SFLogN.info("SFSpecificAppAdapter", "isEnduserApp match ");
			return true;
		}
		return false;
	}

	/**
	 * 政务云包名且运行在魅族 15 机型上时才匹配
	 * @return
	 */
	public boolean isJnhbApp() {
		if (matchPackage(JniTool.getPackageName(), YBSIT_PACKAGES) && "15".equalsIgnoreCase(Build.MODEL) && "Meizu".equalsIgnoreCase(Build.MANUFACTURER)) {
			SFLogN.info("SFSpecificAppAdapter", "isJnhbApp match ");
			return true;
		}
		return false;
	}


	public boolean isKkPlusApp() {
		if (matchPackage(JniTool.getPackageName(), KK_PLUS_PACKAGES)) {
			SFLogN.info("SFSpecificAppAdapter", "isKkPlusApp match ");
			return true;
		}
		return false;
	}


	public boolean isKookApp(){
		if (matchPackage(JniTool.getPackageName(), KOOK_PACKAGES)) {
			SFLogN.info("SFSpecificAppAdapter", "is kook App match ");
			return true;
		}
		return false;
	}

	/**
	 * True only when packName and the running package are the same listed name: for packName
	 * "com.android.chrome" the result is true inside Chrome and false in any other host, and names
	 * outside the ybsit and Chrome lists give false without reading the running package.
	 */
	public boolean isSpecificApp(String packName){
		if(matchPackage(packName, YBSIT_PACKAGES)){
			return isYbsitApp();
		}else if(matchPackage(packName,CHROME_PACKAGES)){
				return isAndroidChromeApp();
		}
		return false;
	}


	public boolean isSuwellOfdReaderApp() {
		if (matchPackage(JniTool.getPackageName(), SUWELL_OFD_PACKAGES)) {
			SFLogN.info("SFSpecificAppAdapter", "is suwell ofdreader App match ");
			return true;
		}
		return false;
	}

    public boolean isVerseApp() {
        if (matchPackage(JniTool.getPackageName(), VERSE_PACKAGES)) {
            SFLogN.info("SFSpecificAppAdapter", "isVerseApp match ");
            return true;
        }
        return false;
    }



    public boolean isYbsitApp() {
		if (matchPackage(JniTool.getPackageName(), YBSIT_PACKAGES)) {
			SFLogN.info("SFSpecificAppAdapter", "isYbsitApp match ");
			return true;
		}
		return false;
	}




	/**
	 * Fully qualified activity class inside the package that getKkPlusAppPackageName returns.
	 */
	public String getKkplusLaunchActivityName(){
		return "com.landray.kkplus.EntranceActivity";
	}

	public String getSuwellOfdReaderPackageName(){
		return "com.suwell.ofdreader";
	}

	public String getWPSPackageName(){
		return "cn.wps.moffice_eng";
	}
}
