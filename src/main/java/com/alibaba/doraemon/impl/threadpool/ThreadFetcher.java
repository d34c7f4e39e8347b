package com.alibaba.doraemon.impl.threadpool;

import android.content.Context;

import com.alibaba.doraemon.ArtifactFetcher;

import image.TaskRunner;
import image.TaskThread;

/**
 * The THREAD artifact. A TaskThread starts one task only, so every call returns a new one; all of
 * them share the TaskRunner pool.
 */
public class ThreadFetcher implements ArtifactFetcher {

	@Override
	public Object getArtifact() {
		return new TaskThread();
	}

	@Override
	public void init(Context context) {
		TaskRunner.getInstance();
	}
}
