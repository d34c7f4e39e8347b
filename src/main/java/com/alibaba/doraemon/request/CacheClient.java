package com.alibaba.doraemon.request;

/**
 * A request's own cache: asked before the network, and given each successful answer.
 */
public interface CacheClient {
	public boolean onSaveData(Response response, Request request);

	/**
	 * Null when nothing is cached for the request.
	 */
	public Response onReadData(Request request);
}
