/*
 * Stand-in for the Tencent QQ sign-in SDK (com.tencent.tauth), which can't be had here: the error
 * a failed sign-in reports.
 */
package com.tencent.tauth;

public class UiError {
	public int errorCode;
	public String errorMessage;
	public String errorDetail;

	public UiError(int errorCode, String errorMessage, String errorDetail) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.errorDetail = errorDetail;
	}
}
