package com.alibaba.doraemon.cache;

/**
 * The CACHE, IMAGECACHE and AUDIOCACHE artifacts: a disk cache of byte values, each with an
 * optional description, kept across restarts and trimmed least recently used first.
 */
public interface Cache {
	public void setCacheDir(String cacheDir);

	public void setSdcardFactor(float factor);

	public void setAppCacheFactor(float factor);

	/**
	 * Null when nothing is stored under the key.
	 */
	public CacheEntity read(String key);

	public boolean write(String key, byte[] value, byte[] description);

	public boolean remove(String key);

	public long getCacheSize();

	public boolean clear();

	public void close();
}
