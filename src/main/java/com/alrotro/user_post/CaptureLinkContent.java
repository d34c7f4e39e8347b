/*
 * Fetches a web page on a new background thread with Jsoup and posts its title to the caller's
 * Handler: CAPTURE_OK with the title in obj, or CAPTURE_EXCEPTION when any Exception is thrown.
 * Each start call overwrites the shared url and handler fields and launches another thread.
 */
package com.alrotro.user_post;

import android.os.Handler;
import android.os.Message;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/** 连接内容抓取
 */
public class CaptureLinkContent {

	private Thread mthread;
	private String murl;
	private Handler mhandler;
	
	//抓取消息
	public static final int CAPTURE_OK = 200;
	public static final int CAPTURE_EXCEPTION = 201;
	
	/**启动抓取线程
	 * @param handler 处理完成消息
	 * @param url  抓取链接地址
	 */
	public void start(Handler handler, String url) {
		
		mhandler = handler;
		murl = url;
	
		mthread = new Thread(new CaptureTask());
		mthread.start();
	}

	private class CaptureTask implements Runnable {
		  public void run() {
	            Message msg = Message.obtain();
	            try
	            {
	                // Waits up to 5000 ms for the connection and the read.
	                Document doc = Jsoup.connect(murl).timeout(5000).get();
	                String title = doc.title();

	                msg.what = CAPTURE_OK;
	                msg.obj  = title;
	            }
	            catch (Exception e)
	            {
	                msg.what = CAPTURE_EXCEPTION;
	            }

	            mhandler.sendMessage(msg);    
	        }
	}
}
