package com.alrotro.net_utils;

/**
 * What a ResponseResultListener makes of a server reply. Threads extend it with the data they read.
 */
public class ResponseResult {
	public boolean isOK;
	
	/**
	 * The text shown to the user when isOK is false.
	 */
	public String errMsg;
	
	public ResponseResult() {
	}
}
