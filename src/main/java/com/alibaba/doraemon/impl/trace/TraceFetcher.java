/*
 * Supplies trace loggers: init keeps the application context and sets up the file and trace
 * loggers once, and each getArtifact call then returns a new logger bound to that stored context.
 */
package com.alibaba.doraemon.impl.trace;

import android.content.Context;

import com.alibaba.doraemon.ArtifactFetcher;

import image.FileLogger;
import image.TraceLogger;

public class TraceFetcher implements ArtifactFetcher {
	private Context mContext;
	
	class TraceArtifact extends TraceLogger {

		protected TraceArtifact(Context context) {
			super(context);
		}
	}
	
	@Override
	public Object getArtifact() {
		return new TraceArtifact(mContext);
	}

	@Override
	public void init(Context context) {
		mContext = context.getApplicationContext();
		FileLogger.init(mContext);
		TraceLogger.init();
	}

}
