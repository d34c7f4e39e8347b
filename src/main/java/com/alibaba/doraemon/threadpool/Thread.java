/*
 * Declares the thread artifact, fetched under the key THREAD. The start overloads run a Runnable
 * or Callable, optionally report through a Handler.Callback or a ProgressCallable, and optionally
 * join a named group. The group methods then cancel, pause, resume or cap the concurrency of that
 * group, and priority is read or set per thread.
 */
package com.alibaba.doraemon.threadpool;

import android.os.Handler;

import com.alibaba.doraemon.Priority;

import java.util.concurrent.Callable;

public interface Thread {
	public static final String THREAD_ARTIFACT = "THREAD";

	public void start(Runnable runnable);
	public void start(Callable<?> callable, Handler.Callback callback);
	public void start(ProgressCallable<?> callable);
	public void start(String groupName, Callable<?> callable, Handler.Callback callback);
	public void start(String groupName, Runnable runnable);
	public void cancel(boolean mayInterruptIfRunning);
	public void cancelGroupThread(boolean mayInterruptIfRunning);
	public void pauseGroupThread();
	public void resumeGroupThread();
	
	public String getGroupName();
	public Priority getPriority();
	public void setGroupConcurrents(int concurrents);
	public boolean isCancelled();
	public void setPriority(Priority priority);
	
	public void addThread2Group(String groupName);
	public void removeThreadFromGroup(String groupName);
}
