/*
 * Holds authentication settings as a list of auth server entries and a list of domain strings, and
 * the no-argument constructor starts both as empty ArrayLists.
 */
package com.garsadex.sdk.base;

import java.util.ArrayList;
import java.util.List;

 public class AuthConfig{

	private List<AuthServerInfo> authServerInfoList = new ArrayList<AuthServerInfo>();
	private List<String> domains = new ArrayList<String>();

	public List<AuthServerInfo> getAuthServerInfoList() {
		return authServerInfoList;
	}

	public List<String> getDomains() {
		return domains;
	}

	/**
	 * The getters, setters and two-argument constructor all pass the same list objects through, so
	 * edits are shared with the caller, and a null argument makes the matching getter return null.
	 */
	public void setAuthServerInfoList(List<AuthServerInfo> authServerInfoList) {
		this.authServerInfoList = authServerInfoList;
	}

	public void setDomains(List<String> domains) {
		this.domains = domains;
	}

	public AuthConfig(List<AuthServerInfo> authServerInfoList, List<String> domains) {
		this.authServerInfoList = authServerInfoList;
		this.domains = domains;
	}

	public AuthConfig() {

	}
}
