package com.alrotro.net_utils;

/**
 * Turns the body of a successful (HTTP 200) reply into the result handed to the caller's Handler.
 */
public interface ResponseResultListener {
	public ResponseResult reponse(String json);
}
