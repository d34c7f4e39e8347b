package com.alibaba.doraemon.request;

import java.io.InputStream;

/**
 * A response body that can be read as a stream or taken whole.
 */
public abstract class RequestInputStream extends InputStream {
	public abstract byte[] toBytes();

	public abstract int length();
}
