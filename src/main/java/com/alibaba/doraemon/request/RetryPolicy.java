package com.alibaba.doraemon.request;

public interface RetryPolicy {
	/**
	 * How many times a timed-out request is tried again.
	 */
	public int getRetryCount();

	/**
	 * Connect and read timeout in milliseconds.
	 */
	public int getCurrentTimeout();
}
