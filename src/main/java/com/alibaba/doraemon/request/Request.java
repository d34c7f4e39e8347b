package com.alibaba.doraemon.request;

import com.alibaba.doraemon.Priority;

/**
 * The REQUEST artifact: one HTTP GET, set up with the fluent setters and run by start() on the
 * thread pool. The answer goes to the ResponseReceiver, from the cache when it holds one. Requests
 * of one group are paused, resumed or cancelled together by name, through any request joined to
 * that group.
 */
public interface Request {
	public Request setRequestUrl(String url);

	public String getRequestUrl();

	public Request setCacheKey(String key);

	public String getCacheKey();

	public Request setTag(int key, Object tag);

	public Object getTag(int key);

	public Request setCacheClient(CacheClient client);

	public Request setPriority(Priority priority);

	public Request setResponseReceiver(ResponseReceiver receiver);

	public Request setRequestListener(InnerRequestListener listener);

	public void start();

	public void cancel(boolean mayInterruptIfRunning);

	public void addReqest2Group(String groupName);

	public void pauseGroupRequset();

	public void resumeGroupRequest();

	public void cancelGroupRequest(boolean mayInterruptIfRunning);
}
