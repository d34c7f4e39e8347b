/*
 * Holds the relative paths of the site's endpoints. Each request class appends one of them to the
 * website URL from the configure service. Apart from CHECK_SITE_URL, every path addresses
 * index.php and picks its handler through the m, c and a query values.
 */
package com.alrotro.server_interface;

public class ServerInterfaceUtils {
	public static final String CHECK_SITE_URL = "/app/checksiteinfo";
	public static final String CHECK_STATUS_URL = "/index.php?m=native&c=user&a=checkLoginStatus";
	public static final String ACCOUNT_REGISTER_URL = "/index.php?m=native&c=user&a=openAccountRegister";
	public static final String ACCOUNT_LOGIN_URL = "/index.php?m=native&c=user&a=openAccountLogin";
	/**
	 * This path, like GET_TOPIC_LIST_URL, names only a controller and has no a value.
	 */
	public static final String GET_PAGE_INFO_URL = "/index.php?m=native&c=forumlist";
	public static final String CHECK_IM_REGISTER_URL = "/index.php?m=native&c=user&a=checkSelrovel";
	public static final String LOGIN_URL = "/index.php?m=native&c=user&a=doLogin";
	public static final String GET_SERVICE_CLAUSE_URL = "/index.php?m=native&c=Setting&a=protocol";
	public static final String SHOWVERIFYCODE_URL = "/index.php?m=native&c=user&a=ifshowVerifycode";
	/**
	 * Uses the verify module and has no c value.
	 */
	public static final String GETVERIFYCODE_URL = "/index.php?m=verify&a=get";
	public static final String UPLOAD_AVATAR_URL = "/index.php?m=native&c=user&a=doAvatar";
	public static final String UPLOAD_PASSWORD_URL = "/index.php?m=native&c=user&a=doPassWord";
	public static final String UPLOAD_SEX_URL = "/index.php?m=native&c=user&a=doSex";
	public static final String UPLOAD_PICTURE_URL = "/index.php?m=native&c=upload&a=dorun";
	public static final String UPLOAD_TEXT_URL = "/index.php?m=native&c=post&a=doadd";
	/**
	 * This path already carries a query string ending in _getHtml=1. ReplyTextThread adds fid as a
	 * URL parameter on top of it.
	 */
	public static final String REPLAY_TEXT_URL = "/index.php?m=native&c=post&a=doreply&_getHtml=1";
	public static final String GET_TOPIC_LIST_URL = "/index.php?m=native&c=tag";
	public static final String SEND_PRAISE_URL = "/index.php?m=native&c=My&a=doLike";
	public static final String STARTUP_AD_URL = "/index.php?m=native&c=Setting&a=startup";
}
