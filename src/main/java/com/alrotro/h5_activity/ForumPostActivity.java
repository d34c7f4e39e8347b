/*
 * Forum variant of the H5 host: its header holds back, write-post and user-portrait buttons, and
 * its script bridge adds publishPost. Each write or portrait tap reads the stored security key;
 * when there is none, it opens LoginActivity instead. The portrait is redrawn on every menu
 * preparation and on onRestart, so it reflects a login made in another screen. The menu methods
 * call superOnCreateOptionsMenu and superOnPrepareOptionsMenu so that CommonH5Activity's own
 * header never overlays this one.
 */
package com.alrotro.h5_activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrotro.R;
import com.alrotro.background_service.JavaInterface;
import com.alrotro.common_utils.ConfigureService;
import com.alrotro.common_utils.GlobalConfigure;
import com.alrotro.user_login.LoginActivity;
import com.alrotro.user_post.PostActivity;
import com.alrotro.user_private.UserActivity;
import com.alrotro.user_private.UserInfo;

public class ForumPostActivity extends CommonH5Activity {
	/**
	 * Intent extra keys; when both are non-empty, the write button forwards them to PostActivity
	 * as "page_id" and "page_name".
	 */
	public static final String  PARAM_FORUMID = "forum_id";
	public static final String  PARAM_FOURMNAME = "forum_name";
	/**
	 * Shadows the parent's field of the same name, which stays unset here; the parent's menu
	 * methods must stay bypassed because they use that field.
	 */
	private TextView mtitleTV;
	private ImageView mportraitIV; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onRestart() {
		// Depends on mportraitIV having been set by onCreateOptionsMenu.
		this.loadPortrait();
		super.onRestart();
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBar bar = this.getSupportActionBar();
		bar.setHomeButtonEnabled(false);
		bar.setDisplayShowCustomEnabled(true);
		
		View customMenu = LayoutInflater.from(this).inflate(R.layout.city_forum_page_menu, null);
		android.support.v7.app.ActionBar.LayoutParams lp = new android.support.v7.app.ActionBar.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		bar.setCustomView(customMenu, lp);
		
		ImageView backIV = (ImageView)customMenu.findViewById(R.id.back_imageView);
		backIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ForumPostActivity.this.setResult(Activity.RESULT_CANCELED, null);
				ForumPostActivity.this.finish();
			}
		});

		ImageView writeIV = (ImageView)customMenu.findViewById(R.id.write_imageView);		
		writeIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null key is treated as not logged in.
				String securityKey = GlobalConfigure.getInstance().getConfigureService().getSecurityKey();
				if (securityKey == null) {
    				Intent login_intent = new Intent(ForumPostActivity.this, LoginActivity.class);
    				ForumPostActivity.this.startActivity(login_intent);					
				} else {
					Intent write_intent = new Intent(ForumPostActivity.this, PostActivity.class);
					final String forumID = ForumPostActivity.this.getIntent().getStringExtra(PARAM_FORUMID);
					final String forumName = ForumPostActivity.this.getIntent().getStringExtra(PARAM_FOURMNAME);
					// The target forum is preset only when both extras are present and non-empty;
					// otherwise PostActivity opens with no page extras.
					if (forumID != null && forumName != null && !forumID.isEmpty() && !forumName.isEmpty()) {
						write_intent.putExtra("page_id", forumID);
						write_intent.putExtra("page_name", forumName);
					}
					ForumPostActivity.this.startActivity(write_intent);
				}				
			}
		});
		
		// A present extra overrides mtitle; onPrepareOptionsMenu puts it on screen.
		String title = this.getIntent().getStringExtra("page_title");
		mtitleTV = (TextView)customMenu.findViewById(R.id.title_textView);
		if (title != null) {
			mtitle = title;
		}

		mportraitIV = (ImageView)customMenu.findViewById(R.id.portrait_imageView);		
		mportraitIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String securityKey = GlobalConfigure.getInstance().getConfigureService().getSecurityKey();
				if (securityKey != null) {
    				Intent user_intent = new Intent(ForumPostActivity.this, UserActivity.class);
    				ForumPostActivity.this.startActivity(user_intent);					
				} else {
					Intent login_intent = new Intent(ForumPostActivity.this, LoginActivity.class);
					ForumPostActivity.this.startActivity(login_intent);
				}
			}
		});
		return this.superOnCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs on each menu invalidation, for example after setTitle, so the portrait is refreshed
		// then too.
		this.loadPortrait();		
		mtitleTV.setText(mtitle);
		return this.superOnPrepareOptionsMenu(menu);
	}
	
	/**
	 * Called by CommonH5Activity.initWebView inside super.onCreate, so the first page load already
	 * sees this bridge.
	 */
	protected JavaInterface loadJavaInterface() {
		return new MyJavaInterface(this); 
	} 

	private class MyJavaInterface extends JavaInterface {
	
		public MyJavaInterface(Activity activity) {
			super(activity);
		}
	
	    /**
	     * Callable from page script and gated by the base class's checkLogin; unlike the header
	     * write button, it passes no forum extras.
	     */
	    @JavascriptInterface 
		public void publishPost() {
	    	if (this.checkLogin()) {
				Intent write_intent = new Intent(mactivity, PostActivity.class);
				ForumPostActivity.this.startActivity(write_intent);
	    	}
		}
	}

	/**
	 * Fallbacks in order: no key or user gives the logged-out image; no stored portrait path gives
	 * the logged-in image; a path that BitmapFactory cannot decode (null result) also gives the
	 * logged-in image.
	 */
	private void loadPortrait() {
		final ConfigureService cs = GlobalConfigure.getInstance().getConfigureService();
		final String securityKey = cs.getSecurityKey();
		final String loginUser = cs.getLoginUser();
		if (securityKey==null || loginUser==null) {
			mportraitIV.setImageResource(R.drawable.img_unlogin);
		} else {
			UserInfo ui = GlobalConfigure.getInstance().getStorageService().getUserInfo(loginUser);
			if (ui.userPortrait==null || ui.userPortrait.isEmpty()) {
				mportraitIV.setImageResource(R.drawable.img_login);
			} else {
				Bitmap portrait = BitmapFactory.decodeFile(ui.userPortrait);
				if (portrait != null) {
					mportraitIV.setImageBitmap(portrait);
				} else {
					mportraitIV.setImageResource(R.drawable.img_login);
				}				
			}
		}
	}
	
}
