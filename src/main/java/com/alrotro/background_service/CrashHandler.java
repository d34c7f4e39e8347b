/*
 * Installs itself as the default uncaught-exception handler for all threads. On a crash it shows a
 * short toast, writes the stack trace to external storage and kills the process after a one-second
 * pause. init must run with a context before any crash, since both the toast and the log directory
 * use it. The previously installed handler is used only when the throwable is null.
 */
package com.alrotro.background_service;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.widget.Toast;

import com.alrotro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private Context mcontext;
	private Thread.UncaughtExceptionHandler mdefaultHandler = null;
	private static CrashHandler mhandler = new CrashHandler();

	private CrashHandler() {
	}
	
	public static CrashHandler getInstance() {
		return mhandler;
	}
	
	public void init(Context context) {
		mcontext = context;
		mdefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// handleException returns false only for null, so the old handler runs only then; every
		// other case ends with this process killed.
		if (!handleException(ex) && (mdefaultHandler != null)) {
			mdefaultHandler.uncaughtException(thread, ex);
		} else {
			try {
				// The pause gives the toast thread a moment to show before the process is killed.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}

	}

	public boolean handleException(Throwable e) {
		if (e == null) {
			return false;
		}

		// A Toast needs a Looper on the calling thread, and the crashed thread may have none, so a
		// new thread prepares one and loops to show it.
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				Toast.makeText(mcontext,
						mcontext.getResources().getString(R.string.app_exception),
						Toast.LENGTH_SHORT).show();
				Looper.loop();
			}
		}.start();

		saveCrashInfo(e);

		return true;
	}

	private void saveCrashInfo(Throwable e) {
		Writer writer = new StringWriter();
		PrintWriter pwriter = new PrintWriter(writer);
		e.printStackTrace(pwriter);
		Throwable cause = e.getCause();
		// After the top-level trace, each cause's trace is written in turn.
		while (cause != null) {
			cause.printStackTrace(pwriter);
			cause = cause.getCause();
		}
		pwriter.close();
		
		SimpleDateFormat format = new SimpleDateFormat(
				"yyyy-MM-dd-HH-mm-ss");
		Date d = new Date();
		String time = format.format(d);
		// Joins the pattern timestamp with epoch milliseconds, so two crashes in the same second
		// still get different names.
		String fileName = "exception-" + time + "-" + d.getTime() + ".log";
		
		// Nothing is saved without mounted external storage, and a failed write is swallowed so
		// the handler does not throw again.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			try {
				String dirPath = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/" + mcontext.getPackageName();
				File dir = new File(dirPath);
				if (!dir.exists()) {
					dir.mkdir();
				}
				FileOutputStream fostream = new FileOutputStream(new File(dir,
						fileName));
				fostream.write(writer.toString().getBytes());
				fostream.close();
			} catch (Exception ex) {
			}
		}

	}

}
