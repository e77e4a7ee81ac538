/*
 * Process-wide singleton holding the package names for the L3 VPN whitelist; the holder class
 * creates the one instance on the first getInstance call.
 */
package com.garsadex.ssl.l3vpn.service;

import java.util.ArrayList;
import java.util.List;

public class AppStore {

	private static final String TAG = "AppStore";

	// 静态内部类单例
	private static class InstanceHolder {
		final static AppStore INSTANCE = new AppStore();
	}

	private List<String> mL3VPNWhiteAppList = null;

	/**
	 * Returns the internal list itself, so callers see later updates and can change it.
	 */
	public List<String> getWhiteAppList() {
		return mL3VPNWhiteAppList;
	}

	/**
	 * Replaces rather than appends: the list is cleared first, so a null or empty argument leaves
	 * it empty, and repeats are dropped, e.g. [a, b, a] stores [a, b].
	 */
	public void addWhiteAppList(List<String> packagesList) {
		mL3VPNWhiteAppList.clear();
		if (packagesList == null || packagesList.size() == 0) {
			return;
		}
		for (String application : packagesList) {
			if (!mL3VPNWhiteAppList.contains(application)) {
				mL3VPNWhiteAppList.add(application);
			}
		}
	}

	private AppStore() {
		mL3VPNWhiteAppList = new ArrayList<String>();		
	}

	public static AppStore getInstance() {
		return InstanceHolder.INSTANCE;
	}
}
