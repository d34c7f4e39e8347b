package com.alibaba.doraemon.image;

import android.view.View;

/**
 * Gives the cache key under which a view's image url is loaded and kept.
 */
public interface UrlParser {
	public String url2Key(View view, String url);
}
