/*
 * Exposes methods to JavaScript running in a WebView; the @JavascriptInterface annotation makes
 * each annotated public method callable from page script. The getters return configuration from
 * the GlobalConfigure singleton and its ConfigureService, which the constructor captures once.
 * Other methods turn page requests into Intents started from the wrapped activity, sending an HTML
 * file name and an argument array under the HTMLFILE and HTMLARGS keys. openConversationActivity
 * runs a local login check, then an IM login check, then an asynchronous conversation creation
 * whose success callback opens the chat screen.
 */
package com.alrotro.background_service;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.alrotro.R;
import com.alrotro.common_ui.MultiPictureViewActivity;
import com.alrotro.common_utils.ConfigureService;
import com.alrotro.common_utils.FaceMapLoader;
import com.alrotro.common_utils.GlobalConfigure;
import com.alrotro.h5_activity.CommonH5Activity;
import com.alrotro.h5_activity.ForumPostActivity;
import com.alrotro.h5_activity.WapShareActivity;
import com.alrotro.im.ChatActivity;
import com.alrotro.user_login.LoginActivity;
import com.alrotro.user_post.PostDetailActivity;
import com.alrotro.user_post.PostReplyActivity;
import com.alibaba.wukong.Callback;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.ConversationService;
import com.alibaba.wukong.im.IMEngine;

public class JavaInterface {
	protected Activity mactivity;
	
	/**
	 * Intent extra keys used by the open and share methods below; any receiving activity must read
	 * the same strings.
	 */
	public static final String HTMLFILE = "html_file";
	
	public static final String HTMLARGS = "html_args";
	
	public static final String PARAM_TITLE = "page_title";
	
	/**
	 * Carries the nickname from openConversationActivity to its asynchronous onSuccess callback; a
	 * second call made before the first callback fires overwrites it.
	 */
	private String mnickName;
	
	private GlobalConfigure mgc;
	
	private ConfigureService mcs;
	
	private FaceMapLoader mloader;
	
	public JavaInterface(Activity activity) {
		mactivity = activity;
		mgc = GlobalConfigure.getInstance();
		mcs = GlobalConfigure.getInstance().getConfigureService();
		mloader = FaceMapLoader.getInstance();
	}
	
	/**
	 * Sets a title on the given activity.
	 *
	 * @param title
	 *            the title.
	 */
	@JavascriptInterface
	public void setTitle(final String title) {
		// JavaScript bridge calls arrive on a thread other than the UI thread, so the title change
		// is posted to the activity's UI thread.
		mactivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mactivity.setTitle(title);
			}
		});
	}
	
	@JavascriptInterface
	public String getWebSite() {
		return mcs.getWebsiteURL();
	}
	
	@JavascriptInterface
	public String getPHPWindSite() {
		return mgc.getPhpwindUrl();
	}
	
	@JavascriptInterface
	public int getFirstPage() {
		return mgc.getFirstPage();
	}
	
	@JavascriptInterface
	public int getUID() {
		return mcs.getLoginUserID();
	}
	
	@JavascriptInterface
	public String getSecurityKey() {
		String key = mcs.getSecurityKey();
		// Null becomes an empty string so the page always receives a string; checkLogin treats
		// only null as logged out.
		if (key == null) key = "";
		return key;
	}
	
	@JavascriptInterface
	public String getFaceFile(String faceName) {
		String path = mloader.getFaceFile(faceName);
		return path;
	}
	
	@JavascriptInterface
	public void showTip(String info) {
		Toast.makeText(mactivity, info, Toast.LENGTH_SHORT).show();
	}
	
	@JavascriptInterface
	public void startLoginActivity() {
		Intent intent = new Intent(mactivity, LoginActivity.class);
		mactivity.startActivity(intent);
	}

	/*
	 * 调用其他应用分享 
	 */
	@JavascriptInterface
	public void sharePostToAPP(String title, String url){
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		// Only the URL is shared, as plain text; the title becomes the chooser dialog's heading,
		// not part of the shared content.
		intent.putExtra(Intent.EXTRA_TEXT, url);
		intent.setType("text/plain");
		mactivity.startActivity(Intent.createChooser(intent, title));
	}
	
	@JavascriptInterface
	public void sharePicToAPP(String title, String url){
		
	}

	/**
	 * 检查是否登陆
	 * @return true代表已经登陆了，false代表没登陆
	 */
	protected boolean checkLogin() {
		// 判断用户是否登陆
		ConfigureService cs = GlobalConfigure.getInstance().getConfigureService();
		// A null key means no login: the login screen is started and false is returned so the
		// caller stops. An empty key counts as logged in.
		String key = cs.getSecurityKey();
		boolean res = true;
		if (key == null) {
			Intent intent = new Intent(mactivity, LoginActivity.class);
			mactivity.startActivity(intent);
			res = false;
		}
		return res;
	}
	
	@JavascriptInterface
	public void showPictures(String picFiles, int pos) {
		Intent intent = new Intent(mactivity, MultiPictureViewActivity.class);
		// The page joins URLs with '|'. The pipe is escaped because split takes a regex, and a
		// bare '|' would split between every character. For example "a.jpg|b.jpg" gives two
		// entries, and pos 1 opens on b.jpg.
		String[] urlMap = picFiles.split("\\|");
		intent.putExtra(MultiPictureViewActivity.PARAM_POS, pos);
		intent.putExtra(MultiPictureViewActivity.PARAM_PICTURE, urlMap);
		mactivity.startActivity(intent);
	}
	
	@JavascriptInterface
	public void openNewActivity( String htmlFile, String[] htmlArgs) {
		Intent intent = new Intent(mactivity, CommonH5Activity.class);
		intent.putExtra(HTMLFILE, htmlFile);
		intent.putExtra(HTMLARGS, htmlArgs);
		mactivity.startActivity(intent);
	}
	
	@JavascriptInterface
	public void wapShareActivity(String htmlFile, String[] htmlArgs, String pageTitle) {
		Intent intent = new Intent(mactivity, WapShareActivity.class);
		intent.putExtra(HTMLFILE, htmlFile);
		intent.putExtra(HTMLARGS, htmlArgs);
		intent.putExtra(PARAM_TITLE, pageTitle);
		mactivity.startActivity(intent);
	}
	
	@JavascriptInterface
	public void openPostActivity(String htmlFile, String[] htmlArgs, String pageTitle, String fid, String forumName) {
		Intent intent = new Intent(mactivity, ForumPostActivity.class);
		intent.putExtra(HTMLFILE, htmlFile);
		intent.putExtra(HTMLARGS, htmlArgs);
		intent.putExtra(PARAM_TITLE, pageTitle);
		// Forum id and name travel as strings under literal keys rather than the shared constants.
		intent.putExtra("forum_id", fid);
		intent.putExtra("forum_name", forumName);
		mactivity.startActivity(intent);
	}
	
	@JavascriptInterface
	public void openPostDetailActivity(String htmlFile, String[] htmlArgs)
	{
		Intent intent = new Intent(mactivity, PostDetailActivity.class);
		intent.putExtra(HTMLFILE, htmlFile);
		intent.putExtra(HTMLARGS, htmlArgs);
		mactivity.startActivity(intent);
	}
	
	@JavascriptInterface
	public void openPostReplyActivity(String htmlFile, String[] htmlArgs)
	{
		Intent intent = new Intent(mactivity, PostReplyActivity.class);
		intent.putExtra(HTMLFILE, htmlFile);
		intent.putExtra(HTMLARGS, htmlArgs);
		mactivity.startActivity(intent);
	}
	
	@JavascriptInterface
	public void openConversationActivity(String oid, final String nickName) {
		if (!checkLogin()) {
			return;
		}
		
		// The null check comes after the login check, so a logged-out user still gets the login
		// screen even when oid is null.
		if (oid == null) return;
		long userId = 0;
		try {
			// oid must be decimal text such as "12345"; any other text ends the call silently
			// through the catch.
			userId = Long.parseLong(oid);
			if (nickName != null) {
				mnickName = nickName;
			} else {
				mnickName = "";
			}
		} catch (NumberFormatException e) {
			return;
		}
		// check login again
		AuthService authService = IMEngine.getIMService(AuthService.class);

		// A separate check against the IM service's own session, distinct from the app's security
		// key checked above.
		if (!authService.isLogin()) {
			Toast.makeText(mactivity, R.string.unlogin_message, Toast.LENGTH_SHORT).show();
			return ;
		}
		
		// open a conversation with the user
		IMEngine.getIMService(ConversationService.class).createConversation(new Callback<Conversation>() {
			@Override
			public void onException(String code, String info) {
				// On failure the service's info text is shown as a toast and no chat opens.
				Toast.makeText(mactivity, info, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onProgress(Conversation data, int progress) {
				
			}

			@Override
			public void onSuccess(final Conversation data) {
				Intent intent  = new Intent(mactivity, ChatActivity.class);
				intent.putExtra("conversation", data);
				intent.putExtra("nickName", mnickName);
				mactivity.startActivity(intent);
			}
		}, null, null, null, 1, userId);
	}
}
