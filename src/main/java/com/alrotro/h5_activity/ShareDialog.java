/*
 * Dialog that posts a link, with optional user text, to a chosen page. onCreate starts two
 * background tasks, a link-title capture and a page-list fetch, and both report through mhandler
 * on the thread that built the dialog. The share button is enabled only after two readiness
 * signals: a title capture, whether it succeeded or failed, and a default page taken from a
 * successful, non-empty page list. Choosing a different page goes through PageSelectActivity,
 * started on the owning activity, and its result has to reach this dialog through setResult.
 * Sharing starts UploadTextThread and shows a waiting dialog until the handler receives a
 * ResponseResult.
 */
package com.alrotro.h5_activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alrotro.R;
import com.alrotro.common_ui.WaittingDialog;
import com.alrotro.common_utils.GlobalConfigure;
import com.alrotro.net_utils.ResponseResult;
import com.alrotro.server_interface.GetPageInfoThread;
import com.alrotro.server_interface.UploadTextThread;
import com.alrotro.user_post.CaptureLinkContent;
import com.alrotro.user_post.PageInfo;
import com.alrotro.user_post.PageSelectActivity;

import java.net.URLEncoder;
import java.util.ArrayList;

public class ShareDialog extends Dialog {
	/**
	 * Request code for PageSelectActivity; the result arrives at the owning activity, not at this
	 * dialog.
	 */
	public static final int PAGE_SELECT_RESULT = 11;
	private String murl;		// 分享URL
	private String mtitle;	// 分享標題
	private TextView mtitleTV;
	private EditText minputET;
	private Activity mactivity;
	private TextView mpageTV;
	/**
	 * Target page for the post; stays null until a default page or a user choice sets it.
	 */
	private String mpageID = null;
	private String mpageName = null;
	private ArrayList<PageInfo> mpageList;
	private Thread mpostThread = null;
	private Thread mpageInfoThread = null;
	private WaittingDialog mpd;
	private Button mshareBn;
	/**
	 * Counts readiness signals; the share button is enabled once the count exceeds 1.
	 */
	private int menableCount = 0;
	private CaptureLinkContent mcapture;
	private Handler mhandler = new Handler() { 
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Code 1 carries a result from either the upload or the page-list thread, told apart
			// by its exact class.
			if (msg.what==1) {
				if (msg.obj.getClass().equals(ResponseResult.class)) {
					// The waiting dialog is closed only for upload results; on upload failure the
					// dialog stays open so the user can retry.
					mpd.dismiss();
					ResponseResult rr = (ResponseResult)msg.obj;
					if (rr.isOK) {
						Toast.makeText(ShareDialog.this.getContext(), R.string.share_ok, Toast.LENGTH_SHORT).show();
						ShareDialog.this.dismiss();
					} else {
						Toast.makeText(ShareDialog.this.getContext(), rr.errMsg, Toast.LENGTH_SHORT).show();
					}
				} else if (msg.obj.getClass().equals(GetPageInfoThread.PageInfoResult.class)) {
					GetPageInfoThread.PageInfoResult pir = (GetPageInfoThread.PageInfoResult)msg.obj;					
					if (pir.isOK) {
						mpageList = pir.pageInfoList;
						setDefaultPage();
						// Cleared only on success; after a failure, dismiss still finds and
						// interrupts the thread.
						mpageInfoThread = null;
					} else {
						Toast.makeText(ShareDialog.this.getContext(), 
								ShareDialog.this.getContext().getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();						
					}
				}
			} else if (msg.what == CaptureLinkContent.CAPTURE_OK) {
				// link title captured
				final String title = (String)msg.obj;
				showShareContent(title);
			} else if (msg.what == CaptureLinkContent.CAPTURE_EXCEPTION) {
				// link title could not be captured
				Toast.makeText(ShareDialog.this.getContext(), R.string.share_title_error, Toast.LENGTH_SHORT).show();
				showShareContent("");
			} else {
				if (mpd != null && mpd.isShowing()) {
					mpd.dismiss();
				}
				Toast.makeText(ShareDialog.this.getContext(), 
						ShareDialog.this.getContext().getResources().getString(msg.arg1), Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	private class ShareClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			mpd = new WaittingDialog(ShareDialog.this.getContext());
			String text = minputET.getText().toString();
			try {
				if (murl==null) {
					Toast.makeText(ShareDialog.this.getContext(), R.string.share_url_error, Toast.LENGTH_SHORT).show();
					return;
				}
				text += "[share=" + URLEncoder.encode(murl, "UTF-8") + "," + URLEncoder.encode("", "UTF-8") + "]" + mtitle + "[/share]";
			} catch (Exception e) {				
			}
			// The security key is read at click time; mpageID may still be null if no page was
			// resolved.
			mpostThread = new UploadTextThread(mhandler, mpageID, text, null, GlobalConfigure.getInstance().getConfigureService().getSecurityKey());
			mpostThread.start();
			mpd.show();
		}
		
	}
	
	public ShareDialog(Context context, String url, String title) {
		super(context);
		// The context must be an Activity, or the cast throws ClassCastException.
		mactivity = (Activity)context;
		// requestWindowFeature has to come before content is set, so it is called here rather than
		// in onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		murl = url;
		mtitle = title;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.share_dialog);
		
		Window window = getWindow();    
		LayoutParams lp = window.getAttributes();
	    window.setGravity(Gravity.CENTER);
		WindowManager manager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		// Integer division comes first: width 1080 gives 810, and 1079 gives 269*3 = 807.
		lp.width = manager.getDefaultDisplay().getWidth() / 4 * 3;
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
	    window.setAttributes(lp);
	    
	    mtitleTV = (TextView)this.findViewById(R.id.title_textView);
		minputET = (EditText)this.findViewById(R.id.input_editText);
		mpageTV = (TextView)this.findViewById(R.id.page_textView);
	    mpageTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens only after a non-empty page list has arrived.
				if (mpageList==null || mpageList.size()==0) {
					Toast.makeText(ShareDialog.this.getContext(), R.string.get_page_error, Toast.LENGTH_SHORT).show();					
					return;
				}
				Intent intent = new Intent(mactivity, PageSelectActivity.class);
			    if (mpageID==null) {
			    	intent.putExtra("page_id", "");
			    } else {
			    	intent.putExtra("page_id", mpageID);
			    } 
				intent.putParcelableArrayListExtra("page_list", mpageList);
				mactivity.startActivityForResult(intent, PAGE_SELECT_RESULT);
			}
	    });
	    
		mshareBn = (Button)this.findViewById(R.id.share_button);
		mshareBn.setOnClickListener(new ShareClickListener());
		Button cancelBn = (Button)this.findViewById(R.id.cancel_button);
		cancelBn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ShareDialog.this.dismiss();
			}
		});
		
		// Both tasks start on every onCreate, and each completion feeds enableShareCount.
		mcapture = new CaptureLinkContent();
		mcapture.start(mhandler, murl);
		mpageInfoThread = new GetPageInfoThread(mhandler);
		mpageInfoThread.start();
	}
	
	public void dismiss() {
		// Only the page-list thread is interrupted; the title capture and any upload keep running.
		if (mpageInfoThread!=null && mpageInfoThread.isAlive()) {
			mpageInfoThread.interrupt();
			mpageInfoThread = null;
		}
		super.dismiss();
	}
	
	/**
	 * The owning activity should call this with the picker's result; on RESULT_OK, data must be
	 * non-null, and the page id is updated even when the name is missing.
	 */
	public void setResult(int resultCode, Intent data) {		
		if (resultCode == Activity.RESULT_OK) {
			String pageName = data.getStringExtra("page_name");
			mpageID = data.getStringExtra("page_id");
			if (pageName != null) {
				mpageTV.setText(pageName);
			}
		}
	}
	
	/**
	 * Replaces the title given to the constructor with the captured one, or with an empty string
	 * after a failure; this is the title that gets posted.
	 */
	private void showShareContent(String title) {
		mtitle = title;
		mtitleTV.setText(mtitle);
		enableShareCount();
	}
	
	/**
	 * Example: the title arrives (count 1, still disabled), then the default page is set (count 2,
	 * enabled); later calls keep it enabled.
	 */
	private void enableShareCount() {
		menableCount++;
		if (menableCount > 1) {
			mshareBn.setEnabled(true);
		}		
	}
	
	private void setDefaultPage() {		
		// The first page is the default; if the list is empty or its first name is null, nothing
		// is set and the count does not advance.
		if (mpageList.size()>0 && mpageList.get(0).pageName != null) {
			mpageTV.setText(mpageList.get(0).pageName);
			mpageID = mpageList.get(0).pageID;
			enableShareCount();
		}
	}
}
