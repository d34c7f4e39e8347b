/*
 * Runs the chat screen as alice while bob acts through the IM service's own calls. sendAs() puts a
 * message from bob into the conversation, and received("bob", "alice") lists the conversation as
 * bob sees it, alice's messages included. Each test opens the chat with the intent that the
 * bridge's openConversationActivity starts, then compares the rows built by rows() with what bob
 * received. audio() reads the AUDIO artifact's private fields, so the voice test can reach the
 * recording file and the player.
 */
package com.alrotro.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alrotro.AppTestSupport;
import com.alrotro.MainActivity;
import com.alrotro.R;
import com.alrotro.background_service.JavaInterface;
import com.alibaba.doraemon.Doraemon;
import com.alibaba.wukong.im.MessageContent;

import image.BaseContent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The chat screen (ChatActivity), opened from a user through the pages' bridge, with bob as the
 * other user acting through the IM stand-in's own API.
 */
public class ChatActivityTest extends AppTestSupport {

    /** The device's storage card, where pictures are scaled and voice recorded. */
    @Before
    public void mountCard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** alice opens the chat with bob from his user page, through the pages' bridge. */
    private Intent openChatWithBob(MainActivity main) {
        ((JavaInterface) bridge(main)).openConversationActivity(String.valueOf(user("bob").imOpenId), "bob");
        // The start is waited for rather than expected at once; getNextStartedActivity then takes
        // it off the queue and returns its intent without starting the screen.
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    private ChatActivity chatWithBob() {
        // messagePage("alice") gives the main screen the chat is opened from, and the intent that
        // screen produced is then started on its own.
        return start(ChatActivity.class, openChatWithBob(messagePage("alice")));
    }

    /** The rows of the chat: the sender's name and the text (or "image" or "voice"). */
    private List<String> rows(ChatActivity chat) {
        ListView list = (ListView) chat.findViewById(R.id.listview);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView content = (TextView) row.findViewById(R.id.tv_chatcontent);
            // A visible picture view means an image row; otherwise a right-side compound drawable
            // on the text, index 2 of left, top, right, bottom, marks a voice row, and anything
            // else shows by its text.
            String text = row.findViewById(R.id.iv_imgcontent).getVisibility() == View.VISIBLE ? "image"
                    : content.getCompoundDrawables()[2] != null ? "voice" : content.getText().toString();
            // Each row reads as name: content, with (failed) added while the resend mark is
            // visible, e.g. alice: are you there? (failed).
            rows.add(((TextView) row.findViewById(R.id.tv_username)).getText() + ": " + text
                    + (row.findViewById(R.id.tv_sendFail).getVisibility() == View.VISIBLE ? " (failed)" : ""));
        }
        return rows;
    }

    /** A field of the AUDIO artifact (the recorder's file, the player). */
    private static Object audio(String name) {
        try {
            // getDeclaredField looks only at the artifact's own class, not its superclasses, and
            // the field is private, hence setAccessible.
            Field field = Doraemon.getArtifact("AUDIO").getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(Doraemon.getArtifact("AUDIO"));
        } catch (ReflectiveOperationException e) {
            // Any reflection failure fails the test with its cause attached.
            throw new AssertionError(e);
        }
    }

    private static String text(MessageContent content) {
        // Throws ClassCastException, failing the test, if the message is not text.
        return ((MessageContent.TextContent) content).text();
    }

    @Test
    public void theBridgeOpensNoChatBeforeTheIMLogin() {
        loginAs("alice");
        // alice is logged into the site only; with no IM login, the bridge shows the unlogin toast
        // and starts nothing.
        MainActivity main = start(MainActivity.class);
        ((JavaInterface) bridge(main)).openConversationActivity(String.valueOf(user("bob").imOpenId), "bob");
        assertEquals(app.getString(R.string.unlogin_message), toast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void historyThenTextBothWaysButNoEmptyText() throws Exception {
        // Sent before the chat opens, so it must arrive as history.
        sendAs("bob", "alice", new BaseContent.TextContent("hi alice"));
        ChatActivity chat = chatWithBob();
        assertEquals("bob", ((TextView) chat.findViewById(R.id.title_textView)).getText().toString());
        // History arrives after the screen opens, so the row count is waited on.
        await(() -> rows(chat).size() == 1);
        assertEquals("[bob: hi alice]", rows(chat).toString());

        type(chat, R.id.et_sendmessage, "hi bob");
        click(chat, R.id.btn_send);
        // bob's side then holds two messages, his own greeting and alice's reply at index 1.
        await(() -> received("bob", "alice").size() == 2);
        assertEquals("hi bob", text(received("bob", "alice").get(1)));
        type(chat, R.id.et_sendmessage, "   ");
        click(chat, R.id.btn_send);
        // Text of only spaces is not sent, yet the input is still cleared.
        assertEquals("", ((TextView) chat.findViewById(R.id.et_sendmessage)).getText().toString());

        sendAs("bob", "alice", new BaseContent.TextContent("how are you?"));
        await(() -> rows(chat).size() == 3);
        assertEquals("[bob: hi alice, alice: hi bob, bob: how are you?]", rows(chat).toString());
        // The count is still three, not four: the blank text never reached bob.
        assertEquals(3, received("bob", "alice").size());
    }

    @Test
    public void aMessageSentWhileTheLinkIsDownIsMarkedFailedAndSentAgain() throws Exception {
        ChatActivity chat = chatWithBob();
        // Cuts the IM connection; the test waits until alice is offline, so that the send meets
        // the dropped link.
        im.dropLinks();
        await(() -> !im.isOnline(user("alice").imOpenId));
        type(chat, R.id.et_sendmessage, "are you there?");
        click(chat, R.id.btn_send);
        await(() -> rows(chat).size() == 1); // sending
        Thread.sleep(100);
        // the link tries again a second after it dropped, by a clock that stands still here: moved on by
        // the request's two minutes, it ends the request first
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        // Two minutes on, the request has ended: the row is marked failed, and a toast of
        // message_send_failed plus a colon appears.
        await(() -> rows(chat).toString().equals("[alice: are you there? (failed)]"));
        await(() -> toast() != null);
        assertEquals(app.getString(R.string.message_send_failed) + ":", toast());
        // The resend is tried only after alice is online again.
        await(() -> im.isOnline(user("alice").imOpenId));
        ListView list = (ListView) chat.findViewById(R.id.listview);
        // Tapping the failure mark asks whether to resend, and confirming clears the mark.
        click(list.getAdapter().getView(0, null, list).findViewById(R.id.tv_sendFail));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.resend_messsage), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> rows(chat).toString().equals("[alice: are you there?]"));
        // bob got the message once, so the failed attempt delivered nothing.
        assertEquals(1, received("bob", "alice").size());
        assertEquals("are you there?", text(received("bob", "alice").get(0)));
    }

    @Test
    public void pictureFromTheGalleryBothWays() throws Exception {
        // The gallery holds one red picture, so position 0 in the picker is that picture.
        gallery(Color.RED);
        ChatActivity chat = chatWithBob();
        type(chat, R.id.et_sendmessage, "not sent yet");
        click(chat, R.id.btn_send_img);
        Activity select = next(chat);
        GridView grid = (GridView) select.findViewById(R.id.picture_gridview);
        TextView count = (TextView) select.findViewById(R.id.title_textView);
        // Clicks only once the grid lists the picture, then checks that the title reads 1/1.
        await(() -> {
            if (grid.getAdapter().getCount() > 0) {
                grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
            }
            return count.getText().toString().equals("1/1");
        });
        click(select, R.id.ok_button);
        // Hands the picker's result back to the chat, which sends the picture.
        returnResult(chat, select);
        await(() -> rows(chat).toString().equals("[alice: image]") && !received("bob", "alice").isEmpty());
        String url = ((MessageContent.ImageContent) received("bob", "alice").get(0)).url();
        Bitmap sent = BitmapFactory.decodeStream(new URL(url).openStream());
        // The uploaded picture is fetched from its URL and decoded, and a pixel inside it is still
        // red.
        assertEquals(Color.RED, sent.getPixel(10, 10));
        // sending a picture leaves the typed text alone
        assertEquals("not sent yet", ((TextView) chat.findViewById(R.id.et_sendmessage)).getText().toString());

        // bob sends the same URL back, with width and height given as 0.
        sendAs("bob", "alice", new BaseContent.ImageContent(url, 0, 0));
        await(() -> rows(chat).toString().equals("[alice: image, bob: image]"));
        ListView list = (ListView) chat.findViewById(R.id.listview);
        // bob's row shows a decoded bitmap once the picture has been fetched.
        await(() -> ((ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.iv_imgcontent)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void voiceRecordedByHoldingTheButtonBothWaysAndPlayed() throws Exception {
        // Every source the player opens reports a length of 1000 ms and is prepared with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ChatActivity chat = chatWithBob();
        // Switches the input to the hold-to-talk button.
        click(chat, R.id.ivPopUp);
        View button = chat.findViewById(R.id.btn_rcd);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        // The touch lands 5 pixels inside the button's top-left corner, in window coordinates; the
        // recorder's file is read only after this press.
        chat.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
        File recording = (File) audio("recordFile");
        try (FileOutputStream out = new FileOutputStream(recording)) {
            out.write("#!AMR\n voice".getBytes("UTF-8")); // the recorder shadow writes no sound
        }
        Thread.sleep(300); // held
        // Releasing at the same point where the button was pressed ends the recording and sends
        // it.
        chat.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, 0));
        await(() -> rows(chat).toString().equals("[alice: voice]") && !received("bob", "alice").isEmpty());
        MessageContent.AudioContent voice = (MessageContent.AudioContent) received("bob", "alice").get(0);
        // The duration follows the hold, so it is at least the 300 ms slept.
        assertTrue(voice.duration() >= 300);
        // The voice was uploaded, so its URL lies under the IM service's media address.
        assertTrue(voice.url(), voice.url().startsWith(im.mediaUrl()));

        // bob answers with the same recording, a 1500 ms duration and the same volumns().
        sendAs("bob", "alice", new BaseContent.AudioContent(voice.url(), 1500, voice.volumns()));
        await(() -> rows(chat).toString().equals("[alice: voice, bob: voice]"));
        ListView list = (ListView) chat.findViewById(R.id.listview);
        // Tapping bob's voice row plays it, after which the AUDIO artifact's player field is set
        // and playing.
        click(list.getAdapter().getView(1, null, list).findViewById(R.id.tv_chatcontent));
        await(() -> audio("player") != null && ((MediaPlayer) audio("player")).isPlaying());
    }

    @Test
    public void theDraftIsKeptForTheNextTime() throws Exception {
        MainActivity main = messagePage("alice");
        // Built with a controller so the chat can be taken through pause, stop and destroy by
        // hand.
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, openChatWithBob(main)).setup();
        type(chat.get(), R.id.et_sendmessage, "see you at");
        // The chat is left with typed, unsent text and torn down fully; a new chat with bob from
        // the same main screen must show the draft again.
        chat.get().onBackPressed();
        chat.pause().stop().destroy();
        ChatActivity again = start(ChatActivity.class, openChatWithBob(main));
        assertEquals("see you at", ((TextView) again.findViewById(R.id.et_sendmessage)).getText().toString());
    }
}
