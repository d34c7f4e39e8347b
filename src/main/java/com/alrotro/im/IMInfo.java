package com.alrotro.im;

/**
 * The IM account the forum site returns at login (its "selrovelSetting").
 */
public class IMInfo {
	public boolean isRegisterIM;
	public String org;
	public String domain;
	public String appKey;
	public String openID;
	public String secretToken;

	public IMInfo() {
	}
}
