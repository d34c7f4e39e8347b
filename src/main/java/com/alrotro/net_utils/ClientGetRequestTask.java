package com.alrotro.net_utils;

import android.os.Handler;
import android.os.Message;

import com.alrotro.common_utils.GlobalConfigure;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * A request to the forum site, run on the calling thread. Each run posts exactly one message to
 * the handler (see ClientGetRequestUtil), none once interrupted. When the site can't be reached,
 * the background thread is told, so that it asks the official server for the site's new address.
 */
public class ClientGetRequestTask {
	protected ClientGetRequestUtil mutil;
	private Handler mhandler;
	
	public ClientGetRequestTask(Handler handler, String url, ResponseResultListener listener) {
		mhandler = handler;
		mutil = new ClientGetRequestUtil(url, listener);
	}
	
	public void buildUrlParams(List<NameValuePair> params) {
		mutil.buildUrlParams(params);
	}
	
	public void run() {
		send(mutil.done());
	}
	
	public void interrupt() {
		mutil.close();
	}
	
	protected void send(Message msg) {
		if (mutil.isClosed()) {
			return;
		}
		if (msg.arg2 == -1) {
			GlobalConfigure.getInstance().getBackThreadManager().setWebsiteUnavaliable();
		}
		mhandler.sendMessage(msg);
	}
}
