/*
 * Round-trips values through the Cast that CastFactory returns for "p". cast(Object[], false)
 * packs an argument array into one body, and cast(byte[], Type[]) reads it back as the declared
 * types. The first test builds nested models with a 17-item list, strings longer than 31 bytes, a
 * 70000-byte array, a 20-entry map, a message id above the int range and negative numbers, then
 * compares them field by field. The second test checks the error messages for a body holding more
 * values than declared types and for a leading byte that is not a pack tag.
 */
package com.selrovel.idl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import app.auth.WireException;

import com.alibaba.wukong.idl.im.models.BaseConversationModel;
import com.alibaba.wukong.idl.im.models.BaseMessageModel;
import com.alibaba.wukong.idl.im.models.MessageModel;
import com.alibaba.wukong.idl.im.models.OpenIdExModel;
import com.alibaba.wukong.idl.im.models.PhotoContentModel;
import com.alibaba.wukong.idl.im.models.ReconnectMessageModel;
import com.selrovel.pack.common.Cast;
import com.selrovel.pack.common.CastFactory;

import org.junit.Test;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The pack format "p" that RPC arguments, results and pushes travel in.
 */
public class PackCastTest {

    /**
     * One Cast instance packs and unpacks in both tests.
     */
    final Cast cast = CastFactory.getCast("p");

    @Test
    public void argumentsWithNestedModelsListsMapsAndWideValuesComeBackAsDeclared() throws Exception {
        ReconnectMessageModel reconnect = new ReconnectMessageModel();
        reconnect.messageList = new ArrayList<MessageModel>();
        // Seventeen messages. Each message id is 3000000000 + i, which is above Integer.MAX_VALUE
        // and so needs a long.
        for (int i = 0; i < 17; i++) {
            MessageModel message = new MessageModel();
            message.baseMessage = new BaseMessageModel();
            message.baseMessage.messageId = 3000000000L + i;
            message.baseMessage.createdAt = 1700000000000L;
            message.baseMessage.conversationId = "a conversation id longer than thirty-one bytes " + i;
            message.baseMessage.openIdEx = new OpenIdExModel();
            message.baseMessage.openIdEx.openId = -5L;
            message.baseMessage.openIdEx.tag = -40000L;
            reconnect.messageList.add(message);
        }
        PhotoContentModel photo = new PhotoContentModel();
        // Only the last byte is non-zero, so a body that loses the array's tail fails the array
        // comparison.
        photo.picBytes = new byte[70000];
        photo.picBytes[69999] = 9;
        photo.picSize = 65535L;
        photo.type = -129;
        BaseConversationModel conversation = new BaseConversationModel();
        conversation.extension = new HashMap<String, String>();
        for (int i = 0; i < 20; i++) {
            conversation.extension.put("k" + i, "v" + i);
        }

        byte[] body = cast.cast(new Object[]{reconnect, photo, conversation}, false);
        Object[] args = cast.cast(body, new Type[]{ReconnectMessageModel.class, PhotoContentModel.class,
                BaseConversationModel.class});

        ReconnectMessageModel r = (ReconnectMessageModel) args[0];
        assertEquals(17, r.messageList.size());
        BaseMessageModel last = r.messageList.get(16).baseMessage;
        // The last message was built with i = 16, so its id is 3000000000 + 16 = 3000000016.
        assertEquals(Long.valueOf(3000000016L), last.messageId);
        assertEquals(Long.valueOf(1700000000000L), last.createdAt);
        assertEquals("a conversation id longer than thirty-one bytes 16", last.conversationId);
        assertEquals(Long.valueOf(-5L), last.openIdEx.openId);
        assertEquals(Long.valueOf(-40000L), last.openIdEx.tag);
        // senderMessageStatus was never set and must come back as null, not as a default value.
        assertNull(r.messageList.get(0).senderMessageStatus);
        PhotoContentModel p = (PhotoContentModel) args[1];
        assertArrayEquals(photo.picBytes, p.picBytes);
        assertEquals(Long.valueOf(65535L), p.picSize);
        assertEquals(Integer.valueOf(-129), p.type);
        // HashMap equality compares entries regardless of order, so the order the entries take in
        // the body does not matter.
        assertEquals(conversation.extension, ((BaseConversationModel) args[2]).extension);
    }

    @Test
    public void aBodyThatDoesNotFitIsRefused() throws Exception {
        // Two strings are packed, then read against one declared type. The extra value makes the
        // read fail with "pack error".
        byte[] two = cast.cast(new Object[]{"a", "b"}, false);
        try {
            cast.cast(two, new Type[]{String.class});
            fail("two values for one argument");
        } catch (Exception e) {
            assertEquals("pack error", e.getMessage());
        }
        try {
            // A one-byte body of 0xc1, read as a String, fails with a WireException that names the
            // tag in lowercase hex.
            cast.cast(new byte[]{(byte) 0xc1}, String.class);
            fail("0xc1 is no pack tag");
        } catch (WireException e) {
            assertEquals("unknown pack tag c1", e.getMessage());
        }
    }
}
