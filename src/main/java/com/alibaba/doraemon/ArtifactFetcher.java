package com.alibaba.doraemon;

import android.content.Context;

/**
 * Builds one artifact. Doraemon.init creates each fetcher named in the manifest by reflection, so
 * an implementation needs a public no-argument constructor.
 */
public interface ArtifactFetcher {
	public Object getArtifact();

	public void init(Context context);
}
