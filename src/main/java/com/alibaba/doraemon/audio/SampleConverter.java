package com.alibaba.doraemon.audio;

/**
 * Maps a recorder amplitude sample to the value handed to the listener.
 */
public interface SampleConverter {
	public int convertTo(int amplitude);
}
