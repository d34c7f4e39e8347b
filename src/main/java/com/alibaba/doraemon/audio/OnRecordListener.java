/*
 * Receives a recording's start, its sample lists with their duration, error codes, and the
 * finished file.
 */
package com.alibaba.doraemon.audio;

import java.util.List;

/**
 * Errors: 1 file, 3 recorder.
 */
public interface OnRecordListener {
	public void onRecordStart(String filePath);

	public void notifySampleResult(long duration, List<Integer> samples);

	public void onRecordErrorListener(int errorCode);

	public void onRecordCompleted(String filePath, List<Integer> samples, long duration);
}
