package com.alibaba.doraemon.request;

import java.util.Map;

public interface Response {
	/**
	 * The body, or null when there is none.
	 */
	public RequestInputStream getResponseBody();

	public boolean isSuccess();

	public int getStatusCode();

	public Map<String, String> getResponseHeaders();

	public String getResponseHeader(String name);

	/**
	 * Why the request failed; null on success.
	 */
	public String getErrorDescription();
}
