/*
 * Drives the app from the main screen to post 2's detail page and then to its reply page, each
 * time by calling the current page's JavaScript bridge. On the reply page it calls replyPost,
 * types text into the input that appears, and presses send. ForumSite must then hold a second
 * reply on post 2 that starts with the given prefix and points at reply 2. The reply page's
 * WebView must also have been sent a JavaScript success call that carries the last argument,
 * "count".
 */
package com.alrotro.user_post;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.alrotro.AppTestSupport;
import com.alrotro.MainActivity;
import com.alrotro.R;
import com.alrotro.background_service.JavaInterface;

import org.junit.Test;

import standin.forum.ForumSite;

/**
 * The reply page opened from a post (openPostReplyActivity): a reply to one of the replies goes
 * out with its prefix, and the page is told.
 */
public class PostReplyActivityTest extends AppTestSupport {

    @Test
    public void repliesToAReplyWithItsPrefixAndTellsThePage() throws Exception {
        loginAs("alice");
        MainActivity main = start(MainActivity.class);
        ((JavaInterface) bridge(main)).openPostDetailActivity("read", new String[] {"2"});
        PostDetailActivity detail = (PostDetailActivity) next(main);
        ((JavaInterface) bridge(detail)).openPostReplyActivity("reply", new String[] {"2"});
        PostReplyActivity replies = (PostReplyActivity) next(detail);
        WebView page = find(replies.getWindow().getDecorView(), WebView.class);

        ((PostReplyActivity.MainJavaInterface) bridge(replies)).replyPost(2, 2, 2, "Reply to #1 bob: ", "count");
        idle();
        View input = replies.findViewById(R.id.simple_reply_multi_input_controller);
        assertEquals(View.VISIBLE, input.getVisibility());
        ((EditText) input.findViewById(R.id.reply_editText)).setText("Thanks, will try it");
        click(input.findViewById(R.id.send_button));

        ForumSite.Post post = site.post(2);
        // Sending is asynchronous, so wait until the post has two replies. Index 1 is the reply
        // just sent, after the one the post already had.
        await(() -> post.replies.size() == 2);
        ForumSite.Reply reply = post.replies.get(1);
        assertEquals("Reply to #1 bob: Thanks, will try it", reply.content);
        assertEquals(2, reply.replyTo);
        await(() -> "javascript:wind.replyThreadSuccessIncr('count')".equals(shadowOf(page).getLastLoadedUrl()));
    }
}
