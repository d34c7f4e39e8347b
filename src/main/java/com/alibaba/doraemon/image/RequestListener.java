package com.alibaba.doraemon.image;

import android.view.View;

/**
 * Told about the image requests of the views of one context.
 */
public interface RequestListener {
	public void onRequestStateListener(View view, int state);

	public void onProgressListener(View view, int progress);

	public void onRequestErrorListener(View view, String errorString);
}
