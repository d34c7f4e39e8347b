/*
 * Checks MainActivity's pager and its JavaScript bridge by reading the WebViews straight out of
 * the activity. page() reaches the private page list by reflection, and each assertion compares
 * the URL a WebView last loaded through Robolectric's shadow. The first test marks every visited
 * page with about:blank so that a reload on a second visit would show up. The second takes the
 * activity through the lifecycle of a return from the post screen, and the third calls the bridge
 * object page 0 holds, before and after a login.
 */
package com.alrotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

import com.alrotro.user_login.LoginActivity;
import com.alrotro.user_post.PostActivity;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The main screen's tabs: each switches the pager to its page, which loads its H5 page the first
 * time only; and the bridge its pages call (NativeInterface).
 */
public class MainActivityTest extends AppTestSupport {
    /**
     * Asset folder of the bundled H5 pages; each tab's URL is this prefix plus the page's file
     * name.
     */
    private static final String H5 = "file:///android_asset/phpwind-native-h5/";

    private WebView page(MainActivity main, int index) throws Exception {
        // mwebList is private, so it is read by reflection; the cast to List<View> is unchecked,
        // and a missing field throws NoSuchFieldException, failing the test.
        Field field = MainActivity.class.getDeclaredField("mwebList");
        field.setAccessible(true);
        View page = ((List<View>) field.get(main)).get(index);
        // A page is either wrapped in a PullToRefreshWebView or is the WebView itself; only the
        // inner WebView has a load history.
        return page instanceof PullToRefreshWebView ? ((PullToRefreshWebView) page).getRefreshableView() : (WebView) page;
    }

    @Test
    public void tabsSwitchPagesThatLoadOnce() throws Exception {
        MainActivity main = start(MainActivity.class);
        idle();
        ViewPager pager = (ViewPager) main.findViewById(R.id.tabpager);
        assertEquals(H5 + "dynamic_hot.html", shadowOf(page(main, 0)).getLastLoadedUrl());
        // Page 1 has loaded nothing yet: pages load on their first visit, not when the screen
        // starts.
        assertNull(shadowOf(page(main, 1)).getLastLoadedUrl());

        int[] tabs = {R.id.news_RelativeLayout, R.id.topic_RelativeLayout, R.id.channel_layout, R.id.discovery_layout};
        String[] files = {"dynamic_new", "dynamic_my", "forumsCategory", "find"};
        // Tab i selects pager item i + 1, e.g. the third tab, channel_layout, gives item 3 and
        // forumsCategory.html.
        for (int i = 0; i < tabs.length; i++) {
            click(main, tabs[i]);
            assertEquals(i + 1, pager.getCurrentItem());
            assertEquals(H5 + files[i] + ".html", shadowOf(page(main, i + 1)).getLastLoadedUrl());
            page(main, i + 1).loadUrl("about:blank"); // to see whether it loads again
        }
        click(main, R.id.message_layout);
        assertEquals(5, pager.getCurrentItem());

        // Back to the first tab, then every tab again: each page's last URL must still be
        // about:blank, which it would not be had the tab loaded its file a second time.
        click(main, R.id.trend_layout);
        assertEquals(0, pager.getCurrentItem());
        for (int i = 0; i < tabs.length; i++) {
            click(main, tabs[i]);
            assertEquals("about:blank", shadowOf(page(main, i + 1)).getLastLoadedUrl());
        }
    }

    /** Back from another screen with the same login: the main screen restarts as it was. */
    @Test
    public void comingBackLoggedInFromAnotherScreen() throws Exception {
        loginAs("alice");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        click(main.get(), R.id.write_imageView);
        assertEquals(PostActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        // Leaving for PostActivity and coming back, taken through the same lifecycle steps the
        // system would use.
        main.pause().stop().restart().resume();
        assertFalse(main.get().isFinishing());
        assertEquals(H5 + "dynamic_hot.html", shadowOf(page(main.get(), 0)).getLastLoadedUrl());
    }

    /** The bridge as the pages call it: the site, the login, the faces, and writing a post. */
    @Test
    public void thePagesBridge() throws Exception {
        MainActivity main = start(MainActivity.class);
        // The bridge is fetched from page 0's WebView under the name the pages use,
        // NativeInterface.
        MainActivity.MainJavaInterface bridge = (MainActivity.MainJavaInterface) shadowOf(page(main, 0)).getJavascriptInterface("NativeInterface");
        assertEquals(site.baseUrl(), bridge.getWebSite());
        assertEquals("taodoll/smile.png", bridge.getFaceFile("[smile]"));
        // Logged out, the key is the empty string and writing a post sends the user to
        // LoginActivity instead.
        assertEquals("", bridge.getSecurityKey());
        bridge.publishPost();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The same bridge object answers for the new login with no restart, so it reads the login
        // at the time of each call.
        loginAs("alice");
        assertEquals(app.getConfigureService().getSecurityKey(), bridge.getSecurityKey());
        assertEquals(user("alice").uid, bridge.getUID());
        bridge.publishPost();
        assertEquals(PostActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
