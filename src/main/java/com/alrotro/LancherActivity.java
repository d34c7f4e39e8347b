/*
 * Shows a splash page, then opens MainActivity once mstartCount reaches four. With a network, the
 * four steps are the update check, the server-sync result, the startup-ad result and a 3-second
 * timer. The update check counts at once when no prompt is shown, or later when the prompt is
 * answered. Without a network the count starts at 3, so the timer alone completes it. Worker
 * threads and the timer post to mhandler, so the counter and startMainActivity run on the main
 * thread, as do the dialog callbacks. A cached ad image from an earlier run becomes the page
 * background, and the ad thread's answer decides whether it is refreshed or deleted.
 */
package com.alrotro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alrotro.background_service.BackThreadManager;
import com.alrotro.background_service.DownloadUpdateBroadcastReceiver;
import com.alrotro.common_utils.ConfigureService;
import com.alrotro.common_utils.GlobalConfigure;
import com.alrotro.common_utils.UpdateFileUtils;
import com.alrotro.common_utils.Utils;
import com.alrotro.server_interface.StartupAdThread;
import com.alrotro.server_interface.SyncServerThread;
import com.alrotro.user_private.UserInfo;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("HandlerLeak")
public class LancherActivity extends Activity {
	/**
	 * Sent by the timer; it matches neither 1 nor 0, so the handler's last branch counts it.
	 */
	private final int LANCHERPAGE_TIMEOUT = -1;
	/**
	 * Number of increments needed before MainActivity opens; startMainActivity tests for equality,
	 * so the count must land exactly on 4.
	 */
	private static final int STARTCOUNT = 4;
	private static final String sstartupAdFile = "startup_advertisement.png";
	private LinearLayout mstartupLL;
	
	private Thread msyncThread = null;
	private SyncServerThread.SyncServerInfo minfo = null;
	private Thread mstartupAdThread = null;
	private String mstartupAdFileName;
	
	private GlobalConfigure mgc;
	private UpdateFileUtils.UpdateInfo mui = null;
	private int mstartCount = 0;
	private Timer mtimer = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);     
		setContentView(R.layout.lancher_page);
		
		mstartupLL = (LinearLayout)findViewById(R.id.startup_LinearLayout);
		// The same path goes to StartupAdThread and to the background downloader, so a newly
		// fetched ad overwrites this file and shows on the next launch.
		mstartupAdFileName = getFilesDir() + "/" + sstartupAdFile;
		loadAdPage();
		
		mgc = GlobalConfigure.getInstance();
		ConfigureService cs = mgc.getConfigureService();
		String website = cs.getWebsiteURL();
	    // Without a website URL nothing can be synced; the activity closes before any thread or
	    // timer exists, so onDestroy finds them null.
	    if (website == null) {
	    	Toast.makeText(this, getResources().getString(R.string.website_error),
	    			Toast.LENGTH_SHORT).show();
	    	finish();
	    	return;
	    }
	   
	    String securityKey = cs.getSecurityKey();
	    if (Utils.isNetworkAvailable(this)) {
	    	msyncThread = new SyncServerThread(mhandler, securityKey);
	    	mstartupAdThread = new StartupAdThread(mhandler, mstartupAdFileName);
	    	// When an update dialog is shown this returns true and the dialog supplies its own
	    	// increment on dismissal; otherwise the check is counted now.
	    	if (!checkNewVersion()) {
	    		++mstartCount;
	    	}
	    	
	    	msyncThread.start();
	    	mstartupAdThread.start();
	    } else {
	    	// Offline, the sync and ad threads never run, so only the timer's increment remains: 3
	    	// + 1 = 4.
	    	mstartCount = STARTCOUNT - 1;
	    }
	    
	    TimerTask task = new TimerTask() {
	    	@Override
	    	public void run() {
	    		Message msg = Message.obtain();
	    		msg.what = LANCHERPAGE_TIMEOUT;
	    		mhandler.sendMessage(msg);
	    	}
	    };
	    mtimer = new Timer();
		// Fires once after 3000 ms, giving a minimum splash time even when both threads answer
		// quickly.
		mtimer.schedule(task, 3000);
	}

	@Override
	public void onDestroy() {
		// Cancelling the timer and dropping a queued timeout keeps messages from reaching the
		// handler after the activity is gone; the sync thread is interrupted and waited for.
		if (mtimer != null) {
			mtimer.cancel();
		}
		mhandler.removeMessages(LANCHERPAGE_TIMEOUT);
		if (msyncThread != null) {
			if (msyncThread.isAlive()) {
				msyncThread.interrupt();
				try {
					msyncThread.join();
				} catch (InterruptedException e) {
				}
			}
		}
		super.onDestroy();
	}

	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			if (msg.what == 1) {
				if (msg.obj.getClass().equals(SyncServerThread.SyncServerInfo.class)) {
					minfo = (SyncServerThread.SyncServerInfo)msg.obj;
					if (minfo.isOK) {
						if (minfo.isValidUser) {
							BackThreadManager.DownloadPortraitInfo pinfo = new BackThreadManager.DownloadPortraitInfo();
						    // The portrait URL moves into a background download task and is
						    // blanked on the user record, so the record is saved without it;
						    // DownloadPortraitTask later stores the downloaded file path for that
						    // user.
						    pinfo.portraitUrl = minfo.ui.userPortrait;
						    pinfo.userName = minfo.ui.userName;
						    minfo.ui.userPortrait = "";
						    syncUserStatus(minfo.ui);
						    mgc.getBackThreadManager().addDownloadPortraitTask(pinfo);
						} else {
							// The server rejected the stored user, so the saved login is cleared.
							GlobalConfigure.getInstance().getConfigureService().clearLogin();
						}
							
						// Runs whenever the sync succeeded, whether or not the user was valid.
						mgc.getStorageService().freshThirdLoginInfoAll(minfo.tliList); // 更新第三方授权
					} else {
						Toast.makeText(LancherActivity.this, minfo.errMsg, Toast.LENGTH_SHORT).show();
					}
				} else if (msg.obj.getClass().equals(StartupAdThread.StartupAdResult.class)) {
					StartupAdThread.StartupAdResult sar = (StartupAdThread.StartupAdResult)msg.obj;
					if (sar.isOK) {
						// With the ad switched on, a new image is downloaded only when flagged as
						// updated; with it switched off, the cached image is removed so the next
						// launch shows none.
						if (sar.isOpen) {
							if (sar.isUpdate) {
								mgc.getBackThreadManager().downloadStartupAd(sar.url, mstartupAdFileName);
							}
						} else {
							deleteAdPage();
						}		
					} else {
						Toast.makeText(LancherActivity.this, sar.errMsg, Toast.LENGTH_SHORT).show();
					}
				}
				++mstartCount;
			} else if (msg.what == 0) {
				if (msg.arg2 == -1) {	
					Toast.makeText(LancherActivity.this, 
							getResources().getString(R.string.server_unavailable), Toast.LENGTH_SHORT).show();
				}			
				++mstartCount;
			} else {
				++mstartCount;
			}
			
			startMainActivity();
		}
	};
	
	private void deleteAdPage() {
		File f = new File(mstartupAdFileName);
		if (f.exists()) {
			f.delete();
		}
	}
	
	private void loadAdPage() {
		File f = new File(mstartupAdFileName);
		if (f.exists()) {
			// createFromPath gives null for an unreadable image, and the default background then
			// stays.
			Drawable d = Drawable.createFromPath(f.getPath());
			if (d != null) {
				mstartupLL.setBackgroundDrawable(d);
			}
		}
	}
	
	/**
	 * Returns true only when a dialog was shown, which then owns one increment of mstartCount. A
	 * stored update file that matches the current version is removed. A forced update offers only
	 * OK, and cancelling it closes the activity. An optional update that was already ignored shows
	 * nothing.
	 */
	private boolean checkNewVersion() {
		boolean result = false;
		
		mui = UpdateFileUtils.readUpdateFile();
		if (mui == null) {
			return false;
		} 
		
		String curVersion = GlobalConfigure.getInstance().getVesion();
		if (mui.version.equals(curVersion)) {
			UpdateFileUtils.removeUpdateFile(); // 当前版本已经是最新版本，删除升级文件
			return false;
		}
		
		String info;
		// Missing or empty release notes fall back to a generic update message.
		if (mui.info == null || mui.info.isEmpty()) {
			info = getResources().getString(R.string.force_update);
		} else {
			info = mui.info;
		}
		
		if (mui.force == UpdateFileUtils.UPDATE_FORCE) {
			result = true;
			(new AlertDialog.Builder(this))
                 .setTitle(R.string.update_hint)
                 .setMessage(info)
                 .setOnCancelListener(new DialogInterface.OnCancelListener() {
                	    @Override
                         public void onCancel(DialogInterface dialog) {
                             finish();
                         }
                     })
                 .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                	    @Override
                         public void onClick(DialogInterface dialog, int whichButton) {
                             downloadNewVersion(mui.pkgUrl);
                             ++mstartCount;
                             startMainActivity();
                         }
                     })
                 .show();
		} else if (!mui.isIgnore) {
			result = true;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.update_hint);
			builder.setMessage(info);
			
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					downloadNewVersion(mui.pkgUrl);
					++mstartCount;
					startMainActivity();
				}
			});

			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					UpdateFileUtils.ignoreUpdate(); // 标记为用户选择忽略本次更新,下次程序启动不再提示
					++mstartCount;
					startMainActivity();
				}
			});

			// Back or an outside touch counts as dismissal without marking the update ignored,
			// unlike the Cancel button.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					++mstartCount;
					startMainActivity();
				}
			});

			builder.show();
		}
		
		return result;
	}
	
	/**
	 * Queues the APK with the system DownloadManager, over Wi-Fi only, saved to public Downloads
	 * under the URL's file name. The returned id is stored under DOWNLOAD_NEW_VERSION_ID so
	 * DownloadUpdateBroadcastReceiver can match the completion broadcast.
	 */
	private void downloadNewVersion(String pkgUrl) {
		String serviceString = Context.DOWNLOAD_SERVICE;
        DownloadManager dm;
        dm = (DownloadManager) getSystemService(serviceString);
        Uri uri = Uri.parse(pkgUrl);

        // 指定下载地址
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setMimeType("application/vnd.android.package-archive");
        
        //指定下载保存位置
        request.setVisibleInDownloadsUi(true);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, 
        		Utils.getURLFileName(uri.toString()));

        //将下载请求加入下载队列
        long ref = dm.enqueue(request);
        
        GlobalConfigure.getInstance().getConfigureService()
        	.setConfigure(DownloadUpdateBroadcastReceiver.DOWNLOAD_NEW_VERSION_ID, ref + "");
	}
	
	private void syncUserStatus(UserInfo ui) {
		mgc.getStorageService().freshUserInfo(ui);
		mgc.getConfigureService().setKeyValid(true);
	}
	
	private void startMainActivity() {
		// isFinishing stops a launch after the activity has already begun closing, such as after a
		// cancelled forced update.
		if (mstartCount == STARTCOUNT && !isFinishing()) {
			Intent intent = new Intent(LancherActivity.this, MainActivity.class);
	        startActivity(intent);
	        finish();
		}
	}
}
