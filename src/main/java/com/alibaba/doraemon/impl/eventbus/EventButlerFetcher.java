/*
 * Artifact fetcher whose init creates a single EventButlerImpl, without using the context. Each
 * getArtifact returns that same instance, or null before init.
 */
package com.alibaba.doraemon.impl.eventbus;

import android.content.Context;

import com.alibaba.doraemon.ArtifactFetcher;
import com.alibaba.doraemon.eventbus.EventButler;

import image.EventButlerImpl;

public class EventButlerFetcher implements ArtifactFetcher{
	private EventButler mEventButler;
	
	@Override
	public Object getArtifact() {
		return mEventButler;
	}

	@Override
	public void init(Context context) {
		mEventButler = new EventButlerImpl();
	}

}
