/*
 * Runs a DownloadFileTask on its own thread and reports the outcome to the handler as a Message.
 */
package com.alrotro.server_interface;

import android.os.Handler;
import android.os.Message;

import com.alrotro.R;
import com.alrotro.background_service.DownloadFileTask;
import com.alrotro.net_utils.ResponseResult;

public class DownloadFileThread extends Thread {
	private DownloadFileTask mtask;
	private Handler mhandler;

	public DownloadFileThread(Handler handler, String url, String filePath,
			String cookie) {
		mhandler = handler;
		mtask = new DownloadFileTask(url, filePath, cookie);
	}

	public void interrupt() {
		mtask.interrupt();
		super.interrupt();
	}

	public void run() {
		int result = mtask.run();
		Message msg = Message.obtain();

		// Success sends what 1 with an OK ResponseResult. Any other result sends what 0 with the
		// response_error string id in arg1 and no obj.
		if (result == DownloadFileTask.DOWNLOAD_TASK_OK) {
			msg.what = 1;
			ResponseResult rr = new ResponseResult();
			rr.isOK = true;
			msg.obj = rr;
		} else {
			msg.what = 0;
			msg.arg1 = R.string.response_error;
		}
		mhandler.sendMessage(msg);
	}
}
