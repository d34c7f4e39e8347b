/*
 * Carries a provider name and app ID into ThirdLoginClass; the constants are the provider name
 * strings.
 */
package com.alrotro.user_login;

public class ThirdLoginInfo {
	public static final String QQ = "qq";
	public static final String WEIBO = "weibo";
	public static final String WEIXIN = "weixin";
	public static final String TAOBAO = "taobao";
	
	public String appName;
	public String appID;	
}
