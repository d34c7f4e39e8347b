/*
 * Artifact fetcher that builds a VoiceManager from the context given to init and returns that same
 * instance each time; it returns null before init.
 */
package com.alibaba.doraemon.impl.audio;

import android.content.Context;

import com.alibaba.doraemon.ArtifactFetcher;

import image.VoiceManager;

public class AudioMagicianFetcher implements ArtifactFetcher {
	private VoiceManager mAudioMagician;
	@Override
	public Object getArtifact() {
		 return mAudioMagician;
	}

	@Override
	public void init(Context context) {
		mAudioMagician = new VoiceManager(context);
		
	} 

}
