/*
 * Artifact fetcher that creates a LifecycleCallbacks object from the context in init and returns
 * the same object on every call; it returns null before init.
 */
package com.alibaba.doraemon.impl.lifecycle;

import android.content.Context;

import com.alibaba.doraemon.ArtifactFetcher;

import image.LifecycleCallbacks;

public class LifecycleMonitorFetcher implements ArtifactFetcher {

	private LifecycleCallbacks mLifecycleContainer;

	@Override
	public Object getArtifact() {
		return mLifecycleContainer;
	}

	@Override
	public void init(Context context) {
		mLifecycleContainer = new LifecycleCallbacks(context);
	}
}
