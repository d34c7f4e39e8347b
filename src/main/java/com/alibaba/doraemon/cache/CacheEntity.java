/*
 * One cache hit: the stored bytes and their optional description.
 */
package com.alibaba.doraemon.cache;

public interface CacheEntity {
	public byte[] getCacheData();

	public byte[] getCacheDescription();
}
