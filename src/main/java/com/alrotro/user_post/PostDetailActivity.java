/*
 * Shows one forum post in a pull-to-refresh WebView, loaded either from a web URL or from a
 * bundled HTML asset, with a native reply bar under it. The page's script calls back through a
 * JavaScript bridge that stores the page, thread, post and user ids, collection state and share
 * info, and native code drives the page by loading "javascript:" URLs. A reply flows from the
 * reply bar through validation, then uploads each picture on its own worker thread. Each upload
 * result reaches the main-thread handler, which starts the next upload and finally the text reply
 * thread. On success the reply is appended to the page by script; praise follows the same handler
 * path.
 */
package com.alrotro.user_post;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alrotro.R;
import com.alrotro.background_service.JavaInterface;
import com.alrotro.common_ui.HintWaittingDialog;
import com.alrotro.common_utils.ConfigureService;
import com.alrotro.common_utils.GlobalConfigure;
import com.alrotro.common_utils.Utils;
import com.alrotro.h5_activity.SharePopupWindow;
import com.alrotro.net_utils.ResponseResult;
import com.alrotro.server_interface.ReplyTextThread;
import com.alrotro.server_interface.SendPraiseThread;
import com.alrotro.server_interface.UploadPictureThread;
import com.alrotro.user_private.UserInfo;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Activity result is RESULT_CANCELED on both exit paths, the back icon and the swipe gesture.
 */
public class PostDetailActivity extends ActionBarActivity {

    private PullToRefreshWebView mpullWebView;
    /**
     * Inner WebView of mpullWebView; every page load and every script call goes through this view.
     */
    private WebView mh5WV;
    private ReplyMultiInputController mrmiController;
    private LinearLayout mrootLL;
    /**
     * Arguments from the launching intent; the first must parse as the thread id, and all of them
     * are passed to the page's init() after each page finishes.
     */
    private String[] margs;
    private ConfigureService mcs;
    /**
     * Latest reply input, read later by the handler, sendPictures, sendText and appendReply, so it
     * must stay set until the reply round ends.
     */
    private ReplyMultiInputController.ReplyMultiInputResult mrmr;
    private HintWaittingDialog mpd;
    /**
     * Attachment ids returned by successful uploads, in upload order; cleared at the start of each
     * reply and sent with the text.
     */
    private ArrayList<String> mpictureIDs;
    private ImageView mmoreIV;
    private EditText mnullET;

    //for progress dialog
    private int muploadingPictureCount;

    private GestureDetector mgd;

    /**
     * Worker threads are kept so onDestroy can interrupt and join any that are still running.
     */
    private Thread mreplyTextThread = null;
    private Thread mpictureUploadThread = null;
    private Thread mpraiseThread = null;

    private int mpopupY;

    private SharePopupWindow msharePW;

    /**
     * Index into the reply's picture list of the upload in progress.
     */
    private int msendPosition = 0;

    /**
     * Page, thread and post ids come from the page through setPostInfo; mtid starts as the first
     * intent argument.
     */
    private int mpageID;
    private MorePopMenuListener mmpmListener;
    private int mtid;
    private int mpid;
    private String murl;
    private String mshareTitle;
    private String mshareUrl;
    private String mtitle = "";

    private TextView mtitleTV;

    private final int SHOWALL = 0;
    private final int SHOWHOST = 1;
    /**
     * Toggled by the more menu between showing every reply and only the host's replies.
     */
    private int mshowStatus = SHOWALL;

    private String muid;

    private PopupWindow mpopupWindow = null;

    /**
     * Set only by the page through setCollect; it chooses the collect menu label and which collect
     * action is sent.
     */
    private boolean misCollected = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_detail_page);
        Intent intent = getIntent();
        murl = intent.getStringExtra("html_file");
        margs = intent.getStringArrayExtra("html_args");
        // margs must be non-null with an integer first element, otherwise creation throws.
        mtid = Integer.parseInt(margs[0]);
        mcs = GlobalConfigure.getInstance().getConfigureService();

        mpictureIDs = new ArrayList<String>();

        mrootLL = (LinearLayout) findViewById(R.id.root_linearLayout);
        mrmiController = (ReplyMultiInputController) findViewById(R.id.reply_multi_input_controller);
        mrmiController.setLayoutListener(mrootLL);
        mrmiController.setResultListener(new ReplyPostListener());
        String skey = GlobalConfigure.getInstance().getConfigureService().getSecurityKey();
        // No security key means no logged-in user, so the reply bar is hidden.
        if (skey == null)
            mrmiController.setVisibility(View.GONE);

        mnullET = (EditText) findViewById(R.id.null_editText);


        mpullWebView = (PullToRefreshWebView) findViewById(R.id.h5_webView);
        mpullWebView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mpullWebView.setOnRefreshListener(new PullToRefreshWebViewListener());
        mpullWebView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.pull_begin));
        mpullWebView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.pull_end));
        mpullWebView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.pull_refreshing));
        mh5WV = mpullWebView.getRefreshableView();



        // The client and bridge must be installed before loadHTML so the first page gets init()
        // and can call back.
        initWebView();

        mpd = new HintWaittingDialog(this);

        mmpmListener = new MorePopMenuListener();
        loadHTML();

        Toolbar actionbar = (Toolbar)findViewById(R.id.actionBar);



        setSupportActionBar(actionbar);

        // Used by dispatchTouchEvent for the swipe-right-to-close gesture.
        mgd = new GestureDetector(this, new GestureListener());

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Replaces the standard action bar content with a custom view holding back, title and more
        // controls.
        ActionBar bar = getSupportActionBar();
        bar.setHomeButtonEnabled(false);
        bar.setDisplayShowCustomEnabled(true);
        bar.setDisplayShowTitleEnabled(false);

        View customMenu = LayoutInflater.from(this).inflate(R.layout.post_detail_menu, null);
        ImageView tmp = (ImageView)customMenu.findViewById(R.id.back_imageView);
        tmp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED, null);
                finish();
            }
        });
        mtitleTV = (TextView)customMenu.findViewById(R.id.title_textView);
        mtitleTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is built on first tap; its height uses the reply bar height, which is
                // only known once the layout has been measured.
                if (mpopupWindow == null)
                    initPopupWindow();
                mpopupWindow.setFocusable(true);
                mpopupWindow.setOutsideTouchable(true);
                // Share info is whatever the page last passed to sharePostToAPP, and stays null if
                // the page never called it.
                msharePW.setShareInfo(mshareTitle, mshareUrl);
                int width = mtitleTV.getWidth();
                // Drops below the title, shifted right by half the title width and down 2 pixels.
                mpopupWindow.showAsDropDown(mtitleTV, width / 2, 2);

                msharePW.show();
            }
        });

        mmoreIV = (ImageView)customMenu.findViewById(R.id.more_imageView);
        mmoreIV.setOnClickListener(mmpmListener);

        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.MATCH_PARENT);
        bar.setCustomView(customMenu , lp);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // mtitleTV exists only after onCreateOptionsMenu; setTitle reaches here through
        // invalidateOptionsMenu.
        mtitleTV.setText(mtitle);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStop() {
        // Dismissed so the popup is not left showing while the activity is hidden.
        if ((mpopupWindow != null) && mpopupWindow.isShowing())
            mpopupWindow.dismiss();
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        if ((mpopupWindow != null) && mpopupWindow.isShowing())
            mpopupWindow.dismiss();
     // Each worker is interrupted and then joined on the UI thread, so destruction waits until the
     // thread ends; an interrupt during the wait is ignored and the reference is cleared.
     if (mpictureUploadThread != null && mpictureUploadThread.isAlive()) {
            try {
                mpictureUploadThread.interrupt();
                mpictureUploadThread.join();
            } catch (InterruptedException ie) {

            }
            mpictureUploadThread = null;
        }
        if (mreplyTextThread != null && mreplyTextThread.isAlive()) {
            try {
                mreplyTextThread.interrupt();
                mreplyTextThread.join();
            } catch (InterruptedException ie) {

            }
            mreplyTextThread = null;
        }
        if (mpraiseThread != null && mpraiseThread.isAlive()) {
            try {
                mpraiseThread.interrupt();
                mpraiseThread.join();
            } catch (InterruptedException ie) {

            }
            mpraiseThread = null;
        }

        super.onDestroy();
    }

    @Override
    public void setTitle(CharSequence title) {
        // Stores the text for the custom title view instead of calling super; title must be
        // non-null.
        mtitle = title.toString();
        invalidateOptionsMenu();
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        // Back first walks the WebView history. Loading is stopped and the view is paused around
        // goBack. With no history, the reply bar may consume the key, and otherwise the default
        // handling applies.
        if (keycode == KeyEvent.KEYCODE_BACK) {
            if (mh5WV.canGoBack()) {
                mh5WV.stopLoading();
                mh5WV.onPause();
                mh5WV.goBack();
                mh5WV.onResume();
                return true;
            } else {

                if (mrmiController.backKeyDown())
                    return true;
            }
        }
        return super.onKeyDown(keycode, event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        float px = e.getX();
        float py = e.getY();
        boolean result = false;
        int[] location = new int[2];
        mrmiController.getLocationOnScreen(location);
        // Touches inside the reply bar's screen rectangle get normal dispatch only. For example, a
        // bar at (0, 1600) sized 1080x200 keeps a touch at y=1700. A touch at y=500 is dispatched
        // and also fed to the gesture detector, whose answer is returned.
        if ((px > location[0] && px < (location[0] + mrmiController.getWidth()))
                && (py > location[1] && py < (location[1] + mrmiController.getHeight()))) {

            result = super.dispatchTouchEvent(e);
        } else {
            super.dispatchTouchEvent(e);
            result = mgd.onTouchEvent(e);
        }

        return result;
    }

    private class MyWebViewClient extends WebViewClient {

        /**
         * Links that Utils.openOtherSite handles are left to it. All others load in this view, and
         * murl is updated so pull-to-refresh reloads the current page.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (Utils.openOtherSite(PostDetailActivity.this, view, url)) {
                return true;
            }
            murl = url;
            view.setWebChromeClient(new WebChromeClient());
            view.loadUrl(url);
            return true;

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (margs != null) {
                String params = "";
                for (String s : margs)
                    params += "'" + Utils.escapeJs(s) + "',";
                // A non-empty list always ends in a comma, which is dropped; with no arguments,
                // params stays empty and init() is called.
                if (params.length() > 1)
                    params = params.substring(0, params.length() - 1);
                mh5WV.loadUrl("javascript:init(" + params + ")");
            }
        }
    }

    private void initWebView() {
        mh5WV.setWebViewClient(new MyWebViewClient());
        mh5WV.getSettings().setJavaScriptEnabled(true);
        // The page reaches the MainJavaInterface methods under the script name NativeInterface.
        mh5WV.addJavascriptInterface(new MainJavaInterface(this), "NativeInterface");
        mh5WV.setVerticalScrollBarEnabled(true);
        mh5WV.setHorizontalScrollBarEnabled(true);
    }

    private void initPopupWindow() {
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        msharePW = new SharePopupWindow(this);
        // Popup height is screen height minus mpopupY minus reply bar height, less 2 more; width
        // is half the screen. For example, 1920 - 0 - 150 - 2 = 1768.
        int y = height - mpopupY - mrmiController.getHeight();
        mpopupWindow = new PopupWindow(this);
        mpopupWindow.setHeight(y - 2);
        mpopupWindow.setWidth(width / 2);
        mpopupWindow.setContentView(msharePW);
        mpopupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.popupmenu_background_color)));
    }

    /**
     * Bridge methods are invoked on a WebView background thread, so the ones that touch views post
     * work with runOnUiThread while the others only write fields.
     */
    public class MainJavaInterface extends JavaInterface {

        public MainJavaInterface(Activity activity) {
            super(activity);
        }

        @Override
        @JavascriptInterface
        public void sharePostToAPP(String title, String url) {
            mshareTitle = title;
            mshareUrl = url;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mtitleTV.performClick();
                }
            });
        }

        @JavascriptInterface
        public void setPraise() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mrmiController.setPraise();
                }
            });
        }

        @JavascriptInterface
        public void setCollect(boolean isCollected) {
            misCollected = isCollected;
        }

        @JavascriptInterface
        public void setPostInfo(int[] infos) {
            // Expects at least three ints, in the order page id, thread id, post id.
            mpageID = infos[0];
            mtid = infos[1];
            mpid = infos[2];
        }

        @JavascriptInterface
        public void setUidInfo(String uid) {
            muid = uid;
        }

        @JavascriptInterface
        public void download(String url) {
            // Hands the URL to whichever app handles ACTION_VIEW for it.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }


    /**
     * A fresh PopupMenu is built on each tap so its labels reflect the current show mode and
     * collection state.
     */
    private class MorePopMenuListener implements View.OnClickListener {

        private PopupMenu pm;

        @Override
        public void onClick(View v) {
            pm = new PopupMenu(PostDetailActivity.this, mmoreIV, Gravity.BOTTOM | Gravity.RIGHT);
            pm.inflate(R.menu.post_detail_popup_menu);

            // Menu positions 0 and 2 are relabelled, so they must stay the show-type and collect
            // items in the menu resource.
            if (mshowStatus == SHOWALL)
                pm.getMenu().getItem(0).setTitle(R.string.post_show_host);
            else
                pm.getMenu().getItem(0).setTitle(R.string.post_show_all);
            if (misCollected)
                pm.getMenu().getItem(2).setTitle(R.string.cancel_collection);
            else
                pm.getMenu().getItem(2).setTitle(R.string.collection);

            // Reads PopupMenu's private mPopup field by reflection to force icons; any failure is
            // swallowed and the menu shows without icons.
            try {
                Field popup = pm.getClass().getDeclaredField("mPopup");
                popup.setAccessible(true);
                MenuPopupHelper menuPopup = (MenuPopupHelper) popup.get(pm);
                menuPopup.setForceShowIcon(true);
            } catch (Exception e) {

            }

            pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int id = item.getItemId();
                    if (id == R.id.show_type_menuItem) {
                        // Host-only mode re-runs init with the thread id and muid; all mode
                        // re-runs it with the thread id alone. Flipping mshowStatus makes the next
                        // label offer the opposite mode.
                        if (mshowStatus == SHOWALL) {
                            mh5WV.loadUrl("javascript:init(" + mtid + " , " + muid + ")");
                            mshowStatus = SHOWHOST;
                        } else {
                            mh5WV.loadUrl("javascript:init(" + mtid + " )");
                            mshowStatus = SHOWALL;
                        }
                    } else if (id == R.id.share_menuItem) {
                        mtitleTV.performClick();
                    } else if (id == R.id.collect_menuItem) {
                        // The page performs the collect change; misCollected changes only when the
                        // page later calls setCollect.
                        if (misCollected)
                            mh5WV.loadUrl("javascript:wind.collectThread(" + mpageID + " , " + mtid + " , '', 'delCollect')");
                        else
                            mh5WV.loadUrl("javascript:wind.collectThread(" + mpageID + " , " + mtid + " , '', 'addCollect')");
                    }
                    return true;
                }
            });
            pm.show();

        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private int mmoveLen;

        public GestureListener() {
            Display display = getWindowManager().getDefaultDisplay();
            int width = display.getWidth();
            // Threshold is a third of the screen width, so on a 1080-pixel screen only a rightward
            // fling longer than 360 pixels closes the page.
            mmoveLen = width / 3;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float x, float y) {
            if (e1 != null && e2 != null) {
                float dx = e2.getX() - e1.getX();
                // dx is negative for leftward flings, so those never close the page.
                if (dx > mmoveLen)
                    done();
            }
            return true;
        }

        public boolean onTouchEvent(MotionEvent e) {
            return mgd.onTouchEvent(e);
        }

        public void done() {
            setResult(RESULT_CANCELED, null);
            finish();
        }
    }

    private void loadHTML() {
        // http and https URLs load directly. Anything else is an asset base name, so "detail"
        // loads detail.html from the bundled asset folder.
        if (URLUtil.isHttpUrl(murl) || URLUtil.isHttpsUrl(murl)) {
            mh5WV.loadUrl(murl);
        } else {
            String path = "file:///android_asset/phpwind-native-h5/" + murl + ".html";
            mh5WV.loadUrl(path);
        }
    }

    private class PullToRefreshWebViewListener implements PullToRefreshBase.OnRefreshListener<WebView> {

        @Override
        public void onRefresh(PullToRefreshBase<WebView> refreshView) {
            // Reloads murl, which tracks the last in-app navigation rather than the first page.
            loadHTML();
        }
    }

    private class ReplyPostListener implements ReplyMultiInputListener {

        @Override
        public void input(ReplyMultiInputController.ReplyMultiInputResult input) {
            if (mcs.getSecurityKey() == null) {
                Toast.makeText(PostDetailActivity.this, R.string.unlogin_error, Toast.LENGTH_SHORT).show();
            } else {
                mrmr = input;
                // Text shorter than three characters is rejected before checkPost runs.
                if (mrmr.text.length() < 3) {
                    Toast.makeText(PostDetailActivity.this, R.string.post_null_hint, Toast.LENGTH_SHORT).show();
                } else {
                    if (checkPost(mrmr)) {
                        if (mrmr.picsList.size() > 0) {
                            // Counters and collected ids are reset so a new reply starts its
                            // upload chain at picture 0.
                            muploadingPictureCount = 0;
                            mpictureIDs.clear();
                            msendPosition = 0;
                            sendPictures(msendPosition);
                        } else {

                            sendText();
                        }
                    }
                }
            }
        }

        @Override
        public void praise() {
            if (mcs.getSecurityKey() == null) {
                Toast.makeText(PostDetailActivity.this, R.string.unlogin_error, Toast.LENGTH_SHORT).show();
            } else {
                sendPraise();
            }
        }

        @Override
        public void changeFocus() {
            // Moves focus to a separate edit text and asks the input method to show the soft
            // keyboard for it.
            mnullET.setFocusable(true);
            mnullET.setFocusableInTouchMode(true);
            mnullET.requestFocus();
            mnullET.requestFocusFromTouch();
            InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            input.showSoftInput(mnullET, 0);
        }


    }

    /**
     * Created as a field of the activity, so messages are handled on the main thread. what == 1
     * carries a result object matched by exact class; any other what carries a string resource id
     * in arg1.
     */
    private Handler mhandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 1) {
                if (msg.obj.getClass().equals(UploadPictureThread.UploadPictureResult.class)) {
                    UploadPictureThread.UploadPictureResult upr = (UploadPictureThread.UploadPictureResult) msg.obj;
                    // A successful upload records its id and advances. With three pictures,
                    // positions 0, 1 and 2 upload in turn, and then sendText sends all three ids;
                    // a failure ends the chain and closes the dialog.
                    if (upr.isOK) {
                        mpictureIDs.add(upr.aid);
                        ++msendPosition;
                        if (mrmr.picsList.size() > msendPosition) {
                            sendPictures(msendPosition);
                        } else {
                            sendText();
                        }
                    } else {
                        mpd.dismiss();
                        Toast.makeText(PostDetailActivity.this, upr.errMsg, Toast.LENGTH_SHORT).show();
                    }
                } else if (msg.obj.getClass().equals(ResponseResult.class)) {
                    // The reply result closes the progress dialog. On success the reply is shown
                    // in the page at once and the input is cleared and hidden.
                    mpd.dismiss();
                    ResponseResult rr = (ResponseResult) msg.obj;
                    if (rr.isOK) {
                        Toast.makeText(PostDetailActivity.this, R.string.reply_ok, Toast.LENGTH_SHORT).show();
                        appendReply();
                        mrmiController.clear();
                        mrmiController.hideInputController();
                    } else
                        Toast.makeText(PostDetailActivity.this, rr.errMsg, Toast.LENGTH_SHORT).show();
                } else if (msg.obj.getClass().equals(SendPraiseThread.PraiseResult.class)) {
                    SendPraiseThread.PraiseResult pr = (SendPraiseThread.PraiseResult) msg.obj;
                    if (pr.isOK)
                        mrmiController.setPraise();
                    else
                        Toast.makeText(PostDetailActivity.this, pr.errMsg, Toast.LENGTH_SHORT).show();
                }
            } else {
                // Error path: shows the resource string and closes the dialog if it is showing.
                Toast.makeText(PostDetailActivity.this, getResources().getString(msg.arg1), Toast.LENGTH_SHORT).show();
                if (mpd.isShowing())
                    mpd.dismiss();
            }

        }
    };

    private void sendPraise() {
        // Runs on a worker; the result returns as a PraiseResult message to mhandler.
        mpraiseThread = new SendPraiseThread(mhandler, mtid);
        mpraiseThread.start();
    }

    /**
     * Rebuilds the same content that sendText sent, so the local copy matches the server reply.
     * Pictures are joined with '|', so [a.jpg, b.jpg] becomes "a.jpg|b.jpg". String values are
     * escaped before going into the wind.addReplyToH5 call.
     */
    private void appendReply() {
        String content = "";
        if (mrmr.text.length() != 0)
            content += mrmr.text;

        try {
            // If encoding throws, the share tag is dropped silently and only the text remains.
            if (mrmr.link != null)
                content += "[share=" + URLEncoder.encode(mrmr.link.linkUrl, "UTF-8") + "," + URLEncoder.encode(mrmr.link.picUrl, "UTF-8") + "]" + mrmr.link.title + "[/share]";
        } catch (Exception e) {

        }

        ConfigureService cs = GlobalConfigure.getInstance().getConfigureService();
        String nickName = cs.getLoginUser();
        String uid = "" + cs.getLoginUserID();
        // The stored user info for the login name is assumed non-null here.
        UserInfo ui = GlobalConfigure.getInstance().getStorageService().getUserInfo(nickName);
        String avatar = "";
        if (ui.userPortrait != null && !ui.userPortrait.isEmpty())
            avatar = ui.userPortrait;

        String attr = "";
        for (String path : mrmr.picsList) {
            attr += path;
            attr += "|";
        }
        if (attr.length() > 0)
            attr = attr.substring(0, attr.length() - 1);

        Date d = new Date();
        // Device local time, hours and minutes only, used as the displayed post time.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        String post_time = format.format(d);

        mh5WV.loadUrl("javascript:wind.addReplyToH5('" + uid + "' , '" + Utils.escapeJs(nickName) + "' , '" + Utils.escapeJs(avatar) + "' , '" + post_time + "' , '" + Utils.escapeJs(content) + "' , '" + Utils.escapeJs(attr) + "')");

    }

    private void sendPictures(int position) {
        // Increments the counter for the progress message, so the second picture shows the first
        // text part, then 2, then the second part.
        ++muploadingPictureCount;
        mpd.setMessage(getResources().getString(R.string.upload_picture_progress_1) + muploadingPictureCount + getResources().getString(R.string.upload_picture_progress_2));
        if (!mpd.isShowing())
            mpd.show();
        String picturePath = mrmr.picsList.get(position);
        // Uploads one picture for the current page id with the login key; its result drives the
        // next step in mhandler.
        mpictureUploadThread = new UploadPictureThread(mhandler, picturePath, "" + mpageID, mcs.getSecurityKey());
        mpictureUploadThread.start();
    }

    private void sendText() {
        mpd.setMessage(getResources().getString(R.string.replying_text_message));
        if (!mpd.isShowing())
            mpd.show();
        String text = "";
        if (mrmr.text.length() != 0)
            text += mrmr.text;
        try {
            // A link is appended as a share tag whose URL and picture URL are URL-encoded, so a
            // link with a space becomes a link containing %20 or +, followed by the raw title.
            if (mrmr.link != null)
                text += "[share=" + URLEncoder.encode(mrmr.link.linkUrl, "UTF-8") + "," + URLEncoder.encode(mrmr.link.picUrl, "UTF-8") + "]" + mrmr.link.title + "[/share]";
        } catch (Exception e) {

        }
        // Sends page, thread and post ids with the ids of every picture uploaded in this round.
        mreplyTextThread = new ReplyTextThread(mhandler, "" + mpageID, "" + mtid, "" + mpid, text, mpictureIDs, mcs.getSecurityKey());
        mreplyTextThread.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Routes picker and camera results to the reply bar by request code; other codes are
        // ignored.
        switch (requestCode) {
            case PictureControl.SELECTED_PIC_RESULT: {
                mrmiController.pictureResult(data, resultCode);
                break;
            }
            case MultiInputController.CAMERA_RESULT: {
                mrmiController.cameraResult(data, resultCode);
                break;
            }
            default:
                break;
        }
    }

    private boolean checkPost(ReplyMultiInputController.ReplyMultiInputResult input) {
        // Reads mrmr, which input has set to the same object just before this call. A post is
        // rejected only when it has no pictures, no link and fewer than three text characters.
        if (mrmr.picsList.size() == 0 && mrmr.link == null && mrmr.text.length() < 3) {
            Toast.makeText(this, R.string.too_less_text, Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }

    }
}
