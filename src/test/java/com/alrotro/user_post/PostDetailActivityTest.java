/*
 * Drives PostDetailActivity the way its page does. The main screen's JavaScript bridge opens it,
 * and the test then calls the detail screen's own bridge to supply what the page would send: the
 * title, the post numbers, the author uid and the collect state. Each native action is checked
 * through the javascript: URL the screen loads into its WebView, or through the site's stored data
 * for the reply and the praise. Private fields are read by reflection with field, which is how the
 * test reaches the sharing popup and the "more" menu's PopupMenu. The test ends with a right swipe
 * that finishes the screen.
 */
package com.alrotro.user_post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v7.widget.PopupMenu;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alrotro.AppTestSupport;
import com.alrotro.MainActivity;
import com.alrotro.R;
import com.alrotro.background_service.JavaInterface;

import org.junit.Test;

import java.lang.reflect.Field;

import standin.forum.ForumSite;

/**
 * A post opened from a page (openPostDetailActivity): a reply with text, a picture and a link,
 * praise, the author's replies only and all, collecting, sharing, and a swipe that closes it.
 */
public class PostDetailActivityTest extends AppTestSupport {

    @Test
    public void repliesPraisesCollectsSharesAndClosesOnASwipe() throws Exception {
        loginAs("alice");
        MainActivity main = start(MainActivity.class);
        ((JavaInterface) bridge(main)).openPostDetailActivity("read", new String[] {"3"});
        PostDetailActivity detail = (PostDetailActivity) next(main);
        WebView page = find(detail.getWindow().getDecorView(), WebView.class);
        // The detail screen shows the post through the bundled read.html page in the app's assets.
        assertEquals("file:///android_asset/phpwind-native-h5/read.html", shadowOf(page).getLastLoadedUrl());
        PostDetailActivity.MainJavaInterface js = (PostDetailActivity.MainJavaInterface) bridge(detail);
        js.setTitle("傍晚的西湖");
        // The two 3s come back later as the first two arguments of wind.collectThread, and the uid
        // set next comes back as the author in init(3 , 2).
        js.setPostInfo(new int[] {3, 3, 0});
        js.setUidInfo("2");
        js.setCollect(false);
        // Registers one app that handles text/plain ACTION_SEND, so the share list has exactly one
        // row, which is used at the end.
        ResolveInfo notes = new ResolveInfo();
        notes.activityInfo = new ActivityInfo();
        notes.activityInfo.packageName = "org.example.notes";
        notes.activityInfo.name = "org.example.notes.Share";
        notes.nonLocalizedLabel = "Notes";
        shadowOf(detail.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), notes);
        js.sharePostToAPP("傍晚的西湖", site.baseUrl() + "/index.php?c=read&tid=3");
        idle();
        // The sharing popup is found by its private field and closed again; the menu reopens the
        // same popup later.
        PopupWindow sharing = (PopupWindow) field(detail, "mpopupWindow");
        assertTrue(sharing.isShowing());
        sharing.dismiss();
        assertEquals("傍晚的西湖", ((TextView) detail.findViewById(R.id.title_textView)).getText().toString());

        click(detail, R.id.reply_textView);
        ((EditText) detail.findViewById(R.id.reply_editText)).setText("Lovely light");
        click(detail, R.id.camera_button);
        takePicture(detail, Color.BLUE);
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("link", site.baseUrl() + "/index.php?c=read&tid=1"));
        click(detail, R.id.link_button);
        click(detail, R.id.add_imageView);
        TextView title = (TextView) detail.findViewById(R.id.link_control).findViewById(R.id.title_textView);
        await(() -> title.getText().toString().endsWith("欢迎来到 Alrotro 社区"));
        click(detail, R.id.send_button);
        // The reply is sent to post 3 on the site and lands asynchronously, hence the wait.
        ForumSite.Post post = site.post(3);
        await(() -> post.replies.size() == 1);
        ForumSite.Reply reply = post.replies.get(0);
        // uid 1 is alice, the logged-in user. The reply carries the link's share markup after the
        // text, and the camera picture as its one attachment.
        assertEquals(1, reply.uid);
        assertTrue(reply.content, reply.content.startsWith("Lovely light[share="));
        assertEquals(1, reply.aids.size());
        // Once the site accepts the reply, the screen hands it to the page through
        // wind.addReplyToH5 with alice's uid and name.
        await(() -> shadowOf(page).getLastLoadedUrl().startsWith("javascript:wind.addReplyToH5('1' , 'alice' , "));
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("Lovely light[share="));

        click(detail, R.id.praise_button);
        await(() -> post.likes.contains(1));
        // The praise is stored on the site and the button is then disabled, so it can't be sent
        // twice.
        await(() -> !detail.findViewById(R.id.praise_button).isEnabled());

        PopupMenu more = more(detail);
        assertEquals(detail.getString(R.string.post_show_host), more.getMenu().getItem(0).getTitle());
        // The show-type item toggles. The first press loads init with the author's uid, 2, to show
        // only that author's replies; the second loads init without it to show all replies.
        more.getMenu().performIdentifierAction(R.id.show_type_menuItem, 0);
        assertEquals("javascript:init(3 , 2)", shadowOf(page).getLastLoadedUrl());
        more(detail).getMenu().performIdentifierAction(R.id.show_type_menuItem, 0);
        assertEquals("javascript:init(3 )", shadowOf(page).getLastLoadedUrl());
        more(detail).getMenu().performIdentifierAction(R.id.collect_menuItem, 0);
        assertEquals("javascript:wind.collectThread(3 , 3 , '', 'addCollect')", shadowOf(page).getLastLoadedUrl());
        // setCollect(true) flips the menu entry to cancel_collection, and the same item then sends
        // delCollect instead of addCollect.
        js.setCollect(true);
        more = more(detail);
        assertEquals(detail.getString(R.string.cancel_collection), more.getMenu().getItem(2).getTitle());
        more.getMenu().performIdentifierAction(R.id.collect_menuItem, 0);
        assertEquals("javascript:wind.collectThread(3 , 3 , '', 'delCollect')", shadowOf(page).getLastLoadedUrl());

        more(detail).getMenu().performIdentifierAction(R.id.share_menuItem, 0);
        assertTrue(sharing.isShowing());
        ListView targets = find((android.view.View) field(detail, "msharePW"), ListView.class);
        // Row 0 is the one app registered above; the started intent carries the URL and title
        // passed to sharePostToAPP.
        targets.performItemClick(null, 0, 0);
        Intent share = shadowOf(detail).getNextStartedActivity();
        assertEquals("org.example.notes.Share", share.getComponent().getClassName());
        assertEquals(site.baseUrl() + "/index.php?c=read&tid=3", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("傍晚的西湖", share.getStringExtra(Intent.EXTRA_TITLE));

        assertFalse(detail.isFinishing());
        swipeRight(detail);
        assertTrue(detail.isFinishing());
    }

    /** The "more" menu, opened. */
    private PopupMenu more(PostDetailActivity detail) throws Exception {
        click(detail, R.id.more_imageView);
        return (PopupMenu) field(field(detail, "mmpmListener"), "pm");
    }

    /**
     * getDeclaredField searches only the runtime class of target, not its superclasses, so each
     * name must be declared there; a missing name throws NoSuchFieldException.
     */
    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** A quick swipe from the left edge to the right over most of the screen. */
    private static void swipeRight(Activity activity) {
        // The gesture goes down at x 5, moves to mid-width, and goes up at width minus 5, all
        // within 20 ms at a third of the height, and is fed straight to the activity's
        // dispatchTouchEvent.
        int width = activity.getWindow().getDecorView().getWidth();
        long t = SystemClock.uptimeMillis();
        float y = activity.getWindow().getDecorView().getHeight() / 3f;
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, width / 2f, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, width - 5, y, 0));
    }
}
