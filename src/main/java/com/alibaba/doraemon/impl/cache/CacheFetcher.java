/*
 * Artifact fetcher that creates one CacheImpl from the context in init and returns it on each
 * request; it returns null before init.
 */
package com.alibaba.doraemon.impl.cache;

import android.content.Context;

import com.alibaba.doraemon.ArtifactFetcher;

import image.CacheImpl;

public class CacheFetcher implements ArtifactFetcher {
	private CacheImpl mCache;

	@Override
	public Object getArtifact() {
		return mCache;
	}

	@Override
	public void init(Context context) {
		mCache = new CacheImpl(context);
	}
}
