/*
 * Stand-in for the AMap location SDK (com.amap.api.location), which can't be had here: the error
 * state of a location fix (code 0: none).
 */
package com.amap.api.location;

public class AMapLocException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int merrorCode;

	public AMapLocException(int errorCode, String errorMessage) {
		super(errorMessage);
		merrorCode = errorCode;
	}

	public int getErrorCode() {
		return merrorCode;
	}

	public String getErrorMessage() {
		return getMessage();
	}
}
