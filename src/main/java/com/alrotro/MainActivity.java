/*
 * Runs the app's main screen: a six-page ViewPager whose pages 0 to 3 are pull-to-refresh WebViews
 * over bundled HTML, page 4 is a plain WebView, and page 5 is either a conversation list or a
 * login prompt, depending on whether a security key is stored. Only page 0 loads in onCreate; the
 * others load the first time onPageSelected shows them, with mwebInitList recording which page
 * indices are loaded. Bottom tab layouts and three action-bar sub-tabs both move the pager, and
 * onPageSelected repaints the tab icons using mcurIndex, the page shown before.
 * onCreateOptionsMenu builds the action-bar view, schedules an avatar refresh and picks the
 * starting page. onRestart compares the stored key with the cached one, so a login or logout done
 * in another screen swaps page 5 and reloads pages 2 and 3.
 */
package com.alrotro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alrotro.background_service.JavaInterface;
import com.alrotro.common_ui.RoundImageView;
import com.alrotro.common_utils.ConfigureService;
import com.alrotro.common_utils.GlobalConfigure;
import com.alrotro.common_utils.LocationService;
import com.alrotro.common_utils.StorageService;
import com.alrotro.im.IMConversationListListener;
import com.alrotro.im.IMConversationListView;
import com.alrotro.user_login.LoginActivity;
import com.alrotro.user_post.PostActivity;
import com.alrotro.user_private.UserActivity;
import com.alrotro.user_private.UserInfo;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends ActionBarActivity {

    /**
     * Custom action-bar view inflated in onCreateOptionsMenu. It is null until then, as are
     * mtabLL, mloginRIV and the mupTab*IV views found inside it, so code using them must run after
     * menu creation.
     */
    private View mcustomMenu;
    private LinearLayout mtabLL;
    private RoundImageView mloginRIV;
    private ViewPager mTabPager;
    private TabPagerAdapter mpagerAdapter;
    private ArrayList<View> mwebList;
    private ImageView mTab1, mTab2, mTab3,mTab4; //四个导航栏按钮
    /**
     * Underline indicators of the three action-bar sub-tabs; the selected one gets mtitleColor as
     * its background and the other two get 0.
     */
    private ImageView mupTab1IV, mupTab2IV, mupTab3IV;
    private WebView mdiscoveryWV;
    private LoginView mloginView;
    private IMConversationListView mmessageView;
    /**
     * One flag per page index 0 to 5, true once that page has loaded its content. Index 5 is set
     * by the IM login callback rather than by onPageSelected, and cleared again on logout or
     * kickout.
     */
    private ArrayList<Boolean> mwebInitList;
    private ImageView mmessageIndicator;

    /**
     * Start URLs for page indices 0 to 4 only; the message page has no URL, so it must never be
     * looked up here.
     */
    private ArrayList<String> mwebUrlList;
    /**
     * Page that was selected before the current change; onPageSelected reads it to un-highlight
     * the old bottom tab and then overwrites it.
     */
    private int mcurIndex = 0;
    /**
     * mtitleColor marks the selected tab text and underline, mtitleUnColor the unselected ones.
     */
    private int mtitleColor, mtitleUnColor;
    private Timer mtimer;
    private ConfigureService mcs;
    private StorageService mss;
    /**
     * Request codes passed to startActivityForResult; onActivityResult acts only on INTENT_USER
     * and the chat code.
     */
    private final int INTENT_LOGIN = 0, INTENT_WRITE = 1, INTENT_USER = 2;
    private LinearLayout mrootLayout,mtabLayout;
    /**
     * Pages in pager order. Indices must match the *INDEX constants, and for 0 to 4 also mwebList;
     * this holds because onCreate appends both lists in the same order.
     */
    private ArrayList<View> mpageViews = new ArrayList<View>();
    /**
     * Time in milliseconds of the last back press that showed the exit hint; starting at 0 makes
     * the first press always show it.
     */
    private long mexitTime = 0;
    /**
     * Page tags read by TabPagerAdapter.getItemPosition: CHANGETAG pages are dropped and
     * re-created after notifyDataSetChanged, while NOCHANGETAG pages keep their place.
     */
    private final String NOCHANGETAG = "NOCHANGE";
    private final String CHANGETAG = "CHANGE";
    /**
     * Page indices in pager order; the bottom tabs cover 0 to 2 as one group, then 3, 4 and 5.
     */
    private final int HOTINDEX = 0, NEWINDEX = 1, TOPICINDEX = 2, CHANNELINDEX = 3, DISCOVERYINDEX = 4, MESSAGEINDEX = 5;

    private LocationService mls;

    /**
     * Security key as last seen by this activity; null means logged out. onRestart compares it
     * with the stored value to detect a change made in another screen.
     */
    private String msecurityKey = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        GlobalConfigure gc = GlobalConfigure.getInstance();
        mcs = gc.getConfigureService();
        mss = gc.getStorageService();
        msecurityKey = mcs.getSecurityKey();
        mtitleUnColor = getResources().getColor(R.color.actionbar_title_color);
        mtitleColor = getResources().getColor(R.color.blue_style);
        mrootLayout = (LinearLayout) findViewById(R.id.main_layout);
        mtabLayout = (LinearLayout) findViewById(R.id.tab_layout);

        mTabPager = (ViewPager) findViewById(R.id.tabpager);
        //设置页面切换时的监听器
        mTabPager.setOnPageChangeListener(new MyOnPageChangeListener());

        mTab1 = (ImageView) findViewById(R.id.view_trend);
        mTab1.setImageDrawable(getResources().getDrawable(R.drawable.img_trend));
        TextView trendTV = (TextView) findViewById(R.id.text_trend);
        // The trend tab text starts highlighted to match page 0, which is shown first.
        trendTV.setTextColor(mtitleColor);

        mTab2 = (ImageView) findViewById(R.id.view_channel);
        mTab3 = (ImageView) findViewById(R.id.view_discovery);
        mTab4 = (ImageView) findViewById(R.id.view_message);


        /**
         * 对应页面
         */
        ((LinearLayout) findViewById(R.id.trend_layout)).setOnClickListener(new MyOnClickListener(0));
        ((LinearLayout) findViewById(R.id.channel_layout)).setOnClickListener(new MyOnClickListener(1));
        ((LinearLayout) findViewById(R.id.discovery_layout)).setOnClickListener(new MyOnClickListener(2));
        ((LinearLayout) findViewById(R.id.message_layout)).setOnClickListener(new MyOnClickListener(3));

        mmessageIndicator=(ImageView)findViewById(R.id.message_hint_imageView);
        mmessageIndicator.setVisibility(View.INVISIBLE);

        // The discovery page is a layout that contains a WebView; the layout goes into the pager,
        // and the inner WebView goes into mwebList.
        View discovery_view = LayoutInflater.from(this).inflate(R.layout.discovery_web_page, null);
        discovery_view.setTag(NOCHANGETAG);
        // Both candidate views for page 5 are created up front and tagged CHANGETAG, so
        // checkIMView can swap them later and the pager will re-create the page.
        mmessageView=new IMConversationListView(this);
        mmessageView.setListener(new IMMessageListener());
        mmessageView.setTag(CHANGETAG);
        mloginView=new LoginView(this);
        mloginView.setTag(CHANGETAG);
        mwebList = new ArrayList<>();
        mwebInitList = new ArrayList<>();
        // Six flags, one per page, all starting as not loaded.
        for (int i = 0; i < 6; i++) {
            mwebInitList.add(false);
        }
        mwebUrlList = new ArrayList<>();
        mwebUrlList.add("file:///android_asset/phpwind-native-h5/dynamic_hot.html");
        mwebUrlList.add("file:///android_asset/phpwind-native-h5/dynamic_new.html");
        mwebUrlList.add("file:///android_asset/phpwind-native-h5/dynamic_my.html");
        mwebUrlList.add("file:///android_asset/phpwind-native-h5/forumsCategory.html");
        mwebUrlList.add("file:///android_asset/phpwind-native-h5/find.html");
        // Only the hot page loads at startup; the other three are built empty and load when first
        // selected.
        buildPullWebView(mwebUrlList.get(HOTINDEX), HOTINDEX, true);
        buildPullWebView(mwebUrlList.get(NEWINDEX), NEWINDEX, false);
        buildPullWebView(mwebUrlList.get(TOPICINDEX), TOPICINDEX, false);
        buildPullWebView(mwebUrlList.get(CHANNELINDEX), CHANNELINDEX, false);

        // Index 4 of mwebList holds a bare WebView rather than a pull-to-refresh wrapper;
        // onKeyDown and onPageSelected rely on that distinction.
        WebView wview = (WebView) discovery_view.findViewById(R.id.discovery_web);
        initWebView(wview);
        mwebList.add(wview);
        mdiscoveryWV = wview;


        mpageViews.add(discovery_view);
        // Page 5 depends on the key at creation time: the conversation list when logged in,
        // otherwise the login prompt.
        if (msecurityKey!=null) {
            mpageViews.add(mmessageView);
            // When the configured first page value is 4, IM sign-in starts here instead of waiting
            // for page 5 to be selected.
            if(gc.getFirstPage()==4){
                mmessageView.signIn();
            }
        } else {
            mpageViews.add(mloginView);
        }


        mpagerAdapter = new TabPagerAdapter();
        mTabPager.setAdapter(mpagerAdapter);

        // Starts the shared background thread manager; GlobalConfigure.close in onDestroy shuts
        // the shared services down.
        GlobalConfigure.getInstance().getBackThreadManager().start();
        mls = new LocationService(this);

        Toolbar actionbar=(Toolbar)findViewById(R.id.actionBar);
        setSupportActionBar(actionbar);
    }

    @Override
    protected void onStart(){
        // Location updates run only while the activity is visible: activated here and deactivated
        // in onStop.
        mls.activate();
        super.onStart();
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    protected void onStop(){
        mls.deactivate();
        super.onStop();
    }

    @Override
    protected void onRestart() {
        String securityKey=mcs.getSecurityKey();
        // Three cases: both keys null (still logged out); exactly one null or the keys differ
        // (login, logout or account switch); equal non-null keys. The equals call is reached only
        // when both keys are non-null, because the earlier operands catch every case with a null.
        if(msecurityKey==null&&securityKey==null){
            super.onRestart();
        }else if((msecurityKey==null&&securityKey!=null)||(msecurityKey!=null&&securityKey==null)||!msecurityKey.equals(securityKey)){
            // The cache is updated before the avatar and page 5 are refreshed, because both read
            // msecurityKey.
            msecurityKey=securityKey;
            loadLoginPortrait();
            checkIMView();
            // Signs in right away only when the message page is on screen. Otherwise the flag is
            // still false, so onPageSelected signs in when the page is next selected.
            if(msecurityKey!=null&&!mwebInitList.get(MESSAGEINDEX)) {
                if (mTabPager.getCurrentItem()==MESSAGEINDEX) {
                    mmessageView.signIn();
                }
            }
            // Pages 2 and 3 are reloaded on every key change and marked loaded, so onPageSelected
            // does not load them a second time.
            PullToRefreshWebView v = (PullToRefreshWebView) mwebList.get(TOPICINDEX);
            v.getRefreshableView().loadUrl(mwebUrlList.get(TOPICINDEX));
            mwebInitList.set(TOPICINDEX,true);
            PullToRefreshWebView cv = (PullToRefreshWebView) mwebList.get(CHANNELINDEX);
            cv.getRefreshableView().loadUrl(mwebUrlList.get(CHANNELINDEX));
            mwebInitList.set(CHANNELINDEX,true);
            super.onRestart();
        }else{
            super.onRestart();
        }
        // Refreshes the conversation list on every restart while logged in, whichever branch ran
        // above.
        if(msecurityKey!=null){
            mmessageView.fresh();
        }
    }

    @Override
    protected void onDestroy(){
        // The timer exists only once onCreateOptionsMenu has run, hence the null check.
        if (mtimer != null) {
            mtimer.cancel();
        }
        mmessageView.close();
        mls.close();
        GlobalConfigure.getInstance().close();
        super.onDestroy();
    }

    /**
     * Wraps a WebView in a pull-from-top refresh view whose refresh reloads url, then appends it
     * to mwebList and mpageViews. It loads url now, and sets the index flag, only when isInit is
     * true. Callers must build pages in index order, because the page's position comes from the
     * append order.
     */
    private void buildPullWebView(String url, int index, boolean isInit) {
        // 初始化PullToRefreshWebView
        PullToRefreshWebView pview = new PullToRefreshWebView(this, PullToRefreshBase.Mode.PULL_FROM_START,
                PullToRefreshBase.AnimationStyle.FLIP);
        pview.setOnRefreshListener(new PullToRefreshWebViewListener(url));

        // 设置Header和Footer的下拉、释放、正在加载的Label
        pview.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.pull_begin));
        pview.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.pull_end));
        pview.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.pull_refreshing));

        WebView wview = pview.getRefreshableView();
        initWebView(wview);
        mwebList.add(pview);
        if (isInit) {
            wview.loadUrl(url);
            mwebInitList.set(index,true);
        }
        pview.setTag(NOCHANGETAG);
        mpageViews.add(pview);
    }

    /**
     * Gives v the link-routing client and exposes a MainJavaInterface to page scripts under the
     * name NativeInterface; scripts can reach that object only because JavaScript is enabled.
     */
    private void initWebView(WebView v){
        v.setWebViewClient(new MyWebViewClient());
        v.getSettings().setJavaScriptEnabled(true);
        v.addJavascriptInterface(new MainJavaInterface(this, v), "NativeInterface");
        v.setVerticalScrollBarEnabled(true); // 设置可以出现垂直滚动条
        v.setHorizontalScrollBarEnabled(true); // 设置可以出现水平滚动条
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Replaces the standard action bar contents with a full-size custom view holding the
        // avatar, the write button and the three sub-tabs.
        ActionBar bar=getSupportActionBar();

        bar.setHomeButtonEnabled(false);
        bar.setDisplayShowCustomEnabled(true);

        mcustomMenu=LayoutInflater.from(this).inflate(R.layout.main_menu, null);
        ActionBar.LayoutParams lp=new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.MATCH_PARENT);
        bar.setCustomView(mcustomMenu, lp);
        mtabLL=(LinearLayout)mcustomMenu.findViewById(R.id.tab_LinearLayout);
        mloginRIV = (RoundImageView) mcustomMenu.findViewById(R.id.login_imageView);
        mloginRIV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Uses the cached key: logged-in users go to their settings, with INTENT_USER so a
                // logout there is handled in onActivityResult.
                if (msecurityKey!=null) {
                    //启动个人设置界面
                    Intent user_intent = new Intent(MainActivity.this, UserActivity.class);
                    startActivityForResult(user_intent, INTENT_USER);
                } else {
                    //跳转至登录界面
                    Intent login_intent = new Intent(MainActivity.this, LoginActivity.class);
                    startActivityForResult(login_intent, INTENT_LOGIN);
                }
            }
        });
        ImageView writeIV = (ImageView) mcustomMenu.findViewById(R.id.write_imageView);
        writeIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the stored key on each click instead of msecurityKey, so it sees a login
                // that onRestart has not yet picked up.
                String securityKey=mcs.getSecurityKey();
                if (securityKey == null) {
                    //跳转至登录界面
                    Intent login_intent = new Intent(MainActivity.this, LoginActivity.class);
                    startActivityForResult(login_intent, INTENT_LOGIN);
                } else {
                    //跳转至发帖界面
                    Intent write_intent = new Intent(MainActivity.this, PostActivity.class);
                    startActivityForResult(write_intent, INTENT_WRITE);
                }
            }
        });
        mupTab1IV = (ImageView) mcustomMenu.findViewById(R.id.tab_hot_imageView);
        mupTab2IV = (ImageView) mcustomMenu.findViewById(R.id.tab_news_imageView);
        mupTab3IV = (ImageView) mcustomMenu.findViewById(R.id.tab_topic_imageView);

        RelativeLayout r1 = (RelativeLayout) mcustomMenu.findViewById(R.id.hot_RelativeLayout);
        r1.setOnClickListener(new TrendTabListener(HOTINDEX));
        RelativeLayout r2 = (RelativeLayout) mcustomMenu.findViewById(R.id.news_RelativeLayout);
        r2.setOnClickListener(new TrendTabListener(NEWINDEX));
        RelativeLayout r3 = (RelativeLayout) mcustomMenu.findViewById(R.id.topic_RelativeLayout);
        r3.setOnClickListener(new TrendTabListener(TOPICINDEX));
        // Page 0 starts selected, so its underline is painted here before any page change occurs.
        mupTab1IV.setBackgroundColor(getResources().getColor(R.color.blue_style));

        // Shows the avatar now, then again after one second; the Timer fires on its own thread, so
        // the update is posted back with runOnUiThread.
        loadLoginPortrait();
        TimerTask task = new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        loadLoginPortrait();
                    }
                });
            }
        };
        // If the menu is created again, the pending refresh from the earlier call is cancelled
        // before a new timer is made.
        if (mtimer != null) {
            mtimer.cancel();
        }
        mtimer = new Timer();
        mtimer.schedule(task, 1000);

        // The configured first page is 1-based: values 1 to 6 map to pages 0 to 5, and anything
        // else falls back to page 0. For example, 5 gives page 4 and 7 gives page 0.
        int index=GlobalConfigure.getInstance().getFirstPage();
        if(index>MESSAGEINDEX+1||index<HOTINDEX+1){
            index=HOTINDEX;
        }else{
            index-=1;
        }
        mTabPager.setCurrentItem(index);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item){
        // Group 99, item 0 calls remove() on the conversation-list adapter entry at the
        // long-pressed row; every other item falls through to the default handling.
        if(item.getGroupId()==99&&item.getItemId()==0){
            AdapterView.AdapterContextMenuInfo menuInfo=(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            (mmessageView.madapter.getItem(menuInfo.position)).remove();
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        // Finds the current page's WebView. Page 4 is stored as a bare WebView and pages 0 to 3 as
        // pull-to-refresh wrappers; page 5 lies beyond mwebList, so wv stays null there.
        int tabID = mTabPager.getCurrentItem();
        WebView wv=null;
        if(tabID<mwebList.size()) {
            if(tabID==DISCOVERYINDEX) {
                wv = (WebView) mwebList.get(tabID);
            }else{
                PullToRefreshWebView pv = (PullToRefreshWebView) mwebList.get(tabID);
                wv = pv.getRefreshableView();
            }
        }

        // Back first walks the current WebView's history. With no history, a press more than 2000
        // ms after the last hint only shows the hint again, and a quicker second press exits.
        if (keycode == KeyEvent.KEYCODE_BACK) {
            if (wv!=null&& wv.canGoBack()) {
                wv.goBack(); // goBack()表示返回webView的上一页面
                return true;
            }else{
                long curTime = System.currentTimeMillis();
                // Example: a hint shown at t=10000 sets mexitTime to 10000. A press at 11500 gives
                // 1500, which is not over 2000, so it reaches super and the activity closes. A
                // press at 12500 shows the hint again.
                if ((curTime - mexitTime) > 2000) {
                    Toast.makeText(this, R.string.exit_app_hint, Toast.LENGTH_SHORT).show();
                    mexitTime = curTime;
                    return true;
                }
            }
        }
        return super.onKeyDown(keycode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The chat's request code is passed through to the conversation list unchanged.
        switch (requestCode) {
            // Results from chat screens are handed to the conversation list together with their
            // result code.
            case IMConversationListView.CHAT_REQUEST:
                mmessageView.result(resultCode, intent);
                break;
            // If the user logged out in the settings screen, the IM session is closed and page 5
            // is marked unloaded. Swapping page 5 itself is left to onRestart.
            case INTENT_USER:
                String securityKey=mcs.getSecurityKey();
                if(securityKey==null) {
                    mmessageView.signOut();
                    mwebInitList.set(MESSAGEINDEX, false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keeps page 5 in step with msecurityKey by swapping the login prompt and the conversation
     * list. Removing one view and adding the other puts the new view at the end, which is index 5
     * because the list always holds six pages. Their CHANGETAG makes the pager replace the page
     * after notifyDataSetChanged.
     */
    private void checkIMView(){
        if(msecurityKey!=null){
            if(mpageViews.get(MESSAGEINDEX).getClass().equals(LoginView.class)){
                mpageViews.remove(mloginView);
                mpageViews.add(mmessageView);
                mpagerAdapter.notifyDataSetChanged();
            }
        }else{
            if(mpageViews.get(MESSAGEINDEX).getClass().equals(IMConversationListView.class)){
                mpageViews.remove(mmessageView);
                mpageViews.add(mloginView);
                mpagerAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Resolves the theme's actionBarSize to pixels, falling back to 100 when the attribute does
     * not resolve.
     */
    private int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int actionBarHeight = 100;
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
                    getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }

    /**
     * Picks the action-bar avatar. With no key or no login user it shows the logged-out image.
     * Otherwise it uses the stored portrait file if its path is set and the file decodes, and the
     * generic logged-in image if not. Before onCreateOptionsMenu has set mloginRIV it does
     * nothing.
     */
    private void loadLoginPortrait() {
        if (mloginRIV != null) {
            String loginUser = mcs.getLoginUser();
            if (msecurityKey!=null&&loginUser != null) {
                UserInfo ui = mss.getUserInfo(loginUser);
                if (ui.userPortrait == null||ui.userPortrait.isEmpty()) {
                    mloginRIV.setImageResource(R.drawable.img_login);
                } else {
                    Bitmap portrait = BitmapFactory.decodeFile(ui.userPortrait);
                    if(portrait!=null) {
                        mloginRIV.setImageDrawable(new BitmapDrawable(getResources(), portrait));
                    }else{
                        mloginRIV.setImageResource(R.drawable.img_login);
                    }
                }
            } else {
                mloginRIV.setImageResource(R.drawable.img_unlogin);
            }
        }
    }

    private void showMessageIndicator(){
        mmessageIndicator.setVisibility(View.VISIBLE);
    }

    private void hideMessageIndicator(){
        mmessageIndicator.setVisibility(View.INVISIBLE);
    }

    /**
     * Object each WebView exposes to page script as NativeInterface; the view argument is accepted
     * but only the activity is passed on.
     */
    public class MainJavaInterface extends JavaInterface {
        public MainJavaInterface(Activity activity, WebView view) {
            super(activity);
        }

        /**
         * Callable from page script as NativeInterface.publishPost(). It opens the post screen
         * only when the inherited checkLogin returns true, and uses plain startActivity, so no
         * INTENT_WRITE result comes back.
         */
        @JavascriptInterface
        public void publishPost() {
            if(checkLogin()) {
                //跳转至发帖界面
                Intent write_intent = new Intent(mactivity, PostActivity.class);
                MainActivity.this.startActivity(write_intent);
            }
        }
    }

    /**
     * Page 5 while logged out. Its button opens the login screen without a request code, so a
     * successful login is picked up by onRestart when this activity returns.
     */
    private class LoginView extends LinearLayout{
        private Context mcontext;
        private Button loginBn;
        public LoginView(Context context){
            super(context);
            mcontext=context;
            init();
        }

        protected void init() {
            LayoutInflater inflater = (LayoutInflater) mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.im_login_hint_view, this);

            loginBn=(Button)findViewById(R.id.login_button);
            loginBn.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(MainActivity.this,LoginActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Sends an action-bar sub-tab click to its page; the three sub-tabs map directly to pages 0, 1
     * and 2.
     */
    private class TrendTabListener implements View.OnClickListener {
        private int mtabNum;

        public TrendTabListener(int tabNum) {
            mtabNum = tabNum;
        }

        @Override
        public void onClick(View v) {
            mTabPager.setCurrentItem(mtabNum);
        }
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        // 以下是在主线程运行，需要交互的任务放在这里
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links to bundled asset pages stay in this WebView, and every other URL is handed to
            // whichever app handles ACTION_VIEW. If none exists, the click is silently dropped.
            if (isAssetPage(url)) {
                view.loadUrl(url);
            } else {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    // 没有可以打开该链接的应用
                }
            }
            // Always returns true, so the WebView never follows a link on its own; loading happens
            // only through the branches above.
            return true;
        }

        private boolean isAssetPage(String url) {
            if (url == null) {
                return false;
            }
            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            return "file".equalsIgnoreCase(uri.getScheme()) && path != null
                    && path.startsWith("/android_asset/") && !path.contains("..");
        }


        @Override
        public void onPageFinished(WebView view, String url) {
            // Only the discovery page receives the location. JSONObject.quote wraps the text in
            // quotes and escapes it, so the location cannot end the JS string early; a null
            // location becomes the text "null".
            if (view == mdiscoveryWV) {
                LocationService.LocationInfo li=LocationService.getLocation();
                // 位置文本作为JS字符串字面量转义后传入
                view.loadUrl("javascript:init(" + JSONObject.quote(String.valueOf(li.location)) + ")");
            }
        }
    }

    /**
     * Reloads the page's fixed start URL on pull, not whatever page the WebView has since
     * navigated to.
     */
    private class PullToRefreshWebViewListener implements PullToRefreshBase.OnRefreshListener<WebView> {
        private String murl;

        public PullToRefreshWebViewListener(String url) {
            murl = url;
        }

        @Override
        public void onRefresh(PullToRefreshBase<WebView> refreshView) {
            WebView v = refreshView.getRefreshableView();
            v.loadUrl(murl);
        }
    }

    private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        /**
         * Highlights the underline and text of sub-tab tabID (0 to 2) and clears the other two;
         * any other tabID changes nothing.
         */
        private void setTrendTabStatus(int tabID) {
            if (tabID == 0) {
                mupTab1IV.setBackgroundColor(mtitleColor);
                TextView tablet1 = (TextView) mcustomMenu.findViewById(R.id.tab_hot);
                tablet1.setTextColor(mtitleColor);
                TextView tablet2 = (TextView) mcustomMenu.findViewById(R.id.tab_news);
                tablet2.setTextColor(mtitleUnColor);
                TextView tablet3 = (TextView) mcustomMenu.findViewById(R.id.tab_topic);
                tablet3.setTextColor(mtitleUnColor);
                mupTab2IV.setBackgroundColor(0);
                mupTab3IV.setBackgroundColor(0);
            } else if (tabID == 1) {
                mupTab2IV.setBackgroundColor(mtitleColor);
                TextView tablet1 = (TextView) mcustomMenu.findViewById(R.id.tab_hot);
                tablet1.setTextColor(mtitleUnColor);
                TextView tablet2 = (TextView) mcustomMenu.findViewById(R.id.tab_news);
                tablet2.setTextColor(mtitleColor);
                TextView tablet3 = (TextView) mcustomMenu.findViewById(R.id.tab_topic);
                tablet3.setTextColor(mtitleUnColor);
                mupTab1IV.setBackgroundColor(0);
                mupTab3IV.setBackgroundColor(0);
            } else if (tabID == 2) {
                mupTab3IV.setBackgroundColor(mtitleColor);
                TextView tablet1 = (TextView) mcustomMenu.findViewById(R.id.tab_hot);
                tablet1.setTextColor(mtitleUnColor);
                TextView tablet2 = (TextView) mcustomMenu.findViewById(R.id.tab_news);
                tablet2.setTextColor(mtitleUnColor);
                TextView tablet3 = (TextView) mcustomMenu.findViewById(R.id.tab_topic);
                tablet3.setTextColor(mtitleColor);
                mupTab1IV.setBackgroundColor(0);
                mupTab2IV.setBackgroundColor(0);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Lazily loads a page on its first selection. Page 4 is a bare WebView and pages 0 to
            // 3 are wrappers, while page 5 only starts IM sign-in.
            if (!mwebInitList.get(position)) {
                if (position == DISCOVERYINDEX) {
                    WebView v = (WebView) mwebList.get(position);
                    v.loadUrl(mwebUrlList.get(position));
                    mwebInitList.set(position,true);
                }else if(position==MESSAGEINDEX){
                    if(msecurityKey!=null) {
                        mmessageView.signIn();
                    }
                }
                else {
                    PullToRefreshWebView pv = (PullToRefreshWebView) mwebList.get(position);
                    WebView v = pv.getRefreshableView();
                    v.loadUrl(mwebUrlList.get(position));
                    mwebInitList.set(position,true);
                }
            }
            // Highlights the new bottom tab and un-highlights the one for mcurIndex. Pages 0 to 2
            // share the trend tab, so moving among them keeps it selected and only changes the
            // sub-tab.
            switch (position) {
                case HOTINDEX:
                case NEWINDEX:
                case TOPICINDEX: {
                    mtabLL.setVisibility(View.VISIBLE);
                    mTab1.setImageDrawable(getResources().getDrawable(R.drawable.img_trend));
                    TextView t1 = (TextView) findViewById(R.id.text_trend);
                    t1.setTextColor(mtitleColor);
                    if (mcurIndex == CHANNELINDEX) {
                        mTab2.setImageDrawable(getResources().getDrawable(R.drawable.img_channel_unselected));
                        TextView t2 = (TextView) findViewById(R.id.text_channel);
                        t2.setTextColor(mtitleUnColor);
                    } else if (mcurIndex == DISCOVERYINDEX) {
                        mTab3.setImageDrawable(getResources().getDrawable(R.drawable.img_discovery_unselected));
                        TextView t3 = (TextView) findViewById(R.id.text_discovery);
                        t3.setTextColor(mtitleUnColor);
                    } else if (mcurIndex == MESSAGEINDEX) {
                        mTab4.setImageDrawable(getResources().getDrawable(R.drawable.img_message_unselected));
                        TextView t4 = (TextView) findViewById(R.id.text_message);
                        t4.setTextColor(mtitleUnColor);
                    }
                    setTrendTabStatus(position);
                    break;
                }
                // The sub-tab row is hidden on every page outside the trend group.
                case CHANNELINDEX: {
                    mtabLL.setVisibility(View.INVISIBLE);
                    mTab2.setImageDrawable(getResources().getDrawable(R.drawable.img_channel));
                    TextView t2 = (TextView) findViewById(R.id.text_channel);
                    t2.setTextColor(mtitleColor);
                    if (mcurIndex == HOTINDEX | mcurIndex == NEWINDEX | mcurIndex == TOPICINDEX) {
                        mTab1.setImageDrawable(getResources().getDrawable(R.drawable.img_trend_unselected));
                        TextView t1 = (TextView) findViewById(R.id.text_trend);
                        t1.setTextColor(mtitleUnColor);
                    } else if (mcurIndex == DISCOVERYINDEX) {
                        mTab3.setImageDrawable(getResources().getDrawable(R.drawable.img_discovery_unselected));
                        TextView t3 = (TextView) findViewById(R.id.text_discovery);
                        t3.setTextColor(mtitleUnColor);
                    } else if (mcurIndex == MESSAGEINDEX) {
                        mTab4.setImageDrawable(getResources().getDrawable(R.drawable.img_message_unselected));
                        TextView t4 = (TextView) findViewById(R.id.text_message);
                        t4.setTextColor(mtitleUnColor);
                    }
                    break;
                }
                case DISCOVERYINDEX: {
                    mtabLL.setVisibility(View.INVISIBLE);
                    mTab3.setImageDrawable(getResources().getDrawable(R.drawable.img_discovery));
                    TextView t3 = (TextView) findViewById(R.id.text_discovery);
                    t3.setTextColor(mtitleColor);
                    if ((mcurIndex == HOTINDEX | mcurIndex == NEWINDEX | mcurIndex == TOPICINDEX)) {
                        mTab1.setImageDrawable(getResources().getDrawable(R.drawable.img_trend_unselected));
                        TextView t1 = (TextView) findViewById(R.id.text_trend);
                        t1.setTextColor(mtitleUnColor);
                    } else if (mcurIndex == CHANNELINDEX) {
                        mTab2.setImageDrawable(getResources().getDrawable(R.drawable.img_channel_unselected));
                        TextView t2 = (TextView) findViewById(R.id.text_channel);
                        t2.setTextColor(mtitleUnColor);
                    } else if (mcurIndex == MESSAGEINDEX) {
                        mTab4.setImageDrawable(getResources().getDrawable(R.drawable.img_message_unselected));
                        TextView t4 = (TextView) findViewById(R.id.text_message);
                        t4.setTextColor(mtitleUnColor);
                    }
                    break;
                }
                case MESSAGEINDEX: {
                    mtabLL.setVisibility(View.INVISIBLE);
                    mTab4.setImageDrawable(getResources().getDrawable(R.drawable.img_message));
                    TextView t4 = (TextView) findViewById(R.id.text_message);
                    t4.setTextColor(mtitleColor);
                    if ((mcurIndex == HOTINDEX | mcurIndex == NEWINDEX | mcurIndex == TOPICINDEX)) {
                        mTab1.setImageDrawable(getResources().getDrawable(R.drawable.img_trend_unselected));
                        TextView t1 = (TextView) findViewById(R.id.text_trend);
                        t1.setTextColor(mtitleUnColor);
                    } else if (mcurIndex == CHANNELINDEX) {
                        mTab2.setImageDrawable(getResources().getDrawable(R.drawable.img_channel_unselected));
                        TextView t2 = (TextView) findViewById(R.id.text_channel);
                        t2.setTextColor(mtitleUnColor);
                    } else if (mcurIndex == DISCOVERYINDEX) {
                        mTab3.setImageDrawable(getResources().getDrawable(R.drawable.img_discovery_unselected));
                        TextView t3 = (TextView) findViewById(R.id.text_discovery);
                        t3.setTextColor(mtitleUnColor);
                    }
                    break;
                }
            }
            // Updated last, because the branches above still need the previous page.
            mcurIndex = position;
        }
    }


    /**
     * Serves the views in mpageViews. Only CHANGETAG pages are replaced on notifyDataSetChanged,
     * which is how the page 5 swap reaches the screen.
     */
    private class TabPagerAdapter extends PagerAdapter {
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return mpageViews.size();
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(mpageViews.get(position));
            return mpageViews.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // The cast assumes every page has a String tag; onCreate and buildPullWebView tag each
            // page they create.
            View v = (View) object;
            if (((String) v.getTag()).equals(CHANGETAG)) {
                return POSITION_NONE;
            } else {
                return super.getItemPosition(object);
            }
        }

    }

    /**
     * Bottom tab numbers 0 to 3 map to pages 0, 3, 4 and 5: the trend tab opens the hot page, and
     * the others skip past the three trend pages by adding 2.
     */
    private class MyOnClickListener implements View.OnClickListener {
        private int index = 0;

        public MyOnClickListener(int i) {
            index = i;
        }

        public void onClick(View v) {
            if (index == 0) {
                mTabPager.setCurrentItem(HOTINDEX);
            } else {
                mTabPager.setCurrentItem(index + 2);
            }
        }
    }

    /**
     * Callbacks from the conversation list: the unread dot follows the new-message state, and the
     * page 5 flag follows the IM session.
     */
    private class IMMessageListener implements IMConversationListListener{
        @Override
        public void hasNewMessage(){
            showMessageIndicator();
        }

        @Override
        public void hasNoneMessage(){
            hideMessageIndicator();
        }

        @Override
        public void loginResult(boolean isLogin,String reason) {
            // A successful login marks page 5 as loaded, while a failure shows the reason and
            // leaves the flag false, so selecting the page signs in again.
            if(isLogin) {
                if(!mwebInitList.get(MESSAGEINDEX)) {
                    mwebInitList.set(MESSAGEINDEX,true);
                }
            }else{
                Toast.makeText(MainActivity.this,getResources().getString(R.string.im_login_failed)+":"+reason,Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void kickout() {
            // After a kickout the page is marked unloaded, so onPageSelected signs in again the
            // next time page 5 is shown.
            mwebInitList.set(MESSAGEINDEX,false);
        }
    }
}
