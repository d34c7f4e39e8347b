/*
 * Downloads a user's portrait into the app's files directory under a time-stamped name and, once
 * it is written, records that path for the user in storage. The file name always comes from
 * getFileName, because null is passed to the base class as the target.
 */
package com.alrotro.background_service;

import com.alrotro.common_utils.GlobalConfigure;

import java.util.Date;

public class DownloadPortraitTask extends DownloadFileTask {
	private BackThreadManager.DownloadPortraitInfo minfo;
	
	public DownloadPortraitTask(BackThreadManager.DownloadPortraitInfo info) {
		super(info.portraitUrl, null, null);
		minfo = info;
	}
	
	@Override
	protected void downloadCompleted(String fileName) {
		GlobalConfigure gc = GlobalConfigure.getInstance();
		gc.getStorageService().freshUserPortrait(minfo.userName, fileName);
	}

	@Override
	protected String getFileName(String url) {
		String fileName = null;
		String[] items = url.split("/");
		Date t = new Date();
		
		if (items.length > 0) {
			fileName = getFileSuffix(items[items.length - 1]);
		}
		// A last segment without an extension is saved as jpg: ".../avatar" becomes
		// <filesDir>/<millis>.jpg, while ".../a.png" becomes <filesDir>/<millis>.png.
		if (fileName.isEmpty()) {
			fileName = "jpg";
		}
		
		return GlobalConfigure.getInstance().getFilesDir().getPath()
	    		+ "/" + t.getTime() + "." + fileName;
	}
}
