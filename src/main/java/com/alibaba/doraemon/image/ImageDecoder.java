package com.alibaba.doraemon.image;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;

import com.alibaba.doraemon.request.RequestInputStream;

/**
 * Turns downloaded or cached image bytes into a drawable; null when they cannot be decoded.
 */
public interface ImageDecoder {
	public BitmapDrawable decode(RequestInputStream in, Resources res, String url, String contentType, String cacheKey);
}
