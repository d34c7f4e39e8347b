/*
 * Copies an http or https URL into a local file in 128-byte chunks, sending a Cookie header. It
 * returns OK on success, ERROR for a rejected URL, and EXCEPTION for any failure while connecting,
 * copying or running the completion hook. Subclasses choose the target name through getFileName
 * and react to success through downloadCompleted. interrupt can be called from another thread to
 * close the streams so a blocked read fails.
 */
package com.alrotro.background_service;

import android.webkit.URLUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFileTask {
	public static int DOWNLOAD_TASK_OK = 0, DOWNLOAD_TASK_ERROR = -1, 
			DOWNLOAD_TASK_EXCEPTION = -2;
	
	private InputStream min = null;
	private OutputStream mout = null;
	private byte[] mbuf = new byte[128];
	private String murl, mfileName, mcookie;
	
	public DownloadFileTask(String url, String fileName, String cookie) {
		murl = url;
		mfileName = fileName;
		mcookie = cookie;
		// A null cookie is sent as an empty header value.
		if (cookie == null) {
			mcookie = "";
		}
	}
	
	public void interrupt() {
		try {
			if (min != null) {
				min.close();
			}
			if (mout != null) {
				mout.close();
			}
		} catch (Exception e) {
		}
	}

	public int run() {
		int result = DOWNLOAD_TASK_ERROR;
		
		// A missing, empty or non-HTTP(S) URL skips the download and returns ERROR without
		// touching the file system.
		if ((murl != null) && !murl.isEmpty() && (URLUtil.isHttpUrl(murl) || URLUtil.isHttpsUrl(murl))) {
			result = DOWNLOAD_TASK_OK;
			String fileName = mfileName;
			
			if (mfileName == null || mfileName.isEmpty()) { 
				fileName = getFileName(murl);
			}
			
			try {
				URL url = new URL(murl);
				URLConnection con = url.openConnection();
				con.setRequestProperty("Cookie", mcookie);
				min = con.getInputStream();
				mout = new FileOutputStream(fileName);
				
				while (true) {
					int readNum = min.read(mbuf);
					if (readNum == -1) {
						break;
					}
					mout.write(mbuf, 0, readNum);
				}
				
				// Called while the output stream is still open; finally closes it afterwards.
				downloadCompleted(fileName);
			} catch (Exception e) {
				result = DOWNLOAD_TASK_EXCEPTION;
			} finally {
				if (min != null) {
					try {
						min.close();
					} catch (IOException e) {
					}
					min = null;
				}
				if (mout != null) {
					try {
						mout.close();
					} catch (IOException e) {
					}
					mout = null;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the text after the last dot: "photo.png" gives "png" and "a.b.c" gives "c".
	 * ".profile" gives "" because the piece before the dot is empty, and "readme" gives "". A
	 * trailing dot also gives "", since split drops trailing empty strings.
	 */
	protected String getFileSuffix(String fileName) {
		String result = "";
		String[] items = fileName.split("\\."); 
		
		if (items.length > 1) {
			if (!items[items.length - 2].equals("")) {
				result = items[items.length - 1];
			} 
		}
		
		return result;
	}
	
	protected String getFileName(String url) {
		String fileName = null;
		String[] items = url.split("/"); 
		
		if (items.length > 0) {
			fileName = getFileSuffix(items[items.length - 1]);
		}
		
		return fileName;
	}
	
	protected void downloadCompleted(String fileName) {
		// nothing to do
	}
}
