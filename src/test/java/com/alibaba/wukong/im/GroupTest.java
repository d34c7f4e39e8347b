/*
 * Drives one group chat through the SDK as alice and checks each step against the server's copy as
 * bob: creation with a first message, the member list, then removing and re-adding bob. The steps
 * must run in this order because each one relies on the membership left by the one before. The
 * same group object is read throughout, so its member count shows the SDK's local updates.
 */
package com.alibaba.wukong.im;

import static org.junit.Assert.assertEquals;

import com.alibaba.wukong.idl.im.models.ConversationModel;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/**
 * A group chat: made with a first message, its members listed, removed and added.
 */
public class GroupTest extends IMTestSupport {

    @Test
    public void groupCreatedMembersRemovedAndAdded() {
        login(ALICE);
        ConversationService conversations = service(ConversationService.class);
        Message hello = service(MessageBuilder.class).buildTextMessage("welcome");
        // get waits for the callback; bob is the only invitee, so with the creator the group
        // counts 2.
        Conversation group = get(cb -> conversations.createConversation(cb, "team", null, hello,
                Conversation.ConversationType.GROUP, BOB));
        String cid = group.conversationId();
        assertEquals(2, group.totalMembers());
        ConversationModel bobs = server.chats().getById(cid, server.as(BOB));
        assertEquals("team", bobs.baseConversation.title);
        // The stored last message is the text content serialised as JSON, with content type 1 as
        // in text().
        assertEquals("{\"tp\":1,\"txt\":\"welcome\"}", bobs.lastMessage.baseMessage.content);

        List<Member> members = get(cb -> conversations.listMembers(cb, cid, 0, 10));
        assertEquals(Arrays.asList(ALICE, BOB), Arrays.asList(members.get(0).user().openId(), members.get(1).user().openId()));
        // The creator comes first in the list and holds the MASTER role.
        assertEquals(Member.RoleType.MASTER, members.get(0).roleType());

        // removeMembers answers with the open ids it removed, and the group object's count drops
        // without a refetch.
        assertEquals(Arrays.asList(BOB), this.<List<Long>>get(cb -> conversations.removeMembers(cb, cid, null, BOB)));
        assertEquals(1, group.totalMembers());
        // Bob keeps his copy of the chat, marked with the KICKOUT status value.
        assertEquals(Conversation.ConversationStatus.KICKOUT.typeValue(),
                (int) server.chats().getById(cid, server.as(BOB)).status);

        assertEquals(Arrays.asList(BOB), this.<List<Long>>get(cb -> conversations.addMembers(cb, cid, null, BOB)));
        assertEquals(2, group.totalMembers());
        server.chats().send(text(cid, "back again"), server.as(BOB));
        // Bob can send again once re-added; await polls until the newest added message is this
        // text.
        await(() -> events.added.size() > 0 && text(events.added.get(events.added.size() - 1)).equals("back again"));
    }
}
