/*
 * Runs one background loop that, every 5 seconds while the network is up, checks for an upgrade,
 * syncs the website when flagged, downloads one queued user portrait and downloads a pending
 * startup ad. Other threads hand it work through synchronized setters: a portrait queue keyed by
 * user name, a single startup-ad slot and a website-unavailable flag. The loop takes and clears
 * each of these under the same lock. start can be called again after close, because a terminated
 * thread is replaced by a fresh one.
 */
package com.alrotro.background_service;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alrotro.common_utils.GlobalConfigure;
import com.alrotro.common_utils.Utils;
import com.alrotro.net_utils.ResponseResult;
import com.alrotro.phpwind_interface.CheckNewSiteTask;
import com.alrotro.phpwind_interface.CheckUpgradeTask;

import java.util.ArrayList;

public class BackThreadManager {
	public static class DownloadPortraitInfo {
		public String userName = null;
		public String portraitUrl = null;
	}
	
	public static class StartupInfo implements Cloneable {
		public String url = null;
		public String fileName = null;

		@Override
		public Object clone() {
			StartupInfo si = null;
			
			try {
				si = (StartupInfo) super.clone();
			} catch (CloneNotSupportedException e) {
			}
			
			return si;
		}
	}
	
	/**
	 * Thread.interrupted both tests and clears the flag, so it is checked between steps to leave
	 * promptly; an interrupt during sleep arrives as InterruptedException and also ends the loop.
	 */
	public class MainThread implements Runnable {
		@Override
		public void run() {
			try {
				while (true) {
					if (Thread.interrupted()) {
					    break;
					}
					
					if (Utils.isNetworkAvailable(mgc)) {			
						checkUpgrade();
						if (Thread.interrupted()) {
							break;
					    }
						
						syncWebsite();
						if (Thread.interrupted()) {
							break;
					    }
						
						checkSecurityKey();		
						if (Thread.interrupted()) {
							break;
					    }
						
					    downloadPortrait();
					    if (Thread.interrupted()) {
							break;
						}
					    
					    downloadStartupAd();
					}
				    				    			   	
				    Thread.sleep(5000);	
				}
			} catch (InterruptedException e) {
				Log.w("PHPWIND Background Main Thread", "InterruptedException... exit");
			}
		}
	
		private void checkUpgrade() {
			// Retried each pass until a response reports isOK; after that the check is skipped for
			// the life of this manager.
			if (!misCheckedUpgrade) {
				CheckUpgradeTask task = new CheckUpgradeTask(null);
				Message msg = task.run();
				if (msg != null) {
					ResponseResult result = (ResponseResult)msg.obj;
					if ((result != null) && result.isOK) {
						misCheckedUpgrade = true;
					}
				}
			}
		}
	
		private void checkSecurityKey() {
		}
	
		private void syncWebsite() {
			// Runs once per setWebsiteUnavaliable call, because reading the flag also resets it.
			if (clearWebsiteUnavaliable()) {
				String websiteID = mgc.getWebSiteID();
				if (websiteID != null) {
					CheckNewSiteTask task = new CheckNewSiteTask(null);
					task.run();
				}
			}
		}
	
		private void downloadPortrait() {
			DownloadPortraitInfo info = getDownloadPortraitTask();
			if (info != null) {
				DownloadPortraitTask task = new DownloadPortraitTask(info);
				int flag = task.run();
				// A download that threw goes back on the queue for a later pass; an ERROR result,
				// such as a missing or non-HTTP URL, is dropped.
				if (flag == DownloadPortraitTask.DOWNLOAD_TASK_EXCEPTION) {
					addDownloadPortraitTask(info);
				}
			}
		}
		
		private void downloadStartupAd() {
			StartupInfo si = getStartupInfo();
			if (si != null) {
				DownloadFileTask task = new DownloadFileTask(si.url, si.fileName, null);
				task.run();
			}
		}
	}
	
	private GlobalConfigure mgc = null;
	private Thread mmainThread = null;
	private ArrayList<DownloadPortraitInfo> mdpiList;
	private StartupInfo mstartupInfo;
	private boolean misWebsiteUnavaliable;	
	private boolean misCheckedUpgrade = false;
	
	public BackThreadManager() {
	}
	
	public BackThreadManager(Context context) {
		// The context must be the GlobalConfigure object, or the cast throws.
		mgc = (GlobalConfigure)context;
		mdpiList = new ArrayList<DownloadPortraitInfo>();
	    mmainThread = new Thread(new MainThread());
	    mstartupInfo = new StartupInfo();
	}
	
	public boolean start() {
		boolean result = false;
		
		// After the no-argument constructor there is no thread, so start returns false.
		if (mmainThread != null) {
			if (mmainThread.getState() == Thread.State.TERMINATED) {
				mmainThread = new Thread(new MainThread());
			}
			try {
		        // Starting a thread that is already running throws, which is reported as false.
		        mmainThread.start();
		        result = true;
		    } catch (IllegalThreadStateException e) {
			}
		}
		
		return result;
	}
	
	public void close() {
		if (mmainThread != null) {
			if (mmainThread.isAlive()) {
				mmainThread.interrupt();
			    try {
				    mmainThread.join();
				} catch (InterruptedException e) {
				}
			}
		}	
	}
	
	public synchronized void setWebsiteUnavaliable() {
		misWebsiteUnavaliable = true;
	}
	
	/**
	 * Keeps at most one pending entry per user name: a newer request replaces the old one in
	 * place, so only the latest URL is fetched.
	 */
	public synchronized void addDownloadPortraitTask(DownloadPortraitInfo info) {
		int len = mdpiList.size();
		for (int i = 0; i < len; ++i) {
			if (TextUtils.equals(mdpiList.get(i).userName, info.userName)) {
				mdpiList.set(i, info);
				return;
			}
		}
		
		mdpiList.add(info);
	}
	
	/**
	 * Only one ad download is held; a second call before the loop takes it overwrites the first.
	 */
	public synchronized void downloadStartupAd(String url, String fileName) {
		mstartupInfo.url = url;
		mstartupInfo.fileName = fileName;
	}
	
	
	private synchronized boolean clearWebsiteUnavaliable() {
		boolean result = misWebsiteUnavaliable;
		misWebsiteUnavaliable = false;
		
		return result;
	}	
	
	private synchronized DownloadPortraitInfo getDownloadPortraitTask() {
		DownloadPortraitInfo info = null;
		
		if (mdpiList.size() > 0) {
			info = mdpiList.get(0);
			mdpiList.remove(0);
		}
		
		return info;
	}
	
	private synchronized StartupInfo getStartupInfo() {
		StartupInfo si = null;
		if (mstartupInfo.url != null) {
			// A copy is returned and the slot cleared under the lock, so the download uses the
			// copy while callers can fill the slot again.
			si = (StartupInfo)mstartupInfo.clone();
			mstartupInfo.url = null;
			mstartupInfo.fileName = null;
		}	
		
		return si;
	}
}
