/*
 * Artifact fetcher for network requests. init keeps the application context and sets up the
 * RequestEnvironment with the given context, and each getArtifact call returns a new VolleyRequest
 * instead of a shared instance.
 */
package com.alibaba.doraemon.impl.request;

import android.content.Context;

import com.alibaba.doraemon.ArtifactFetcher;

import image.RequestEnvironment;
import image.VolleyRequestBase;

public class VollyRequestFetcher implements ArtifactFetcher {

	private Context mCtx = null;
	
	@Override
	public Object getArtifact() {
		return new VolleyRequest();
	}

	@Override
	public void init(Context context) {
		mCtx = context.getApplicationContext();
		// 请求系统环境初始化
		RequestEnvironment.getInstance(context);
	}
	
	class VolleyRequest extends VolleyRequestBase {	
		protected VolleyRequest() {
		};
	}
}
