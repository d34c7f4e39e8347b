/*
 * Opens each page screen the way the site's pages do, through the JavaScript bridge object fetched
 * with bridge(). It then checks the title and the javascript: call that starts each page's script.
 * Arguments passed to a screen come back quoted inside that call, e.g. {"2"} gives init('2'). The
 * posting tests end on the test site, whose list of posts is read from the end to find the one
 * just written.
 */
package com.alrotro.h5_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alrotro.AppTestSupport;
import com.alrotro.MainActivity;
import com.alrotro.R;
import com.alrotro.background_service.JavaInterface;
import com.alrotro.user_post.PostActivity;
import com.alrotro.user_private.UserPrivateActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.FutureTask;

import standin.forum.ForumSite;

/**
 * The pages that open in screens of their own: the user's pages (UserPrivateActivity) and a page
 * they open (CommonH5Activity), a forum's page with its write button, and a web page shared into
 * a forum.
 */
public class H5ActivityTest extends AppTestSupport {

    @Test
    public void aUserPageOpensAnotherPageInANewScreen() throws Exception {
        loginAs("alice");
        MainActivity main = start(MainActivity.class);
        click(main, R.id.login_imageView);
        Activity user = next(main);
        click(user, R.id.focus_friend_layout);
        UserPrivateActivity follows = (UserPrivateActivity) next(user);
        assertEquals(app.getString(R.string.focus_friend), ((TextView) follows.findViewById(R.id.title_textView)).getText().toString());
        WebView page = pageLoaded(follows);
        // With no arguments, the page is started by a bare init().
        assertEquals("javascript:init()", shadowOf(page).getLastLoadedUrl());
        // the page calls the bridge on a thread of the WebView's own
        JavaInterface js = (JavaInterface) bridge(follows);
        // The bridge's setTitle runs here on a thread other than the main one; get() waits for it
        // and rethrows anything it threw, and idle() lets the main thread run its pending work
        // before the title is checked.
        FutureTask<Void> title = new FutureTask<>(() -> js.setTitle("bob's friends"), null);
        new Thread(title).start();
        title.get();
        idle();
        // Here the activity's own title is checked; for CommonH5Activity below it is the
        // title_textView.
        assertEquals("bob's friends", follows.getTitle().toString());

        ((JavaInterface) bridge(follows)).openNewActivity("mySpace", new String[] {"2"});
        // openNewActivity with the name mySpace and the argument 2 opens a CommonH5Activity.
        CommonH5Activity space = (CommonH5Activity) next(follows);
        page = pageLoaded(space);
        assertEquals("javascript:init('2')", shadowOf(page).getLastLoadedUrl());
        ((JavaInterface) bridge(space)).setTitle("bob");
        idle();
        assertEquals("bob", ((TextView) space.findViewById(R.id.title_textView)).getText().toString());
    }

    @Test
    public void aForumPageWritesIntoItsForum() throws Exception {
        loginAs("alice");
        MainActivity main = start(MainActivity.class);
        ((JavaInterface) bridge(main)).openPostActivity("forum", new String[] {"3"}, "摄影天地", "3", "摄影天地");
        // The screen opened for forum 3 shows the forum's name as its title, and its page starts
        // with init('3').
        ForumPostActivity forum = (ForumPostActivity) next(main);
        assertEquals("摄影天地", ((TextView) forum.findViewById(R.id.title_textView)).getText().toString());
        assertEquals("javascript:init('3')", shadowOf(pageLoaded(forum)).getLastLoadedUrl());

        click(forum, R.id.write_imageView);
        PostActivity post = (PostActivity) next(forum);
        // The post screen opened by the write button already has the forum selected, shown by its
        // name.
        assertEquals("摄影天地", ((TextView) post.findViewById(R.id.select_page_TextView)).getText().toString());
        ((EditText) post.findViewById(R.id.post_edittext)).setText("Morning mist on the lake");
        click(post, R.id.post_ok);
        await(post::isFinishing);
        List<ForumSite.Post> posts = site.posts();
        // The newest post on the site went to forum 3 with the typed text.
        assertEquals(3, posts.get(posts.size() - 1).fid);
        assertEquals("Morning mist on the lake", posts.get(posts.size() - 1).content);
    }

    @Test
    public void aWebPageIsSharedIntoAForum() throws Exception {
        loginAs("alice");
        MainActivity main = start(MainActivity.class);
        String url = site.baseUrl() + "/index.php?c=read&tid=1";
        ((JavaInterface) bridge(main)).wapShareActivity(url, new String[0], "欢迎来到 Alrotro 社区");
        // wapShareActivity opens WapShareActivity, whose WebView loads the shared URL itself.
        WapShareActivity wap = (WapShareActivity) next(main);
        assertEquals(url, shadowOf(find(wap.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());

        click(wap, R.id.share_imageView);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View share = dialog.findViewById(R.id.share_button);
        // The share button is waited on until it is enabled, before anything is chosen or sent.
        await(share::isEnabled);
        assertEquals("欢迎来到 Alrotro 社区", ((TextView) dialog.findViewById(R.id.title_textView)).getText().toString());
        click(dialog.findViewById(R.id.page_textView));
        Activity picker = next(wap);
        ListView forums = (ListView) picker.findViewById(R.id.page_listView);
        // Row 1 of the forum list is chosen, and returnResult hands the picker's result back to
        // the share screen, whose dialog then names that forum.
        click(forums.getAdapter().getView(1, null, forums).findViewById(R.id.select_button));
        returnResult(wap, picker);
        assertEquals("站务公告", ((TextView) dialog.findViewById(R.id.page_textView)).getText().toString());
        ((EditText) dialog.findViewById(R.id.input_editText)).setText("Worth a read ");
        click(share);
        // Sending closes the dialog and shows the share_ok toast.
        await(() -> !dialog.isShowing());
        assertEquals(app.getString(R.string.share_ok), toast());
        List<ForumSite.Post> posts = site.posts();
        ForumSite.Post p = posts.get(posts.size() - 1);
        assertEquals(1, p.fid);
        // The content is the typed text, then [share=, the percent-encoded URL and a comma, then
        // ]title[/share]; the port in the URL changes from run to run, so only the start and end
        // are checked.
        assertTrue(p.content, p.content.startsWith("Worth a read [share=http%3A%2F%2Flocalhost%3A"));
        assertTrue(p.content, p.content.endsWith("%26tid%3D1,]欢迎来到 Alrotro 社区[/share]"));
    }
}
