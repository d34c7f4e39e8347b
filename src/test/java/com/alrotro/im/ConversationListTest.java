/*
 * Drives the main screen's message page end to end: messages are sent through the IM service as
 * another account, and the test waits for the conversation list, its unread counts and the tab's
 * hint dot to follow. The helpers list and row read the ListView inside IMConversationListView and
 * flatten one row to "name|last message|unread", so each check compares a single string. A chat is
 * opened through the list's item click and the activity started for CHAT_REQUEST, and handing its
 * result back with returnResult is what makes the list recount. The other tests cover deleting a
 * chat, a kick-out, a site logout and a refused IM login.
 */
package com.alrotro.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.wukong.auth.AuthService;
import com.alrotro.AppTestSupport;
import com.alrotro.MainActivity;
import com.alrotro.R;

import image.BaseContent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.users.UserStore;


/**
 * The message page of the main screen (IMConversationListView): signed in to IM with the account
 * the forum site handed out at login, it lists the chats and follows them, counting what comes
 * unread.
 */
public class ConversationListTest extends AppTestSupport {

    /**
     * Looks up the tab pager on each call, then the first IMConversationListView in it and the
     * first ListView inside that, so the tests read the same list the page shows.
     */
    private ListView list(MainActivity main) {
        return find(find(main.findViewById(R.id.tabpager), IMConversationListView.class), ListView.class);
    }

    /**
     * Builds a fresh row view from the adapter instead of reading laid-out children, so it works
     * before layout. The unread part is empty when the badge is hidden, e.g. "bob|read while
     * open|" after the chat was read.
     */
    private String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        TextView unread = row.findViewById(R.id.unread_textView);
        return ((TextView) row.findViewById(R.id.name_textView)).getText() + "|"
                + ((TextView) row.findViewById(R.id.message_textView)).getText() + "|"
                + (unread.getVisibility() == View.VISIBLE ? unread.getText() : "");
    }

    /**
     * Waits until exactly one conversation is listed before clicking position 0, since a click on
     * an empty adapter would open nothing, and returns the chat activity that click started.
     */
    private ChatActivity openTheOnlyChat(MainActivity main) throws Exception {
        await(() -> list(main).getAdapter().getCount() == 1);
        list(main).performItemClick(null, 0, 0);
        return (ChatActivity) next(main);
    }

    @Test
    public void listsTheChatsAndOpensOne() throws Exception {
        sendAs("bob", "alice", new BaseContent.TextContent("hi alice"));
        MainActivity main = messagePage("alice");
        ListView list = list(main);
        // The first message is sent before login, so the list must load it from the server: one
        // row with one unread.
        await(() -> list.getAdapter().getCount() == 1 && row(list, 0).equals("bob|hi alice|1"));
        View dot = main.findViewById(R.id.message_hint_imageView);
        await(() -> dot.getVisibility() == View.VISIBLE);
        sendAs("bob", "alice", new BaseContent.TextContent("are you there?"));
        sendAs("bob", "alice", new BaseContent.TextContent("hello?"));
        // Each further message raises the unread count on the same row, from 1 to 3 after two
        // more.
        await(() -> row(list, 0).equals("bob|hello?|3"));

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(IMConversationListView.CHAT_REQUEST, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        ChatActivity chat = (ChatActivity) next(main);
        ListView messages = (ListView) chat.findViewById(R.id.listview);
        await(() -> messages.getAdapter().getCount() == 3);
        // A message that arrives while the chat is open is shown there, making 4, and is not
        // counted as unread once the chat closes.
        sendAs("bob", "alice", new BaseContent.TextContent("read while open"));
        await(() -> messages.getAdapter().getCount() == 4);
        chat.onBackPressed();
        // Hands the chat's result back to the main screen; the cleared badge and the hidden dot
        // both depend on this step.
        returnResult(main, chat);
        await(() -> row(list, 0).equals("bob|read while open|"));
        await(() -> dot.getVisibility() == View.INVISIBLE);

        // After reading, the counter starts again from zero, so one new message shows 1.
        sendAs("bob", "alice", new BaseContent.TextContent("one more"));
        await(() -> row(list, 0).equals("bob|one more|1"));
        await(() -> dot.getVisibility() == View.VISIBLE);
    }

    /** A new user's two messages, pushed before the client holds their chat, while another chat is open. */
    @Test
    public void aNewUsersTwoMessagesWhileAChatIsOpen() throws Exception {
        sendAs("bob", "alice", new BaseContent.TextContent("hi alice"));
        MainActivity main = messagePage("alice");
        ListView list = list(main);
        ChatActivity chat = openTheOnlyChat(main);
        ListView messages = (ListView) chat.findViewById(R.id.listview);
        await(() -> messages.getAdapter().getCount() == 1);
        UserStore.User carol = new UserStore.User();
        carol.name = "carol";
        // carol is registered on the site only now, after alice's list has loaded, so her chat is
        // new to the client when her messages come.
        site.users().register(carol);

        sendAs("carol", "alice", new BaseContent.TextContent("hi, it's carol"));
        sendAs("carol", "alice", new BaseContent.TextContent("from the forum"));
        // The order of the two rows isn't fixed, so both rows are joined and searched; carol's row
        // must count both of her messages as unread.
        await(() -> list.getAdapter().getCount() == 2 && (row(list, 0) + row(list, 1)).contains("carol|from the forum|2"));
        // The open chat with bob still holds only its one message, because carol's messages go to
        // her own conversation.
        assertEquals(1, messages.getAdapter().getCount());
    }

    @Test
    public void followsNewChatsAndDeletesOneFromItsContextMenu() throws Exception {
        MainActivity main = messagePage("alice");
        ListView list = list(main);
        View dot = main.findViewById(R.id.message_hint_imageView);

        sendAs("bob", "alice", new BaseContent.TextContent("are you there?"));
        await(() -> list.getAdapter().getCount() == 1 && row(list, 0).equals("bob|are you there?|1"));
        await(() -> dot.getVisibility() == View.VISIBLE);
        sendAs("bob", "alice", new BaseContent.TextContent("hello?"));
        await(() -> row(list, 0).equals("bob|hello?|2"));

        // showContextMenuForChild needs a laid-out child, hence the wait for one child view rather
        // than for the adapter count.
        await(() -> list.getChildCount() == 1);
        list.showContextMenuForChild(list.getChildAt(0));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        // The menu's first entry is Delete; clicking it removes the only conversation and with it
        // the hint dot.
        assertEquals("Delete", items.getAdapter().getItem(0).toString());
        items.performItemClick(items.getChildAt(0), 0, 0);
        await(() -> list.getAdapter().getCount() == 0);
        await(() -> dot.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void aKickOutEmptiesTheListAndTheChatClosesAfterItsDialog() throws Exception {
        sendAs("bob", "alice", new BaseContent.TextContent("hi alice"));
        MainActivity main = messagePage("alice");
        ListView list = list(main);
        ChatActivity chat = openTheOnlyChat(main);

        im.kickOut(user("alice").imOpenId);
        // The kick-out is reported by a dialog, and the list is already empty and the page signed
        // out before the dialog is answered.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.message_kickout_hint), shadowOf(dialog).getMessage().toString());
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(signedIn(main));
        // Only the dialog's positive button closes the open chat; idle lets the finish run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(chat.isFinishing());
    }

    @Test
    public void loggingOutOfTheSiteSignsOutOfIM() throws Exception {
        sendAs("bob", "alice", new BaseContent.TextContent("hi alice"));
        MainActivity main = messagePage("alice");
        ListView list = list(main);
        await(() -> list.getAdapter().getCount() == 1);

        // Logging out from the profile screen clears the list and the auth state as soon as its
        // result comes back. The IM server sees the client go offline later, hence the await.
        click(main, R.id.login_imageView);
        Activity profile = next(main);
        click(profile, R.id.quit_login_layout);
        returnResult(main, profile);
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(AuthService.getInstance().isLogin());
        await(() -> !im.isOnline(user("alice").imOpenId));
    }

    @Test
    public void aRefusedIMLoginShowsTheReason() throws Exception {
        loginAs("alice");
        // Stores a secret token the IM server doesn't know, so the sign-in made when the message
        // tab opens is refused.
        app.getConfigureService().setIMSecretToken("stale");
        MainActivity main = start(MainActivity.class);
        click(main, R.id.message_layout);
        await(() -> toast() != null);
        // The toast joins the im_login_failed text, a colon, and the server's error code and
        // message.
        assertEquals(app.getString(R.string.im_login_failed) + ":UNAUTHORIZED_ERR: unknown secretToken for domain alrotro", toast());
        assertFalse(signedIn(main));
    }
}
