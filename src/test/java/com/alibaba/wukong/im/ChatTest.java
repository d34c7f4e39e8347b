/*
 * Tests single chats between ALICE and BOB: text messages both ways, messages sent while the link
 * is down, conversation lists, unread counts, read states, local paging, and image and audio
 * upload. The client acts as alice, while server.as(BOB) lets the test send, list and read
 * messages as bob. Incoming messages and status changes are seen through events.added and
 * events.changed, and await waits until they have arrived. Uploaded media is fetched back over
 * plain HTTP and compared byte for byte with the original.
 */
package com.alibaba.wukong.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.auth.StreamUtil;

import com.alibaba.wukong.ConnectionListener;
import com.alibaba.wukong.WKManager;
import com.alibaba.wukong.idl.im.models.MessageModel;

import image.BaseContent;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Single chats: messages both ways, lists, unread counts, read states and media messages.
 */
public class ChatTest extends IMTestSupport {

    /**
     * The conversation id the tests expect for the chat between alice and bob.
     */
    static final String CID = ALICE + ":" + BOB;

    /**
     * get returns the callback's success value, unlike result, which also returns errors.
     */
    Conversation chatWithBob() {
        return get(cb -> service(ConversationService.class).createConversation(cb, null, null, null,
                Conversation.ConversationType.CHAT, BOB));
    }

    static String content(MessageModel model) {
        return model.baseMessage.content;
    }

    @Test
    public void textBothWaysInANewSingleChat() {
        login(ALICE);
        Conversation chat = chatWithBob();
        assertEquals(CID, chat.conversationId());
        assertEquals(BOB, chat.getOtherOpenId());

        Message sent = get(cb -> service(MessageBuilder.class).buildTextMessage("hi bob").sendTo(chat, cb));
        assertEquals(Message.MessageStatus.SENT, sent.status());
        assertTrue(sent.messageId() > 0);
        // The message is read back from the server as bob to show it was really delivered to him.
        List<MessageModel> bobs = server.chats().listMessages(CID, false, Long.MAX_VALUE, 10, server.as(BOB));
        assertEquals("hi bob", ((MessageContent.TextContent) BaseContent.parseContent(1, content(bobs.get(0)))).text());

        server.chats().send(text(CID, "hi alice"), server.as(BOB));
        // The test waits until the newest added message is bob's reply, since earlier events may
        // also be in the list.
        await(() -> !events.added.isEmpty() && text(events.added.get(events.added.size() - 1)).equals("hi alice"));
        Message received = events.added.get(events.added.size() - 1);
        assertEquals(BOB, received.senderId());
        assertEquals(CID, received.conversation().conversationId());
    }

    @Test
    public void aMessageSentWhileTheLinkIsDownArrivesAfterTheReconnect() {
        login(ALICE);
        AtomicBoolean down = new AtomicBoolean();
        WKManager.registerConnectionListener(new ConnectionListener() {
            @Override
            public void onConnected() {
            }

            @Override
            public void onDisconnected(String reason) {
                down.set(true);
            }
        });
        server.dropLinks();
        // The disconnect must be observed before bob sends, so that the message can only arrive
        // through the reconnect.
        await(down::get);
        server.chats().send(text(CID, "while the link was down"), server.as(BOB));
        // the reconnect loop first waits a second of the (Robolectric) clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> !events.added.isEmpty());
        assertEquals("while the link was down", text(events.added.get(0)));
    }

    @Test
    public void listsUnreadCountsAndReadStates() {
        // sent while alice is offline: they come with the reconnect push of her login
        server.chats().send(text(CID, "one"), server.as(BOB));
        server.chats().send(text(CID, "two"), server.as(BOB));
        login(ALICE);
        // Both of bob's messages must arrive with the login before the unread counts can be
        // checked.
        await(() -> events.added.size() == 2);

        List<Conversation> list = get(cb -> service(ConversationService.class).listConversations(cb, 10, 1));
        assertEquals(1, list.size());
        Conversation chat = list.get(0);
        assertEquals(2, chat.unreadMessageCount());
        assertEquals(2, (int) this.<Integer>get(cb -> service(ConversationService.class).getTotalUnreadCount(cb, true)));
        List<Message> messages = get(cb -> chat.listPreviousMessages(null, 10, cb));
        // The previous-page listing returns the messages oldest first.
        assertEquals(Arrays.asList("one", "two"), Arrays.asList(text(messages.get(0)), text(messages.get(1))));

        // alice reads bob's messages
        for (Message m : messages) {
            m.read();
        }
        chat.resetUnreadCount();
        // Advances the looper clock by 600 ms so that work the read and reset calls scheduled with
        // a delay can run before the server is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The read state has reached the server once bob's last message has no unread members
        // left.
        await(() -> server.chats().listUnreadMembers(messages.get(1).messageId(), server.as(BOB)).isEmpty());
        assertEquals(0, (int) this.<Integer>get(cb -> service(ConversationService.class).getTotalUnreadCount(cb, true)));

        // bob reads alice's message: its read state comes back to her
        Message mine = get(cb -> service(MessageBuilder.class).buildTextMessage("three").sendTo(chat, cb));
        // In a single chat the only receiver is bob, so a new message starts with one unread
        // receiver.
        assertEquals(1, mine.unReadCount());
        server.chats().updateToRead(Arrays.asList(mine.messageId()), server.as(BOB));
        // Bob's read comes back to the client as a change event whose message now has every
        // receiver read.
        await(() -> !events.changed.isEmpty() && events.changed.get(events.changed.size() - 1).allReceiversRead());
        assertEquals(3, this.<List<Message>>get(cb -> chat.listPreviousMessages(null, 10, cb)).size());
    }

    @Test
    public void aPreviousLocalPageBeyondTheHeldMessagesComesInTimeOrder() {
        login(ALICE);
        Conversation chat = chatWithBob();
        for (String text : Arrays.asList("a", "b", "c")) {
            this.<Message>get(cb -> service(MessageBuilder.class).buildTextMessage(text).sendTo(chat, cb));
        }
        // the first page is held by the cache; the second reaches past it into the database
        this.<List<Message>>get(cb -> chat.listPreviousLocalMessages(null, 0, 2, cb));
        List<Message> page = get(cb -> chat.listPreviousLocalMessages(null, 0, 3, cb));
        assertEquals(Arrays.asList("a", "b", "c"), Arrays.asList(text(page.get(0)), text(page.get(1)), text(page.get(2))));
    }

    @Test
    public void imageAndAudioGoThroughTheUpload() throws Exception {
        login(ALICE);
        Conversation chat = chatWithBob();
        // 50 KiB of random bytes from a fixed seed, so the same content is produced every run.
        byte[] bytes = new byte[50 * 1024];
        new Random(5).nextBytes(bytes);
        File image = file("picture.jpg", bytes);
        File voice = file("voice.amr", bytes);

        Message picture = get(cb -> service(MessageBuilder.class).buildImageMessage(image.getPath()).sendTo(chat, cb));
        Message audio = get(cb -> service(MessageBuilder.class)
                .buildAudioMessage(voice.getPath(), 1500L, Arrays.asList(3, 7)).sendTo(chat, cb));

        String url = ((MessageContent.ImageContent) picture.messageContent()).url();
        // The url in the sent message must point at the server's media store, which shows the
        // picture went through the upload.
        assertTrue(url, url.startsWith(server.mediaUrl()));
        assertArrayEquals(bytes, download(url));
        // The audio message is read back from the server as bob, so duration and volume samples
        // must survive the upload.
        MessageContent.AudioContent sound = (MessageContent.AudioContent) BaseContent.parseContent(3,
                content(server.chats().getMessageById(audio.messageId(), server.as(BOB))));
        assertEquals(1500L, sound.duration());
        assertEquals(Arrays.asList(3, 7), sound.volumns());
        assertArrayEquals(bytes, download(sound.url()));
    }

    File file(String name, byte[] bytes) throws Exception {
        // Media files are written to the app cache directory, and the message builders are given
        // their paths.
        File file = new File(app.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        return file;
    }

    static byte[] download(String url) throws Exception {
        // The stream is closed in finally even if reading fails.
        InputStream in = new URL(url).openStream();
        try {
            return StreamUtil.readAll(in);
        } finally {
            in.close();
        }
    }
}
