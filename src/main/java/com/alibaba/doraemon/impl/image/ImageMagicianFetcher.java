/*
 * Artifact fetcher that builds one ImageMagicianImpl from the context passed to init and returns
 * that shared instance, or null before init.
 */
package com.alibaba.doraemon.impl.image;

import android.content.Context;

import com.alibaba.doraemon.ArtifactFetcher;

import image.ImageMagicianImpl;

public class ImageMagicianFetcher implements ArtifactFetcher {
	private ImageMagicianImpl mImageMagician;

	@Override
	public Object getArtifact() {
		return mImageMagician;
	}

	@Override
	public void init(Context context) {
		mImageMagician = new ImageMagicianImpl(context);
	}

}
