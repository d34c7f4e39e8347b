/*
 * Shows an HTML page in a pull-to-refresh WebView under a custom action-bar header, and gives page
 * scripts a Java bridge object named NativeInterface. onCreate reads a page name or URL and an
 * optional argument array from the intent and loads the page. After every finished page load,
 * those arguments are passed to the page's init function. Links tapped in the page go to
 * Utils.openOtherSite first; otherwise they load in place and update murl, so pull-to-refresh
 * reloads the current page. Subclasses swap the header by overriding onCreateOptionsMenu and swap
 * the bridge by overriding loadJavaInterface.
 */
package com.alrotro.h5_activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alrotro.R;
import com.alrotro.background_service.JavaInterface;
import com.alrotro.common_utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

public class CommonH5Activity extends ActionBarActivity {
	private GestureDetector mgd;
	/**
	 * Holds either an absolute http(s) URL or a bundled page name without its ".html" suffix;
	 * loadHTML decides which.
	 */
	protected String murl = null;
	/**
	 * Shown in mtitleTV by onPrepareOptionsMenu; set from the "page_title" extra or by setTitle.
	 */
	protected String mtitle = "";
	private WebView mh5WV;
	/**
	 * Arguments for the page's init function after each load; when null, no init call is made.
	 */
	private String[] margs;
	private PullToRefreshWebView mpullWebView;
	private TextView mtitleTV;
	/**
	 * Screen Y of the action bar's bottom edge, measured in onCreateOptionsMenu and used only to
	 * size the share popup.
	 */
	private int mpopupY;
	private PopupWindow mpopupWindow = null;
	private String mshareUrl;
	private String mshareTitle;
	private SharePopupWindow msharePW;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_h5_page);
		mpullWebView = (PullToRefreshWebView)this.findViewById(R.id.h5_webView);
		mpullWebView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mpullWebView.setOnRefreshListener(new PullToRefreshWebViewListener());
		mpullWebView.getLoadingLayoutProxy().setPullLabel(this.getResources().getString(R.string.pull_begin)); 
		mpullWebView.getLoadingLayoutProxy().setReleaseLabel(this.getResources().getString(R.string.pull_end)); 
		mpullWebView.getLoadingLayoutProxy().setRefreshingLabel(this.getResources().getString(R.string.pull_refreshing)); 
		mh5WV = mpullWebView.getRefreshableView();
		// Runs before loadHTML so the client and script bridge are attached before the first page
		// starts loading.
		initWebView();
		
		Intent intent = this.getIntent();
		murl = intent.getStringExtra("html_file");
		margs = intent.getStringArrayExtra("html_args");
		loadHTML();
		
		Toolbar actionbar = (Toolbar)this.findViewById(R.id.actionBar);
		this.setSupportActionBar(actionbar);
		mgd = new GestureDetector(this, new GestureListener());
	}

	@Override
	protected void onStop() {
		if (mpopupWindow!=null && mpopupWindow.isShowing()) {
			mpopupWindow.dismiss();
		}
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}	

	@Override
	protected void onDestroy() {
		// The WebView is torn down before any popup is dismissed and before the base class
		// finishes destruction.
		mh5WV.destroy();
		if (mpopupWindow!=null && mpopupWindow.isShowing()) {
			mpopupWindow.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Lets subclasses run the base ActionBarActivity menu setup while skipping this class's
	 * common_menu header.
	 */
	public boolean superOnCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean superOnPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Hides the stock title and home button and puts the inflated common_menu view, with its
		// back button and tappable title, in their place.
		ActionBar bar = this.getSupportActionBar();
		bar.setHomeButtonEnabled(false);
		bar.setDisplayShowCustomEnabled(true);
		bar.setDisplayShowTitleEnabled(false);
		View customMenu = LayoutInflater.from(this).inflate(R.layout.common_menu, null);
		ImageView backIV = (ImageView)customMenu.findViewById(R.id.back_imageView);
		backIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				CommonH5Activity.this.setResult(Activity.RESULT_CANCELED, null);
				CommonH5Activity.this.finish();
			}
		});

		
		mtitleTV = (TextView)customMenu.findViewById(R.id.title_textView);
		mtitleTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup is built on the first title tap and reused after that; its size
				// depends on mpopupY, which onCreateOptionsMenu has already measured.
				if (mpopupWindow == null) {
					initPopupWindow();
				}
				mpopupWindow.setFocusable(true);  
				mpopupWindow.setOutsideTouchable(true);  
				mpopupWindow.setBackgroundDrawable(new BitmapDrawable());  
				msharePW.setShareInfo(mshareTitle, mshareUrl);
				int offsetX = mtitleTV.getWidth();
				// Anchored under the title, shifted right by half the title's width and 2 px down.
				mpopupWindow.showAsDropDown(mtitleTV, offsetX / 2, 2);
				msharePW.show();
			}
		});
		
		// A present "page_title" extra overrides mtitle each time the menu is created; when the
		// extra is absent, a value from setTitle is kept.
		String title = this.getIntent().getStringExtra("page_title");
		if (title != null) {
			mtitle = title;
		}
		
		android.support.v7.app.ActionBar.LayoutParams lp = new android.support.v7.app.ActionBar.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		bar.setCustomView(customMenu, lp);
		
		int[] coordinate = new int[2];
		customMenu.getLocationOnScreen(coordinate);
		// Example: header top at y=50 and bar height 112 give mpopupY = 162.
		mpopupY = coordinate[1] + bar.getHeight();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		mtitleTV.setText(mtitle);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Stores the text and invalidates the menu so onPrepareOptionsMenu shows it; title must be
	 * non-null because toString is called on it.
	 */
	public void setTitle(CharSequence title) {
		mtitle = title.toString();
		this.invalidateOptionsMenu();
	}	
		
	@Override  
    public boolean dispatchTouchEvent(MotionEvent ev)  
    {  
        // Views get the event first, but the value returned comes from the gesture detector alone.
        super.dispatchTouchEvent(ev);  
        return mgd.onTouchEvent(ev);  
    }  
    
    /**
     * Called from initWebView during onCreate; subclasses override it to expose extra
     * script-callable methods.
     */
    protected JavaInterface loadJavaInterface() {
    	return new MyJavaInterface(this);
    }
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		mh5WV.setWebViewClient(new MyWebViewClient());
		WebSettings webSettings = mh5WV.getSettings();
		webSettings.setJavaScriptEnabled(true);
		mh5WV.addJavascriptInterface(this.loadJavaInterface(), "NativeInterface");
		mh5WV.setVerticalScrollBarEnabled(true);
		mh5WV.setHorizontalScrollBarEnabled(true);
	}

	private void initPopupWindow() {
		Display display = getWindowManager().getDefaultDisplay();
		int windowWidth = display.getWidth();
		int windowHeight = display.getHeight();
		msharePW =  new SharePopupWindow(this);
		msharePW.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.MATCH_PARENT));
		// Example: screen 1080x1920 and mpopupY 162 give a popup 540 wide and 1920-162-2 = 1756
		// tall; the 2 px matches the drop offset.
		int popupHeight = windowHeight - mpopupY;
		mpopupWindow = new PopupWindow(msharePW, windowWidth / 2, popupHeight-2);
	}
	
	private void loadHTML() {
		// Anything not http/https is treated as a bundled asset page, e.g. "index" becomes that
		// asset folder's index.html.
		if (URLUtil.isHttpUrl(murl) || URLUtil.isHttpsUrl(murl)) {
			mh5WV.loadUrl(murl);			
		} else {
			final String suffix = ".html";
			String loadUrl = "file:///android_asset/phpwind-native-h5/" + murl + suffix;
			mh5WV.loadUrl(loadUrl);
		}
	}

	
	
	/**
	 * Adds nothing to JavaInterface, so pages get only the base bridge methods.
	 */
	private class MyJavaInterface extends JavaInterface {

		public MyJavaInterface(Activity activity) {
			super(activity);
		}
 
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		private int mmoveLen = 0;
		
		public GestureListener() {
			Display display = CommonH5Activity.this.getWindowManager().getDefaultDisplay();
			int windowWidth = display.getWidth();
			// Example: a 1080 px wide screen gives a 360 px threshold.
			mmoveLen = windowWidth/3;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
			// Only rightward horizontal travel counts; velocity and vertical movement are ignored,
			// and a leftward fling gives a negative value.
			float movex = e2.getX()-e1.getX();
			if (movex > mmoveLen)
				done();
			return true;
		}
 
		public boolean onTouchEvent(MotionEvent event) {
			return mgd.onTouchEvent(event);  
		}
		
		public void done() {
			CommonH5Activity.this.setResult(Activity.RESULT_CANCELED, null);
			CommonH5Activity.this.finish();
		}
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// When openOtherSite handles the URL, the WebView loads nothing.
			if (Utils.openOtherSite(CommonH5Activity.this, view, url)) {
				return true;
			}
			// Remembered so that pull-to-refresh reloads this page rather than the one the
			// activity started with.
			murl = url;
			view.setWebChromeClient(new WebChromeClient());
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Runs after every finished load, including in-page navigation and refreshes, so init
			// is called again each time.
			if (margs != null) {
				String args = "";
				for (String arg : margs) {
					// escape so an argument cannot break out of its JS string literal
					args += "'" + Utils.escapeJs(arg) + "',";
				}
				// Drops the trailing comma. Example: args {"a","b"} give "'a','b'" and the call
				// init('a','b'); an empty array gives init().
				if (args.length() > 1) {
					args = args.substring(0, args.length()-1);
				}
				String initfun = "javascript:init(" + args + ")"; 
				mh5WV.loadUrl(initfun);
			}
		}
	}
		
	private class PullToRefreshWebViewListener implements PullToRefreshBase.OnRefreshListener<WebView> {
		@Override
		public void onRefresh(PullToRefreshBase<WebView> refreshView) {
			// Reloads whatever murl currently holds.
			loadHTML();
		}		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through WebView history; only when there is none does the default
		// handling close the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mh5WV.canGoBack()) {
			mh5WV.stopLoading(); 
			mh5WV.onPause();
			mh5WV.goBack();							   
			return true;					
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
