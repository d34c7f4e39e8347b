package com.alibaba.doraemon.request;

/**
 * Gets the answer of a request, on the pool thread that ran it.
 */
public interface ResponseReceiver {
	public void onRequestFinsh(Request request, Response response);
}
