/*
 * Stand-in for the UT analytics SDK (com.ut.mini), which can't be had here: the app key and secret
 * reports would be signed with (no report is sent, so nothing signs).
 */
package com.ut.mini.core.sign;

public class UTBaseRequestAuthentication {
	public UTBaseRequestAuthentication(String appKey, String appSecret) {
	}
}
