/*
 * Receives the trace files and error counts that Trace.upload hands over.
 */
package com.alibaba.doraemon.trace;

import java.io.File;
import java.util.Map;

public interface TraceUploader {
	public void uploadFile(String fileType, int type, File file);

	public void uploadErrorStatistics(String uaNotes, Map<String, Integer> errors);
}
