package com.alibaba.doraemon.trace;

import java.util.Date;
import java.util.concurrent.Callable;

/**
 * The TRACE artifact: log lines of one traced operation, written to the trace files of a group.
 * The trace id follows the operation onto pool threads and wrapped runnables.
 */
public interface Trace {
	public void addTrace2Group(String groupName);

	public void startTrace(String name, String... args);

	public void startTrace(String name, String traceId, String... args);

	public void endTrace();

	public String getTraceId();

	/**
	 * args: message, tag, throwable text.
	 */
	public void info(String... args);

	public void error(String... args);

	public Runnable wrapRunnable(Runnable runnable);

	public Callable<?> wrapCallable(Callable<?> callable);

	public void upload(TraceUploader uploader);

	/**
	 * Uploads the group's log files of that day: info files for levels up to 4, error files above.
	 */
	public void upload(Date date, int level, TraceUploader uploader);

	public void uploadErrorStatistics(TraceUploader uploader);
}
