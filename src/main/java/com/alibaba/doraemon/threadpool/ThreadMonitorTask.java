package com.alibaba.doraemon.threadpool;

import java.util.concurrent.Callable;

/**
 * Watches the pool instead of running as work: passed to Thread.start(callable, callback), it is
 * told when each later task is added, about to run and done, until it is cancelled.
 */
public abstract class ThreadMonitorTask implements Callable<Object> {
	private volatile boolean cancelled = false;

	public abstract void onThreadStart(Object task, String groupName);

	public abstract void onBeforeThreadExecute(Object task, String groupName);

	public abstract void onAfterThreadExecute(Object task, String groupName);

	public void cancel() {
		cancelled = true;
	}

	public boolean isCancel() {
		return cancelled;
	}

	@Override
	public Object call() throws Exception {
		return null;
	}
}
