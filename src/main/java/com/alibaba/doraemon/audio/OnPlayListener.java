package com.alibaba.doraemon.audio;

/**
 * States: 1 prepared, 2 stopped, 3 paused, 5 resumed, 6 completed. Errors: 1 file, 2 player setup,
 * 3 playback, 4 download, 5 no file descriptor.
 */
public interface OnPlayListener {
	public void onPlayStateListener(String url, int state);

	public void onPlayErrorListener(String url, int errorCode);

	public void onProgressListener(String url, int position, int duration);
}
