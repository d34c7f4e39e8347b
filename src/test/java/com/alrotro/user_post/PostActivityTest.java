/*
 * Drives PostActivity from the main screen's write button against the test forum site. open() logs
 * in, starts the screen and waits until the forum chooser is enabled, which is how the tests know
 * the forum list has loaded. The main test fills a post with text, a face, a shared link and four
 * pictures, then checks the stored post's forum, content markup and attachments. The other tests
 * check what is refused before anything is stored, with the site's post count staying at 3.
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
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alrotro.AppTestSupport;
import com.alrotro.MainActivity;
import com.alrotro.R;

import org.junit.Test;

import java.io.File;
import java.util.List;

import standin.forum.ForumSite;

/**
 * Writing a post from the main screen's write button: the forum picker, a face, a link from the
 * clipboard with its page's title, pictures from the gallery and the camera, each uploaded before
 * the text is sent; and what the page refuses.
 */
public class PostActivityTest extends AppTestSupport {

    /**
     * Each call logs alice in and starts a new MainActivity, so each test opens one post screen.
     */
    private PostActivity open() throws Exception {
        loginAs("alice");
        MainActivity main = start(MainActivity.class);
        click(main, R.id.write_imageView);
        PostActivity post = (PostActivity) next(main);
        TextView forum = (TextView) post.findViewById(R.id.select_page_TextView);
        await(forum::isEnabled);
        return post;
    }

    @Test
    public void postsTextFaceLinkAndPicturesIntoTheChosenForum() throws Exception {
        gallery(Color.RED, Color.GREEN, Color.BLUE);
        PostActivity post = open();
        TextView forum = (TextView) post.findViewById(R.id.select_page_TextView);
        // The forum shown before any choice is the one the screen preselects.
        assertEquals("城市生活", forum.getText().toString());

        click(forum);
        Activity picker = next(post);
        ListView forums = picker.findViewById(R.id.page_listView);
        View row = forums.getAdapter().getView(2, null, forums);
        // Picks row 2 of the picker; the stored post's fid of 3 below comes from this choice.
        click(row.findViewById(R.id.select_button));
        returnResult(post, picker);
        assertEquals("摄影天地", forum.getText().toString());

        ((EditText) post.findViewById(R.id.post_edittext)).append("Lake at dusk ");
        click(post, R.id.face_button);
        GridView faces = find(post.findViewById(R.id.face_control), GridView.class);
        faces.performItemClick(null, 0, 0);

        ClipboardManager clipboard = (ClipboardManager) post.getSystemService(Context.CLIPBOARD_SERVICE);
        // A link to post 3 on the same site; once the link is added, the screen fetches that
        // page's title.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", site.baseUrl() + "/index.php?c=read&tid=3"));
        click(post, R.id.link_button);
        click(post, R.id.add_imageView);
        TextView title = post.findViewById(R.id.link_control).findViewById(R.id.title_textView);
        await(() -> title.getText().toString().endsWith("傍晚的西湖"));

        click(post, R.id.picture_button);
        LinearLayout pictures = (LinearLayout) post.findViewById(R.id.gallery_linearLayout);
        // The first child of the picture strip is the tile that opens the gallery picker.
        click(pictures.getChildAt(0).findViewById(R.id.pic_imageView));
        Activity select = next(post);
        GridView grid = select.findViewById(R.id.picture_gridview);
        await(() -> grid.getAdapter().getCount() == 3);
        for (int i = 0; i < 2; i++) {
            final int position = i;
            // Clicks are retried until the title shows the new count as n/9, since the grid loads
            // its items asynchronously; the two rounds select the first two pictures.
            await(() -> {
                grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
                return ((TextView) select.findViewById(R.id.title_textView)).getText().toString().equals((position + 1) + "/9");
            });
        }
        click(select, R.id.ok_button);
        returnResult(post, select);
        // The strip's child count includes the gallery tile: two chosen pictures make 3 children
        // and the camera shot below makes 4, while the post ends with 3 attachments.
        await(() -> pictures.getChildCount() == 3);

        click(post, R.id.camera_button);
        takePicture(post, Color.YELLOW);
        assertEquals(4, pictures.getChildCount());

        int before = site.posts().size();
        click(post, R.id.post_ok);
        await(post::isFinishing);
        List<ForumSite.Post> posts = site.posts();
        assertEquals(before + 1, posts.size());
        ForumSite.Post p = posts.get(before);
        assertEquals(3, p.fid);
        // The content is the text, then the face's markup, then the shared link percent-encoded
        // inside the share tag, and last the page title before the closing tag.
        assertTrue(p.content, p.content.startsWith("Lake at dusk ["));
        assertTrue(p.content, p.content.contains("%2Findex.php%3Fc%3Dread%26tid%3D3,]"));
        assertTrue(p.content, p.content.endsWith("傍晚的西湖[/share]"));
        assertEquals(3, p.aids.size());
        assertEquals("jpg", site.attachment(p.aids.get(0)).ext);
    }

    @Test
    public void refusesShortTextAnEmptyClipboardAndAPostWithoutForum() throws Exception {
        loginAs("alice");
        MainActivity main = start(MainActivity.class);
        // The site is stopped before the screen opens, so loading the forum list fails with
        // network_error. It is then restarted on the same port and data directory, and alice logs
        // in again.
        int port = site.port();
        ForumSite.stop();
        click(main, R.id.write_imageView);
        PostActivity post = (PostActivity) next(main);
        await(() -> app.getString(R.string.network_error).equals(toast()));
        site = ForumSite.start(port, site.dataDir());
        loginAs("alice");

        click(post, R.id.link_button);
        click(post, R.id.add_imageView);
        // With nothing on the clipboard the link cannot be added, and the clip_empty_hint toast
        // shows.
        assertEquals(app.getString(R.string.clip_empty_hint), toast());

        EditText text = (EditText) post.findViewById(R.id.post_edittext);
        text.setText("ab");
        View send = post.findViewById(R.id.post_ok);
        // Two characters are too short: the send button stays disabled, and a click shows
        // post_null_hint.
        assertFalse(send.isEnabled());
        click(send);
        assertEquals(app.getString(R.string.post_null_hint), toast());

        text.setText("No forum was chosen");
        click(send);
        // The forum list never loaded, so no forum is set and the site refuses the post with its
        // own message.
        await(() -> "版块不存在".equals(toast()));
        assertFalse(post.isFinishing());
        assertEquals(3, site.posts().size());
    }

    @Test
    public void aPictureTheSiteRefusesStopsThePost() throws Exception {
        PostActivity post = open();
        ((EditText) post.findViewById(R.id.post_edittext)).setText("From the camera");
        click(post, R.id.camera_button);
        takePicture(post, Color.YELLOW);
        // Dropping the site's sessions makes the picture upload fail before any text is sent, so
        // the post count stays at 3 and the screen stays open.
        site.dropSessions();
        click(post, R.id.post_ok);
        await(() -> "您还没有登录或登录已失效，请重新登录".equals(toast()));
        assertFalse(post.isFinishing());
        assertEquals(3, site.posts().size());
    }
}
