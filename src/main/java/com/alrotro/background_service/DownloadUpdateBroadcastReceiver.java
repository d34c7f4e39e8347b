/*
 * Installs the app update downloaded by LancherActivity by matching the DownloadManager id stored
 * under DOWNLOAD_NEW_VERSION_ID against a completion broadcast or a notification click. On a match
 * it launches an install view and kills this process, and broadcasts for other downloads are
 * ignored.
 */
package com.alrotro.background_service;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.alrotro.common_utils.GlobalConfigure;

public class DownloadUpdateBroadcastReceiver extends BroadcastReceiver {
	private Context mcontext;
	public static final String DOWNLOAD_NEW_VERSION_ID = "download_new_version_id";

	@Override
	public void onReceive(Context context, Intent intent) {
		mcontext = context;
		String id = GlobalConfigure.getInstance().getConfigureService().getConfigure(DOWNLOAD_NEW_VERSION_ID);
		// With no stored update id the broadcast is ignored.
		if (id == null) {
			return;
		}
		
		try {
			long downloadRef = Long.parseLong(id);
			String action = intent.getAction();
			if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				dealDownloadFinished(downloadRef, intent);
			} else if (action.equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
				dealDownloadClick(downloadRef, intent);
			}
		} catch (Exception e) {
		}	
	}
	
	private void dealDownloadFinished(long downloadRef, Intent intent) {
		long ref = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
		if (ref == downloadRef) {
			installAPK(downloadRef, intent);
		}
	}
	
	private void dealDownloadClick(long downloadRef, Intent intent) {
		long[] refs = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);		
		// One click can cover several downloads; a match with the stored id starts the install.
		for (long ref: refs) {
			if (ref == downloadRef) {
				installAPK(downloadRef, intent);
			}
		}
	}
	
	private void installAPK(long downloadRef, Intent intent) {
		DownloadManager dm;
        dm = (DownloadManager)mcontext.getSystemService(Context.DOWNLOAD_SERVICE);
        
    	Intent install = new Intent(Intent.ACTION_VIEW);
    	Uri fileUri = dm.getUriForDownloadedFile(downloadRef);
    	install.setDataAndType(fileUri, dm.getMimeTypeForDownloadedFile(downloadRef)); 
    	// Required because the activity is started from a receiver context, outside any task.
    	install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mcontext.startActivity(install); 
		
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
