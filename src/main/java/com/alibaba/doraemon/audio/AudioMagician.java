package com.alibaba.doraemon.audio;

/**
 * The AUDIO artifact: records voice to a file and plays local files or urls, downloading and
 * caching remote ones. To be called on the main thread.
 */
public interface AudioMagician {
	public void play(String url, OnPlayListener listener);

	public void pause(String url);

	public void resume(String url);

	public void seekTo(String url, int position, OnPlayListener listener);

	public void preDownloadAudio(String url);

	public void stop(String url);

	/**
	 * Starts recording; returns the file it records to, or null when it could not start.
	 */
	public String record(OnRecordListener listener);

	public void stopRecord();

	public AudioMagician setRecordParams(int bitRate, int outputFormat);

	public AudioMagician setAudioSource(int source);

	public AudioMagician setSampleConverter(SampleConverter converter);

	/**
	 * Moves a recording into the audio cache under the url it was uploaded to, so playing that url
	 * needs no download.
	 */
	public void update2RemoteUrl(String filePath, String url);

	public void update2RemoteUrl(byte[] data, String url);
}
