/*
 * Shows a post page in a pull-to-refresh WebView and lets the user reply to it through a native
 * input controller. The page comes from the intent's URL or a bundled asset, and after each load
 * the intent's string arguments are handed to the page's init function. Page script calls
 * replyPost on the NativeInterface bridge to record the target ids, prefix and div, then opens the
 * controller. The controller's result goes to ReplyPostListener, which checks the text length and
 * starts a ReplyTextThread. That thread reports back through mhandler, which shows the outcome,
 * clears the input and tells the page to count the new reply.
 */
package com.alrotro.user_post;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alrotro.R;
import com.alrotro.background_service.JavaInterface;
import com.alrotro.common_ui.HintWaittingDialog;
import com.alrotro.common_utils.ConfigureService;
import com.alrotro.common_utils.GlobalConfigure;
import com.alrotro.common_utils.Utils;
import com.alrotro.net_utils.ResponseResult;
import com.alrotro.server_interface.ReplyTextThread;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

/**
 * 回復帖子界面
 */
public class PostReplyActivity	extends ActionBarActivity {
	/**
	 * Either an http(s) URL or an asset name without extension; it is replaced by any URL the page
	 * navigates to, so a pull refresh reloads the current page.
	 */
	private String murl;
	/**
	 * Passed, quoted and escaped, to the page's init function after every page load; null skips
	 * that call.
	 */
	private String[] margs;

	private LinearLayout mrootLL;
	private EditText mnullET;
	private SimpleReplyMultiInputController	msrmiController;
	
	/**
	 * Latest input result, stored by input() and read by checkPost and sendText.
	 */
	private SimpleReplyMultiInputController.SimpleReplyMultiInputResult	msrmr;

	/**
	 * Reply target ids, set by page script through the bridge and sent as decimal strings with the
	 * reply.
	 */
	private int mpageID;
	private int mtid;
	private int mpid;
	/**
	 * Shown as the controller's hint and prepended to the text when mpid is non-zero.
	 */
	private String mprefix;
	/**
	 * Handed back to the page's replyThreadSuccessIncr after a successful reply.
	 */
	private String mdiv;
	
	/**
	 * False when replyPost hits the same fid, tid and pid as last time, so a draft survives
	 * reopening the controller.
	 */
	private boolean mclear;
	
	private TextView mtitleTV;
	/**
	 * Copied to mtitleTV in onPrepareOptionsMenu, because that view exists only after
	 * onCreateOptionsMenu has inflated it.
	 */
	private String mtitle = "";
	
	private PullToRefreshWebView mpullWebView;
	private WebView mh5WV;
	
	private ConfigureService mcs;
	
	private GestureDetector mgd;
	
	private HintWaittingDialog	mpd;
	
	/**
	 * Kept so that onDestroy can interrupt a reply that is still running.
	 */
	private Thread	mreplyTextThread	= null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_detail_page);

		Intent intent = getIntent();
		murl = intent.getStringExtra("html_file");
		margs = intent.getStringArrayExtra("html_args");

		mcs = GlobalConfigure.getInstance().getConfigureService();
		
		mrootLL	= (LinearLayout)findViewById(R.id.root_linearLayout);
		
		msrmiController = (SimpleReplyMultiInputController)findViewById(R.id.simple_reply_multi_input_controller);
		// The controller lays itself out against mrootLL and sends finished input to
		// ReplyPostListener.
		msrmiController.setLayoutListener(mrootLL);
		msrmiController.setResultListener(new ReplyPostListener());

		mnullET	= (EditText) findViewById(R.id.null_editText);
		
		mpullWebView = (PullToRefreshWebView)findViewById(R.id.h5_webView);
		mpullWebView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);//only pull from top to bottom
		mpullWebView.setOnRefreshListener(new PullToRefreshWebViewListener());
		mpullWebView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.pull_begin));
		mpullWebView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.pull_end));
		mpullWebView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.pull_refreshing));
		mh5WV = mpullWebView.getRefreshableView();
		// The client and JS bridge must be set before loadHTML starts the first page load.
		initWebView();
		
		mpd	= new HintWaittingDialog(this);
		
		loadHTML();

		mgd = new GestureDetector(this, new GestureListener());
		
	    Toolbar actionbar = (Toolbar)findViewById(R.id.actionBar);
	    setSupportActionBar(actionbar);
    }

    @Override  
    public boolean onCreateOptionsMenu(Menu menu) {  
		ActionBar bar = getSupportActionBar();
		
		bar.setHomeButtonEnabled(false);

	    bar.setDisplayShowCustomEnabled(true);
	    bar.setDisplayShowTitleEnabled(false);
	    // A custom view replaces the default title; its back button cancels and finishes.
	    View customMenu = LayoutInflater.from(this).inflate(R.layout.common_menu, null);
	    ImageView backIV	= (ImageView)customMenu.findViewById(R.id.back_imageView);
	    backIV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED, null);
				finish();
			}
		});
	    mtitleTV	= (TextView)customMenu.findViewById(R.id.title_textView);
	    ActionBar.LayoutParams	lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
	    bar.setCustomView(customMenu, lp);
	  
	    return super.onCreateOptionsMenu(menu);
	}

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	  //TP 由於 data 放在 setTitle ，所以調一個 refresh option menu
    	mtitleTV.setText(mtitle);
    	return super.onPrepareOptionsMenu(menu);
	}

    @Override
    protected void onStop() {
    	super.onStop();
    }
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    }
    
    @Override
    protected void onDestroy() {

		// A running reply thread is interrupted and waited for before the activity is torn down.
		mh5WV.destroy();
		
		if(mreplyTextThread != null && mreplyTextThread.isAlive()) {
			try {
				mreplyTextThread.interrupt();
				mreplyTextThread.join();
			} catch (InterruptedException ex) {
			}
			mreplyTextThread = null;
		}

    	super.onDestroy();
    }
    
	@Override
	public void setTitle(CharSequence title) {
		// Only stores the text; invalidateOptionsMenu leads to onPrepareOptionsMenu, which shows
		// it.
		mtitle = title.toString();	//character sequence to String
		invalidateOptionsMenu();
	}
    
	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		if (keycode == KeyEvent.KEYCODE_BACK ) {
			if(mh5WV.canGoBack()) {	//處理 H5 網頁後退，不然就直接 finish
				// The current load is stopped and paused before stepping back in page history.
				mh5WV.stopLoading();
				mh5WV.onPause();
				mh5WV.goBack();
				return true;
			} else if(msrmiController.backKeyDown()) {
				//就是關閉回復輸入controller，否則就finish window
				return true;
			}
		}
		// Other keys, and back when there is no history and the controller did not consume it,
		// fall to the default handling.
		return super.onKeyDown(keycode, event);
    }
 
	@Override  
    public boolean dispatchTouchEvent(MotionEvent e) {	//for GestureDetector
		// Views see every event first; the gesture detector's result, not theirs, is returned.
		super.dispatchTouchEvent(e);
		return mgd.onTouchEvent(e);
	}

	/**
	 * Exposed to page script as NativeInterface; its annotated methods are called off the UI
	 * thread, so UI work is posted with runOnUiThread.
	 */
	public class MainJavaInterface extends JavaInterface {
		
		public MainJavaInterface(Activity activity) {
			super(activity);
		}

		@JavascriptInterface
		public void replyPost(int fid, int tid, int pid, String prefix, String div) {
			   //TP 顯示帖子請出回復controller
				if(checkLogin()) {
					if(fid == mpageID && tid == mtid && pid == mpid) {	//重複點擊同一個回復，不清空文本
						mclear	= false;
					} else {
						mclear	= true;
					}
					mpageID	= fid;
					mtid	= tid;
					mpid	= pid;
					mprefix = prefix;
					mdiv	= div;

					// The login key is checked again on the UI thread before the controller is
					// cleared, given its hint and opened.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(mcs.getSecurityKey() == null) {
								Toast.makeText(PostReplyActivity.this, R.string.unlogin_error, Toast.LENGTH_SHORT).show();
							} else {
								if(mclear)	msrmiController.clear();

								setReplyPrefix(mprefix);
								msrmiController.start();
							}
						}
					});
				}
		}

		@JavascriptInterface
		public void setPostInfo(int[] infos) {
				// Expects at least three values in fid, tid, pid order; mclear, prefix and div are
				// left as they were.
				mpageID = infos[0];
				mtid	= infos[1];
				mpid	= infos[2];
		}
	}
	
	private class ReplyPostListener implements SimpleReplyMultiInputListener {
		
		@Override
		public void input(SimpleReplyMultiInputController.SimpleReplyMultiInputResult input) {
			if(mcs.getSecurityKey() == null) {
				Toast.makeText(PostReplyActivity.this, R.string.unlogin_error, Toast.LENGTH_SHORT).show();
			} else {
				msrmr	= input;
				if(msrmr.text.length() < PostLimitUtils.sminTextLen) {
					Toast.makeText(PostReplyActivity.this, R.string.post_null_hint, Toast.LENGTH_SHORT).show();
				} else if(checkPost(msrmr)) {
					sendText();
				}
			}
		}

		@Override
		public void changeFocus() {
			// Moves focus to mnullET and asks the input method to show the soft keyboard for it.
			mnullET.setFocusable(true);  
			mnullET.setFocusableInTouchMode(true);
			mnullET.requestFocus();  
			mnullET.requestFocusFromTouch();

			InputMethodManager inputMgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			inputMgr.showSoftInput(mnullET, 0);
		}
	}


	private class MyWebViewClient	 extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// URLs that Utils.openOtherSite handles are consumed; all others load here and become
			// murl.
			if (Utils.openOtherSite(PostReplyActivity.this, view, url)) {
				return true;
			}
			murl = url;	//記住新的 URL
			view.setWebChromeClient(new WebChromeClient());
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if(margs != null) {
				String quotedArgs = "";
				// Example: args {"a","b"} build 'a','b', and the trailing comma is cut, giving
				// javascript:init('a','b'); an empty array calls init().
				for(String ea : margs)	quotedArgs += "'" + Utils.escapeJs(ea) + "',";
				if(quotedArgs.length() > 1)	quotedArgs = quotedArgs.substring(0, quotedArgs.length() - 1);
				mh5WV.loadUrl("javascript:init(" + quotedArgs + ")");
			}
		}
	}

	private class GestureListener extends	GestureDetector.SimpleOnGestureListener {

		private int mmoveLen;
		public GestureListener() {
			Display	display = getWindowManager().getDefaultDisplay();
			@SuppressWarnings("deprecation")
			int width = display.getWidth();
			// Fling threshold is a third of the display width, e.g. 1080 px gives 360.
			mmoveLen = width / 3;
		}

		// 向右滑動超過屏幕寬度三分之一時關閉界面
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Only horizontal distance counts; velocity and vertical movement are ignored, and the
			// fling is reported as handled either way.
			if (e2.getX() - e1.getX() > mmoveLen) {
				done();
			}
			return true;
		}

		public boolean onTouchEvent(MotionEvent e) {
			return mgd.onTouchEvent(e);
		}

		public void done () {
			setResult(RESULT_CANCELED, null);
			finish();
		}
	}
	
	private class PullToRefreshWebViewListener	implements PullToRefreshBase.OnRefreshListener<WebView> {

		@Override
		public void onRefresh(PullToRefreshBase<WebView> refreshView) {
			// Reloads murl, which may be a page navigated to after creation.
			loadHTML();
		}
	}
	
	private void initWebView() {
		mh5WV.setWebViewClient(new MyWebViewClient());
		mh5WV.getSettings().setJavaScriptEnabled(true);
		mh5WV.addJavascriptInterface(new MainJavaInterface(PostReplyActivity.this), "NativeInterface");
		mh5WV.setVerticalScrollBarEnabled(true);
		mh5WV.setHorizontalScrollBarEnabled(true);
	}
	
	private void loadHTML() {
		if(URLUtil.isHttpUrl(murl) || URLUtil.isHttpsUrl(murl)){
			mh5WV.loadUrl(murl);
		} else {
			String url = "file:///android_asset/phpwind-native-h5/" + murl + ".html";	//開頭不是 "/"
			mh5WV.loadUrl(url);
		}
	}
	
	private void callJSReply() {
		if(mh5WV != null) {
			// Tells the page a reply succeeded, passing the div recorded by replyPost.
			mh5WV.loadUrl("javascript:wind.replyThreadSuccessIncr('" + mdiv + "')");
		}
	}
	
	private void sendText() {
		mpd.setMessage(getResources().getString(R.string.replying_text_message));
		if (!mpd.isShowing()) {
			mpd.show();
		}

		String text	= "";
		// The prefix is used only when replying to a specific post; for mpid 0 only the typed text
		// is sent.
		if(mpid != 0) text += mprefix;
		if(msrmr.text.length() != 0)	text += msrmr.text;
		// The result comes back to mhandler; no attachment is passed.
		mreplyTextThread = new ReplyTextThread(mhandler, "" + mpageID, "" + mtid, "" + mpid, text, null, mcs.getSecurityKey());
		mreplyTextThread.start();
	}
	
	//run in UI-thread
	private boolean checkPost(SimpleReplyMultiInputController.SimpleReplyMultiInputResult input) {
		boolean ret = false;
		// minTextLen
		if(msrmr.text.length() < PostLimitUtils.sminTextLen) {
			Toast.makeText(PostReplyActivity.this, R.string.too_less_text, Toast.LENGTH_SHORT).show();
		} else ret = true;
		return ret;
	}
	
	//run in UI-thread
	private void setReplyPrefix(String replyPrefix) {
		msrmiController.setReplyHint(replyPrefix);
	}
	
	private Handler mhandler = new Handler()	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			// what 1 carries a ResponseResult in obj; any other what carries a string resource id
			// in arg1 for an error toast.
			if(msg.what == 1) {
				if(msg.obj.getClass().equals(ResponseResult.class)) {
					mpd.dismiss();
					ResponseResult rr = (ResponseResult)msg.obj;
					// On success the input is cleared and the page is notified; on failure the
					// server message is shown and the input is kept for another try.
					if (rr.isOK) {
						Toast.makeText(PostReplyActivity.this,R.string.reply_ok ,Toast.LENGTH_SHORT).show();
						msrmiController.clear();
						callJSReply();
					}
					else {
						Toast.makeText(PostReplyActivity.this,rr.errMsg	,Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				Toast.makeText(PostReplyActivity.this,getResources().getString(msg.arg1)	,Toast.LENGTH_SHORT).show();
				if(mpd.isShowing()) {
					mpd.dismiss();
				}
			}
		}
	};	

}
