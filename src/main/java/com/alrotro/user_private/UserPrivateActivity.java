/*
 * Shows one bundled HTML page from the app's assets in a WebView with JavaScript enabled and a
 * native bridge exposed to the page as NativeInterface. The caller names the page, title and
 * optional string arguments in intent extras, which initWebView reads during onCreate. When a page
 * finishes loading, the WebView client calls the page's JavaScript init() with those arguments.
 * Link clicks are either handled by Utils.openOtherSite or loaded in the same WebView.
 */
package com.alrotro.user_private;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrotro.R;
import com.alrotro.background_service.JavaInterface;
import com.alrotro.common_utils.Utils;

public class UserPrivateActivity extends ActionBarActivity {
    // create need info
    public static final String HTMLFILE = "html_file";
    public static final String HTMLARGS = "html_args";
    public static final String HTMLTITLE = "title";

    private WebView mh5WV;
    private String mtitle;
    /**
     * Optional arguments for init(); stays null when the caller sent none.
     */
    private String margs[];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_private);

        // init view
        mh5WV = (WebView)findViewById(R.id.user_webView);
        mh5WV.setWebViewClient(new MyWebViewClient());
        mh5WV.getSettings().setJavaScriptEnabled(true);
        mh5WV.addJavascriptInterface(new JavaInterface(this), "NativeInterface");
        mh5WV.setVerticalScrollBarEnabled(true);
        mh5WV.setHorizontalScrollBarEnabled(true);
        initWebView();

        // menu
        Toolbar actionbar = (Toolbar)findViewById(R.id.actionBar);
        this.setSupportActionBar(actionbar);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar bar = getSupportActionBar();
        bar.setHomeButtonEnabled(false);
        bar.setDisplayShowCustomEnabled(true);
        View customMenu = LayoutInflater.from(this).inflate(R.layout.common_menu, null);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        bar.setCustomView(customMenu, lp);

        TextView title_textView = (TextView)customMenu.findViewById(R.id.title_textView);
        // mtitle was set by initWebView during onCreate, which runs before the options menu is
        // built.
        title_textView.setText(mtitle);
        ImageView back_imageView = (ImageView)customMenu.findViewById(R.id.back_imageView);
        back_imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED, null);
                finish();
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    private void initWebView() {
        Intent intent = getIntent();
        mtitle = intent.getStringExtra(HTMLTITLE);
        // A missing title becomes an empty string for the toolbar.
        if (mtitle == null) {
            mtitle = "";
        }
        String file = intent.getStringExtra(HTMLFILE);
        margs = intent.getStringArrayExtra(HTMLARGS);

        String path = "file:///android_asset/phpwind-native-h5/" + file + ".html";
        mh5WV.loadUrl(path);
    }

    // html WebViewClient
    private class MyWebViewClient extends WebViewClient{
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Both branches return true, which keeps navigation inside this WebView: either
            // openOtherSite handled the URL or it is loaded here.
            if (Utils.openOtherSite(UserPrivateActivity.this, view, url)) {
                return true;
            }
            view.loadUrl(url);
            return (true);
        }
        /**
         * Runs after every finished page, including pages reached through links, and calls init()
         * on each one.
         */
        public void onPageFinished(WebView view, String url)
        {
            if (margs == null) {
                mh5WV.loadUrl("javascript:init()");
            }
            else {
                // Each argument is escaped, wrapped in single quotes and followed by a comma, then
                // the last comma is dropped. Example: {"12","ab"} builds '12','ab', with its
                // trailing comma removed, so the page runs init('12','ab'). An empty array leaves
                // item empty and runs init().
                String item = "";
                for (String arg : margs) {
                    item += ("'" + Utils.escapeJs(arg) + "',");
                }
                if (item.length() > 1) {
                    item = item.substring(0, item.length() - 1);
                }

                mh5WV.loadUrl("javascript:init(" + item + ")");
            }
        }
    }
}
