/*
 * Converts between the app's MessageImpl and the IDL models: toRpcMessage builds what is sent,
 * toForwardModel builds what forwards a message, and toMessage rebuilds a MessageImpl from a
 * server MessageModel. toSendModel and createMessage simply delegate to those two, and copyMessage
 * duplicates one MessageImpl into another, optionally without sharing its mutable parts.
 */
package image;

import com.alibaba.wukong.idl.im.models.BaseMessageModel;
import com.alibaba.wukong.idl.im.models.ForwardMessageModel;
import com.alibaba.wukong.idl.im.models.MessageModel;
import com.alibaba.wukong.idl.im.models.SendMessageModel;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.conversation.ConversationImpl;
import com.alibaba.wukong.im.message.MessageImpl;
import com.alibaba.wukong.im.utils.Utils;

import java.util.HashMap;

/**
 * Turns messages into the IDL models the server takes, and the server's models into messages.
 */
public final class MessageFactory {

    /**
     * No instances; static methods only.
     */
    private MessageFactory() {
    }

    public static SendMessageModel toSendModel(MessageImpl message, String nick) {
        return toRpcMessage(message, nick);
    }

    /**
     * The message to send along with a request; null for no message.
     */
    public static SendMessageModel toRpcMessage(MessageImpl message, String nick) {
        if (message == null) {
            return null;
        }
        SendMessageModel model = new SendMessageModel();
        // Each nested lookup falls back to null, so a message without a conversation, type or
        // creator still converts.
        model.conversationId = message.conversation == null ? null : message.conversation.conversationId;
        model.uuid = message.localId;
        model.type = message.messageType == null ? null : message.messageType.typeValue();
        model.creatorType = message.creatorType == null ? null : message.creatorType.typeValue();
        if (message.content != null) {
            model.contentType = message.content.type();
            // Content travels as its type code and its toString form, which toMessage and
            // copyMessage read back with BaseContent.parseContent.
            model.content = message.content.toString();
        }
        // These are handed over as the same objects, not copies.
        model.atOpenIds = message.atOpenIds;
        model.tag = message.tag;
        model.extension = message.extension;
        model.nickName = nick;
        return model;
    }

    public static ForwardMessageModel toForwardModel(String uuid, long messageId, String toCid, String nick) {
        ForwardMessageModel model = new ForwardMessageModel();
        model.uuid = uuid;
        model.messageId = messageId;
        model.toConversationId = toCid;
        model.nickName = nick;
        return model;
    }

    /**
     * A message of the server as the user myUid sees it, in the given conversation (which may be
     * null); null for a model without a message.
     */
    public static MessageImpl toMessage(MessageModel model, long myUid, ConversationImpl conversation) {
        BaseMessageModel base = model == null ? null : model.baseMessage;
        if (base == null) {
            return null;
        }
        MessageImpl message = new MessageImpl();
        message.conversation = conversation;
        message.messageId = Utils.longValue(base.messageId);
        message.createdAt = Utils.longValue(base.createdAt);
        // The creation time doubles as the sequence.
        message.sequence = message.createdAt;
        // A missing uuid becomes an empty local id, and a missing openIdEx gives sender id 0.
        message.localId = base.uuid == null ? "" : base.uuid;
        message.senderId = base.openIdEx == null ? 0 : Utils.longValue(base.openIdEx.openId);
        // Anything built from a server model counts as already sent.
        message.status = Message.MessageStatus.SENT;
        message.messageType = Message.MessageType.fromValue(Utils.intValue(base.type));
        message.creatorType = Message.CreatorType.fromValue(Utils.intValue(base.creatorType));
        message.content = BaseContent.parseContent(Utils.intValue(base.contentType), base.content);
        message.atOpenIds = base.atOpenIds;
        message.tag = Utils.longValue(base.tag);
        message.extension = base.extension;
        message.privateTag = Utils.longValue(base.memberTag);
        message.memberExtension = base.memberExtension;
        // Read when the current user sent it, e.g. senderId 42 with myUid 42, whatever the
        // receiver status says; otherwise only when the receiver status says READ.
        message.haveRead = message.senderId == myUid || (model.receiverMessageStatus != null
                && Utils.intValue(model.receiverMessageStatus.readStatus) == Message.ReadStatus.READ.typeValue());
        // Without a sender status, unreadCount and receiverCount keep the values a new MessageImpl
        // starts with.
        if (model.senderMessageStatus != null) {
            message.unreadCount = Utils.intValue(model.senderMessageStatus.unReadCount);
            message.receiverCount = Utils.intValue(model.senderMessageStatus.totalCount);
        }
        return message;
    }

    /**
     * A message the server pushed.
     */
    public static MessageImpl createMessage(MessageModel model, long myUid, ConversationImpl conversation) {
        return toMessage(model, myUid, conversation);
    }

    /**
     * Copies every field of src into dst; deep gives dst its own content and maps.
     */
    public static void copyMessage(MessageImpl src, MessageImpl dst, boolean deep) {
        // First a shallow copy, so dst shares its content and maps with src.
        dst.conversation = src.conversation;
        dst.messageId = src.messageId;
        dst.createdAt = src.createdAt;
        dst.sequence = src.sequence;
        dst.localId = src.localId;
        dst.senderId = src.senderId;
        dst.status = src.status;
        dst.messageType = src.messageType;
        dst.creatorType = src.creatorType;
        dst.content = src.content;
        dst.atOpenIds = src.atOpenIds;
        dst.tag = src.tag;
        dst.extension = src.extension;
        dst.privateTag = src.privateTag;
        dst.memberExtension = src.memberExtension;
        dst.haveRead = src.haveRead;
        dst.unreadCount = src.unreadCount;
        dst.receiverCount = src.receiverCount;
        dst.extraFlag = src.extraFlag;
        if (deep) {
            // Content is rebuilt by reparsing its serialized form and each map is copied into a
            // new HashMap, so later changes to dst's content or maps leave src alone; null stays
            // null.
            dst.content = src.content == null ? null : BaseContent.parseContent(src.content.type(), src.content.toString());
            dst.atOpenIds = src.atOpenIds == null ? null : new HashMap<Long, String>(src.atOpenIds);
            dst.extension = src.extension == null ? null : new HashMap<String, String>(src.extension);
            dst.memberExtension = src.memberExtension == null ? null : new HashMap<String, String>(src.memberExtension);
        }
    }
}
