/*
 * Lets the user attach one web link copied to the clipboard and shows the page title fetched for
 * it. The add icon reads the clipboard and rejects anything that is not an http or https URL.
 * addLink then shows the link, swaps the add row for the delete row and starts a
 * CaptureLinkContent; delLink reverses this. Titles come back through a Handler tied to a sequence
 * number, so only the latest capture updates the view. The LinkControlListener learns of each
 * change.
 */
package com.alrotro.user_post;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alrotro.R;

public class LinkControl extends LinearLayout {

	private TextView mtitleTV;
	private TextView mlinkTV;
	private LinearLayout mlinkAddLL;
	private LinearLayout mlinkDelLL;
	private ImageView mlinkDelIV;
	private ImageView mlinkAddIV;
	
	private String mlink;
	/**
	 * Bumped by addLink and delLink; a capture reply counts only when its captured seq still
	 * equals this value.
	 */
	private int mcaptureSeq = 0;
	private LinkControlListener mlistener = null;
	private CaptureLinkContent mcapture;
	
	//url，pic地址，title
	public static class LinkResult {
		public String linkUrl;
		public String picUrl;
		public String title;			
	}	
	
	public LinkControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		initUI();
	}

	public LinkControl(Context context) {
		super(context);
		initUI();
	}
	
	public LinkControl(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initUI();
    }
	
    /**
     * Returns null while no link is shown. Otherwise title is the label text, which carries the
     * link_title prefix or is empty before the title arrives, and picUrl is always empty.
     */
    public LinkResult getLink() {
    	LinkResult lr;
    	
    	if (mlinkTV.getText().length() == 0) {
    		lr = null;
    	} else {
    		lr = new LinkResult();
    		lr.linkUrl = mlinkTV.getText().toString();
    		lr.picUrl = "";
    		lr.title = mtitleTV.getText().toString();
    	}

    	return lr;	
    }

    public void clear() {
    	delLink();
    }
	
    public void setStateChangeListener(LinkControlListener listener) {
        mlistener = listener;
    }
	
    /**UI初始化
     */
	private void initUI() {
		LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		inflater.inflate(R.layout.link_view, this);
		
		//IDs
		mlinkTV = (TextView) findViewById(R.id.link_textView);
		mlinkAddLL = (LinearLayout) findViewById(R.id.link_add_LinearLayout);
		mlinkDelLL = (LinearLayout) findViewById(R.id.link_delete_LinearLayout);
		mlinkDelIV = (ImageView) findViewById(R.id.delete_imageView);
		mlinkAddIV = (ImageView) findViewById(R.id.add_imageView);
		mtitleTV = (TextView) findViewById(R.id.title_textView);
		
		// Starts in the empty state, with only the add row visible.
		mlinkDelLL.setVisibility(View.GONE);
		
		mlinkAddIV.setOnClickListener(new AddLinkListener());
		mlinkDelIV.setOnClickListener(new DelLinkListener());
		
		mcapture = new CaptureLinkContent();
	}
	
	private void addLink() {
		mlinkAddLL.setVisibility(View.GONE);
		mlinkDelLL.setVisibility(View.VISIBLE);
		mlinkTV.setText(mlink);
		
		//启动连接标题抓取
		final int seq = ++mcaptureSeq;
		mcapture = new CaptureLinkContent();
		// This Handler and mhandler belong to the looper of the thread that builds the control, so
		// the seq check and view updates run there rather than on the capture thread.
		mcapture.start(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (seq == mcaptureSeq) {
					mhandler.handleMessage(msg);
				}
			}
		}, mlink);
		
		if (mlistener != null) {
			mlistener.stateChange(false);
		}
	}
	
	private void delLink() {
		mlinkDelLL.setVisibility(View.GONE);
		mlinkAddLL.setVisibility(View.VISIBLE);
		// Invalidates any capture still running, so its title cannot fill the cleared label.
		mcaptureSeq++;
		mlinkTV.setText("");
		mtitleTV.setText("");
		
		if (mlistener != null) {
			mlistener.stateChange(true);
		}
	}
	
	private void showLinkContent(String title) {
    	mtitleTV.setText(getContext().getResources().getString(R.string.link_title) 
    			+ " " + title);
	}
	
	private class DelLinkListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			delLink();		
		}		
	}
	
	private class AddLinkListener implements OnClickListener {
		
		public AddLinkListener() {
		}
		
		@Override
		public void onClick(View v) {
			String url;
			// From Honeycomb on, the content ClipboardManager is used. Only a plain-text primary
			// clip is accepted, and item 0's URI, when present, replaces its text.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {  
        		// 得到剪贴板管理器  
        		ClipboardManager manager = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        		if (!manager.hasPrimaryClip()) {
        			Toast.makeText(getContext(), R.string.clip_empty_hint, Toast.LENGTH_SHORT).show();
        			return;
        		}
        		
        		if (!manager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
        			Toast.makeText(getContext(), R.string.clip_content_error, Toast.LENGTH_SHORT).show();
        			return;
        		}

        		ClipData cdata = manager.getPrimaryClip();
        		
        		ClipData.Item item = cdata.getItemAt(0);
        		url = item.getText() == null ? null : item.getText().toString();    
        		if (url == null) {
        			Toast.makeText(getContext(), R.string.clip_empty_hint, Toast.LENGTH_SHORT).show();
        			return;
        		}
        		
        		Uri uri = item.getUri();
        		if (uri != null) {
        			url = uri.toString();
        		}
        		
        	} else {  
        		// Older platforms only offer the text clipboard.
        		android.text.ClipboardManager manager = (android.text.ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        		if (!manager.hasText()) {
        			Toast.makeText(getContext(), R.string.clip_empty_hint, Toast.LENGTH_SHORT).show();
        			return;
        		}
        		
        		url = manager.getText().toString();
        	}
			
			//检测是否为url地址
			if (url != null) {
				// Only http and https URLs are accepted; anything else gets a toast and leaves the
				// control unchanged.
				if (!URLUtil.isHttpUrl(url) 
						&& !URLUtil.isHttpsUrl(url)) {
					Toast.makeText(getContext(), R.string.clip_content_invalid_url, Toast.LENGTH_SHORT).show();
					return;
				}
				
				mlink = url;
				addLink();
			}
		}		
	}
	
	private Handler mhandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
			switch(msg.what) {
			case CaptureLinkContent.CAPTURE_OK:
				String title = (String) msg.obj;
				showLinkContent(title);
				break;
			case CaptureLinkContent.CAPTURE_EXCEPTION:
				// On failure, the default title string is shown with the same label prefix.
				showLinkContent(getResources().getString(R.string.link_default_title));
				break;
			}
		}
	};


}
