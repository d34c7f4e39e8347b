/*
 * Implements Message as a mutable record of one chat message, together with the operations on it:
 * sending or forwarding, deleting, marking read, tagging, and querying read receipts. Its
 * collaborators are static fields filled by the static injection class, so every instance shares
 * them, and they must be set before any operation runs. Most operations check login, then start an
 * RpcTask. Its doRequest talks to the RPC or media layer, and its processResult writes the outcome
 * to the message cache, the conversation cache and the event posters. In several paths a local
 * field changes, or an event is posted, only when the matching cache update returns true.
 */
package com.alibaba.wukong.im.message;

import android.text.TextUtils;

import com.alibaba.doraemon.trace.Trace;
import com.alibaba.wukong.Callback;
import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.im.AudioStreamController;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageContent;
import com.alibaba.wukong.im.MessageReceiver;
import com.alibaba.wukong.im.UnreadMember;
import com.alibaba.wukong.im.conversation.ConversationCache;
import com.alibaba.wukong.im.conversation.ConversationEventPoster;
import com.alibaba.wukong.im.conversation.ConversationImpl;
import com.alibaba.wukong.im.trace.TraceUtil;

import com.alibaba.wukong.im.context.IMContext;
import image.RequestValidator;
import image.RpcTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class MessageImpl implements Message {

    public int sendProgress = 0;
    public long sequence;
    public long createdAt;
    public long messageId;
    /**
     * Starts empty, and equals treats an empty localId as having no local identity, so such a
     * message can match another only by a valid messageId.
     */
    public String localId = "";
    public long senderId;
    /**
     * Starts OFFLINE. A new send in sendTo moves it to SENDING, then to SENT or back to OFFLINE,
     * and removeLocally sets DELETED.
     */
    public MessageStatus status;
    public int receiverCount;
    public MessageType messageType;
    public CreatorType creatorType;
    public MessageContent content;
    public int extraFlag;
    /**
     * Set to totalMembers - 1 on a new send, then refreshed by messageReceivers and unreadMembers;
     * allReceiversRead compares it with zero.
     */
    public int unreadCount;

    public long tag;
    public long privateTag;
    /**
     * Keyed by user id; isAt looks up the current user's uid among the keys.
     */
    public Map<Long, String> atOpenIds;
    /**
     * read() does nothing while this is true.
     */
    public boolean haveRead;
    public Map<String, String> extension;
    public Map<String, String> memberExtension;

    private transient boolean pending;
    private transient boolean updated;
    /**
     * When present and its state is not 1, a new send goes to sendStreamed instead of being
     * persisted first.
     */
    public transient AudioStreamControllerImpl audioStreamController;

    /**
     * sendTo replaces this with the cached conversation when one exists; equals needs it non-null
     * to match anything but itself.
     */
    public ConversationImpl conversation;
    /**
     * Shared by all instances and null until the static injection has run.
     */
    @Inject protected static IMContext sIMContext;
    @Inject protected static MessageRpc sMessageRpc;
    @Inject protected static MessageCache sMessageCache;
    @Inject protected static MessageMediaSender sMessageMediaSender;
    @Inject protected static MessageReadTask sMessageReadTask;

    @Inject protected static ConversationCache sConversationCache;
    @Inject protected static MessageEventPoster sMessageEventPoster;
    @Inject protected static ConversationEventPoster sConversationEventPoster;

    public MessageImpl() {
        status = MessageStatus.OFFLINE;
        pending = false;
        unreadCount = 0;
    }

    public Conversation conversation() {
        return conversation;
    }

    public long messageId() {
        return messageId;
    }

    public String localId() {
        return localId;
    }

    public int sendProgress() {
        return sendProgress;
    }

    public long senderId() {
        return senderId;
    }

    public Message.MessageType messageType() {
        return messageType;
    }

    public CreatorType creatorType() {
        return creatorType;
    }

    public long createdAt() {
        return createdAt;
    }

    public int unReadCount() {
        return unreadCount;
    }

    public int receiverCount() {
        return receiverCount;
    }

    public MessageContent messageContent() {
        return content;
    }

    public MessageStatus status() {
        return status;
    }

    /**
     * The identity check comes after the type check but before any conversation check, so a
     * message with a null conversation still equals itself. For example, two messages in one
     * conversation from sender 7, both with localId "L1" and still without a valid messageId,
     * compare equal.
     */
    public boolean equals(Object o) {
        if (o == null || !(o instanceof MessageImpl)) {
            return false;
        }

        if (o == this) {
            return true;
        }

        MessageImpl m = (MessageImpl) o;
        /**
         * Messages in the same conversation are equal if one of the below conditions holds
         * 1. same valid message id
         * 2. same sender and same non-empty local ID
         */
        return conversation != null && conversation.equals(m.conversation) &&
                ((!RequestValidator.isInvalidMid(messageId) && m.messageId == messageId) ||
                        (m.senderId == senderId && !TextUtils.isEmpty(localId) && localId.equals(m.localId)));
    }

    public long tag() {
        return tag;
    }

    /**
     * Returns null both when the key is absent and when there is no extension map.
     */
    public String extension(String key) {
        return extension == null ? null : extension.get(key);
    }

    public long privateTag() {
        return privateTag;
    }

    public String privateExtension(String key) {
        return memberExtension == null ? null : memberExtension.get(key);
    }

    /**
     * Returns at once when the tag is unchanged or no user is logged in. No callback is given to
     * the task, so the caller is not told the outcome.
     */
    public void updatePrivateTag(final long tag) {
        if (privateTag == tag) {
            return;
        }

        if (!RequestValidator.checkLogin(null, sIMContext)) {
            return;
        }

        new RpcTask<Void, Void>(null, false, true, sIMContext.getExecutor()) {
            @Override
            public void doRequest(Void param, Callback<Void> listener) {
                // A message with no valid server id reports success without any RPC, so
                // processResult still stores the tag locally.
                if (RequestValidator.isInvalidMid(messageId)) {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                } else {
                    List<Long> openIds = new ArrayList<Long>();
                    // Only the current user's uid is tagged, which makes the tag private to that
                    // user.
                    openIds.add(Long.valueOf(sIMContext.getUid()));
                    sMessageRpc.tagMembers(messageId, tag, openIds, listener);
                }
            }

            @Override
            public RpcTask<Void, Void>.Result processResult(RpcTask<Void, Void>.Result rpcResult) {
                if (rpcResult.success) {
                    // privateTag changes before the cache write, so it stays changed even if
                    // updateMemberInfo returns false; only the change event depends on that
                    // result.
                    privateTag = tag;
                    String cid = conversation == null ? null : conversation.conversationId();
                    if (sMessageCache.updateMemberInfo(cid, MessageImpl.this, Long.valueOf(tag), null)) {
                        sMessageEventPoster.notifyMessageChanged(MessageImpl.this);
                    }
                }

                return rpcResult;
            }
        }.start();
    }

    public void updatePrivateExtension(final String key, final String value) {

    }

    public boolean allReceiversRead() {
        return unreadCount == 0;
    }

    /**
     * Skips when no user is logged in, when the message is already read, when it has no valid
     * server id, or when the current user sent it. Otherwise the id is queued under its
     * conversation in MessageReadTask and execute() is triggered. A message without a conversation
     * id is dropped without notice.
     */
    public void read() {
        String cid = null;

        if (!RequestValidator.checkLogin(null, sIMContext)) {
            return;
        }

        if (haveRead || RequestValidator.isInvalidMid(messageId) || sIMContext.getUid() == senderId) {
            return;
        }

        if (conversation != null) {
            cid = conversation.conversationId();
        }

        if (!TextUtils.isEmpty(cid)) {
            sMessageReadTask.addPendingMid(cid, messageId);
            sMessageReadTask.execute();
        }
    }

    public boolean iHaveRead() {
        return haveRead;
    }

    /**
     * A message with no valid server id fails with 101002 before login is even checked. The
     * listener receives the receiver list returned by getMemberStatuses.
     */
    public void messageReceivers(final Callback<List<MessageReceiver>> listener) {
        if (RequestValidator.isInvalidMid(messageId)) {
            CallbackUtils.onException(listener, "101002", "PARAMETER_ERR:  message is offline");
            return;
        }

        if (!RequestValidator.checkLogin(listener, sIMContext)) {
            return;
        }

        new RpcTask<Void, List<MessageReceiver>>(listener, false, true, sIMContext.getExecutor()) {
            @Override
            public void doRequest(Void param, Callback<List<MessageReceiver>> listener) {
                sMessageRpc.getMemberStatuses(null, messageId, listener);
            }

            @Override
            public RpcTask<Void, List<MessageReceiver>>.Result processResult(
                    final RpcTask<Void, List<MessageReceiver>>.Result rpcResult) {
                if (rpcResult.success && rpcResult.data != null) {
                    // Counting runs as a separate executor task, so processResult returns the
                    // result at once, and the unread count may change after the listener has been
                    // called.
                    sIMContext.getExecutor().execute(new Runnable() {
                        public void run() {
                            int count = 0;
                            for (MessageReceiver mr : rpcResult.data) {
                                // Null entries are skipped, and every other status except READ
                                // counts as unread. For example, five entries with 2 READ, 1 null
                                // and 2 others give a count of 2.
                                if (mr != null && mr.readStatus() != ReadStatus.READ) {
                                    count++;
                                }
                            }

                            if (unreadCount != count) {
                                String cid = conversation == null ? null : conversation.conversationId();
                                // The cache is written first; the local count and the change event
                                // follow only when the cache accepts the new value.
                                if (sMessageCache.updateUnreadCount(cid, MessageImpl.this, count, receiverCount)) {
                                    unreadCount = count;
                                    sMessageEventPoster.notifyMessageChanged(MessageImpl.this);
                                }
                            }

                        }
                    });

                }

                return rpcResult;
            }
        }.start();
    }

    /**
     * Works like messageReceivers, but the unread count is simply the size of the returned list,
     * and it is updated inline within processResult.
     */
    public void unreadMembers(final Callback<List<UnreadMember>> listener) {
        if (RequestValidator.isInvalidMid(messageId)) {
            CallbackUtils.onException(
                    listener,
                    "101002",
                    "PARAMETER_ERR:  message is offline");
            return;
        }

        if (!RequestValidator.checkLogin(listener, sIMContext)) {
            return;
        }

        new RpcTask<Void, List<UnreadMember>>(listener, false, true, sIMContext.getExecutor()) {
            @Override
            public void doRequest(Void param, Callback<List<UnreadMember>> listener) {
                sMessageRpc.getUnreadMembers(messageId, listener);
            }

            @Override
            public RpcTask<Void, List<UnreadMember>>.Result processResult(
                    RpcTask<Void, List<UnreadMember>>.Result rpcResult) {
                if (rpcResult.success && rpcResult.data != null) {
                    int count = rpcResult.data.size();
                    if (unreadCount != count) {
                        String cid = conversation == null ? null : conversation.conversationId();
                        if (sMessageCache.updateUnreadCount(cid, MessageImpl.this, count, receiverCount)) {
                            unreadCount = count;
                            sMessageEventPoster.notifyMessageChanged(MessageImpl.this);
                        }
                    }
                }

                return rpcResult;
            }
        }.start();
    }

    /**
     * The trace ends in the finally block as soon as the task has been started or the login check
     * has returned, not when the RPC completes.
     */
    public void delete(final Callback<Void> listener) {
        Trace trace = null;
        try {
            trace = TraceUtil.beginTrace("[TAG] Msg del start");
            trace.info("[API] Msg del " + this.messageId);

            if (!RequestValidator.checkLogin(listener, sIMContext)) {
                return;
            }

            new RpcTask<Void, Void>(listener, false, true, sIMContext.getExecutor()) {
                @Override
                public void doRequest(Void param, Callback<Void> listener) {
                    // A message with no valid server id exists only locally, so it reports success
                    // without an RPC and is then removed from local state.
                    if (RequestValidator.isInvalidMid(messageId)) {
                        if (listener != null) {
                            listener.onSuccess(null);
                        }
                    } else {
                        sMessageRpc.deleteMessage(messageId, listener);
                    }
                }

                @Override
                public RpcTask<Void, Void>.Result processResult(RpcTask<Void, Void>.Result rpcResult) {
                    // On failure the error is only logged, and the cache and status stay
                    // unchanged.
                    if (rpcResult.success) {
                        removeLocally();
                    } else {
                        TraceUtil.logError("[TAG] Msg del after", "[API] Rpc del msg err " + rpcResult.errorCode + " " + rpcResult.errorMessage);
                    }
                    return rpcResult;
                }
            }.start();
        } finally {
            TraceUtil.endTrace(trace);
        }
    }

    /**
     * Marks the message DELETED, posts the removal, then deletes it from the cache. The
     * conversation's latest message is refreshed only when there is none, or when its messageId
     * equals this one. For example, if the latest has id 42 and id 40 is deleted, the method
     * returns early. Otherwise the old latest is marked DELETED, and the conversation's last
     * message becomes whatever getLastMessage now returns.
     */
    private void removeLocally() {
        String cid = conversation == null ? null : conversation.conversationId();
        status = MessageStatus.DELETED;
        sMessageEventPoster.notifyMessageRemoved(this);
        sMessageCache.delete(cid, this);
        ConversationImpl conversation = sConversationCache.getConversation(cid);
        if (conversation != null) {
            MessageImpl latestMessage = (MessageImpl) conversation.latestMessage();
            if (latestMessage != null && latestMessage.messageId != this.messageId) {
                return;
            }

            if (latestMessage != null) {
                latestMessage.status = MessageStatus.DELETED;
            }

            MessageImpl toUpdate = sMessageCache.getLastMessage(cid);

            // The latest-message event is posted only when the conversation cache reports a
            // change.
            if (sConversationCache.updateLastMessage(cid, toUpdate)) {
                sConversationEventPoster.notifyLatestMessageChanged(conversation);
            }
        }
    }

    @Override
    public boolean isAt() {
        // Returns false when there is no at map.
        return atOpenIds != null && atOpenIds.containsKey(sIMContext.getUid());
    }

    @Override
    public Map<Long, String> atOpenIds() {
        return atOpenIds;
    }

    @Override
    public int compareTo(Object message) {
        return compareByTime((Message) message);
    }

    /**
     * Orders by createdAt ascending, and a null argument makes this message compare as greater.
     * Only the sign of the long difference is returned, with no cast to int, so a gap of
     * 5000000000 still yields 1.
     */
    public int compareByTime(Message another) {
        if (another == null) {
            return 1;
        }

        long result = createdAt - another.createdAt();
        if (result < 0) {
            return -1;
        } else if (result > 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Equal messages answer 0 without touching the cache, and messages from different
     * conversations fail with 101002. Otherwise the offset comes from updateBetween in the message
     * cache, run on the executor.
     */
    public void compareOffset(final Message message, final Callback<Integer> listener) {
        if (this.equals(message)) {
            CallbackUtils.onSuccess(listener, 0);
            return;
        }

        if (conversation == null || !conversation.equals(message.conversation())) {
            CallbackUtils.onException(
                    listener,
                    "101002",
                    "PARAMETER_ERR:  message not in same conversation");
            return;
        }

        if (!RequestValidator.checkLogin(listener, sIMContext)) {
            return;
        }

        new RpcTask<Void, Integer>(listener, false, false, sIMContext.getExecutor()) {
            @Override
            public void doRequest(Void param, Callback<Integer> listener) {
                int offset = sMessageCache.updateBetween(conversation.conversationId(), MessageImpl.this, message);
                // 0 already means the two messages are equal, so a 0 from the cache is reported as
                // a missing message.
                if (offset == 0) {
                    listener.onException("101002", "PARAMETER_ERR:  message not exist");
                } else {
                    listener.onSuccess(offset);
                }
            }
        }.start();
    }

    /**
     * An offset of 0 answers with this message at once. Any other offset is looked up in the
     * message cache, and whatever getMessageAtOffset returns, null included, is passed to the
     * listener.
     */
    public void getOffsetMessage(final int offset, final boolean isContinued, final Callback<Message> listener) {
        if (offset == 0) {
            CallbackUtils.onSuccess(listener, this);
            return;
        }

        if (conversation == null) {
            CallbackUtils.onException(
                    listener,
                    "101002",
                    "PARAMETER_ERR:  conversation is null");
            return;
        }

        if (!RequestValidator.checkLogin(listener, sIMContext)) {
            return;
        }

        new RpcTask<Void, Message>(listener, false, false, sIMContext.getExecutor()) {
            @Override
            public void doRequest(Void param, Callback<Message> listener) {
                Message m = sMessageCache.getMessageAtOffset(conversation.conversationId(), MessageImpl.this, offset, isContinued);
                listener.onSuccess(m);
            }
        }.start();
    }

    /**
     * The lock on this instance covers validation and the starting of the task. Each invalid input
     * fails with 101002 (a null conversation, an empty id, a conversation in QUIT or KICKOUT, or
     * missing content). A message that already has a valid server id is forwarded; any other
     * message is sent as new.
     */
    @Override
    public synchronized void sendTo(final Conversation conversation, final Callback<Message> listener) {
        String cid;
        Trace trace = null;
        if (conversation == null) {
            // The empty id lets the trace line print before the null check rejects the call.
            cid = "";
        } else {
            cid = conversation.conversationId();
        }
        try {
            trace = TraceUtil.beginTrace("[TAG] Msg send start");
            trace.info("[API] sendMsg start->" + this.messageId + " cid=" + cid);

            if (conversation == null) {
                trace.error("[API] Param cnv null");
                CallbackUtils.onException(
                        listener,
                        "101002",
                        "PARAMETER_ERR:  conversation is empty");
                return;
            }

            if (TextUtils.isEmpty(cid) || conversation.status() == Conversation.ConversationStatus.QUIT || conversation.status() == Conversation.ConversationStatus.KICKOUT) {
                trace.error("[API] Param cid null or cnv sts err " + conversation.status());
                CallbackUtils.onException(
                        listener,
                        "101002",
                        "PARAMETER_ERR:  conversation is invalid");
                return;
            }

            if (this.content == null) {
                trace.error("[API] Param mcont null");
                CallbackUtils.onException(
                        listener,
                        "101002",
                        "PARAMETER_ERR:  message has no messageContent");
                return;
            }

            if (!RequestValidator.checkLogin(listener, sIMContext)) {
                return;
            }

            // Captured before sending and passed to updateSentResult together with the server
            // result, which may carry a different id.
            final long oldMid = messageId;
            final String conversationId = cid;
            if (!RequestValidator.isInvalidMid(this.messageId)) {
                // the message already has a server id: forward it
                new RpcTask<Void, MessageImpl>(listener, false, true, sIMContext.getExecutor()) {
                    @Override
                    public void doRequest(Void param, Callback<MessageImpl> listener) {
                        // Prefers the cached conversation object so that later events use the
                        // shared instance; a passed conversation that is not a ConversationImpl
                        // fails the cast here.
                        ConversationImpl conv = sConversationCache.getConversation(conversationId);
                        if (conv != null) {
                            MessageImpl.this.conversation = conv;
                        } else {
                            MessageImpl.this.conversation = (ConversationImpl) conversation;
                        }
                        sMessageRpc.forwardMessage(MessageImpl.this, conversationId, listener);
                    }

                    @Override
                    public RpcTask<Void, MessageImpl>.Result processResult(RpcTask<Void, MessageImpl>.Result rpcResult) {
                        Trace trace = null;
                        try {
                            trace = TraceUtil.beginTrace("[TAG] Msg send after");
                            if (rpcResult.success && rpcResult.data != null) {
                                trace.info("[API] Rpc fd msg " + rpcResult.data.messageId() + " suc,t=" + rpcResult.data.createdAt());

                                // The forward result is a separate message object, and it is the
                                // one stored and announced, while this instance keeps its own id
                                // and status.
                                MessageImpl ms = rpcResult.data;
                                // Checks the status of the conversation that was passed in, and
                                // revives an OFFLINE or HIDE conversation to NORMAL, posting
                                // notifyAdded only when the cache update succeeds.
                                if (conversation.status() == Conversation.ConversationStatus.OFFLINE || conversation.status() == Conversation.ConversationStatus.HIDE) {
                                    if (sConversationCache.updateStatus(conversationId, Conversation.ConversationStatus.NORMAL)) {
                                        trace.info("[API] conv ofln " + conversationId);
                                        sConversationEventPoster.notifyAdded(MessageImpl.this.conversation);
                                    } else {
                                        trace.error("[API] conv ofln upt err");
                                    }
                                }

                                if (sMessageCache.insertMessage(conversationId, ms, true)) {
                                    trace.info("[API] Sv fd msg suc");
                                    sMessageEventPoster.notifyMessageAdded(ms);
                                }

                                if (sConversationCache.updateLastMessage(conversationId, ms)) {
                                    sConversationEventPoster.notifyLatestMessageChanged(MessageImpl.this.conversation);
                                }
                            } else {
                                trace.error("[API] Rpc fd msg err " + rpcResult.errorCode + " " + rpcResult.errorMessage);
                            }
                            return rpcResult;
                        } finally {
                            TraceUtil.endTrace(trace);
                        }
                    }
                }.start();
            } else {
                // a new local message: store it and send it
                new RpcTask<Void, MessageImpl>(listener, false, true, sIMContext.getExecutor()) {
                    @Override
                    public void doRequest(Void param, Callback<MessageImpl> listener) {
                        ConversationImpl conv = sConversationCache.getConversation(conversationId);
                        if (conv != null) {
                            MessageImpl.this.conversation = conv;
                        } else {
                            MessageImpl.this.conversation = (ConversationImpl) conversation;
                        }
                        // Status, counts and creator type are set on the executor before anything
                        // is persisted or sent.
                        status = MessageStatus.SENDING;

                        // The sender is excluded from the unread count. For example, 3 members
                        // give unreadCount 2 and receiverCount 3.
                        unreadCount = MessageImpl.this.conversation.totalMembers() - 1;
                        receiverCount = MessageImpl.this.conversation.totalMembers();
                        creatorType = CreatorType.SELF;

                        if (audioStreamController != null && audioStreamController.getState() != 1) {
                            sMessageMediaSender.sendStreamed(MessageImpl.this, listener);
                        } else {
                            // The message is stored and announced in SENDING state before the
                            // network call, so listeners can show it while it is in flight.
                            persistSentMessage(conversationId);

                            // Content type 1 goes through sendMessage, and every other type goes
                            // through sendMedia.
                            switch (content.type()) {
                                case 1:
                                    sMessageRpc.sendMessage(MessageImpl.this, listener);
                                    break;

                                default:
                                    sMessageMediaSender.sendMedia(MessageImpl.this, listener);
                                    break;
                            }
                        }
                    }

                    @Override
                    public RpcTask<Void, MessageImpl>.Result processResult(RpcTask<Void, MessageImpl>.Result rpcResult) {
                        Trace trace = null;
                        try {
                            trace = TraceUtil.beginTrace("[TAG] Msg send after");
                            if (rpcResult.success) {
                                trace.info("[API] Rpc sd msg " + rpcResult.data.messageId() + " suc, t=" + rpcResult.data.createdAt());
                                // This instance becomes SENT, while the cached row found by oldMid
                                // is replaced with rpcResult.data, and the events carry that
                                // returned object.
                                status = MessageStatus.SENT; // status update
                                if (sMessageCache.updateSentResult(conversationId, oldMid, rpcResult.data)) {
                                    sMessageEventPoster.notifyMessageChanged(rpcResult.data);

                                    // The conversation's last message is updated only if the
                                    // cached row was updated first.
                                    if (sConversationCache.updateLastMessage(conversationId, rpcResult.data)) {
                                        sConversationEventPoster.notifyLatestMessageChanged(MessageImpl.this.conversation);
                                    }
                                }
                            } else {
                                trace.error("[API] Rpc sd msg err " + rpcResult.errorCode + " " + rpcResult.errorMessage);
                                // On failure the status goes back to OFFLINE. For error code
                                // 101008 no events are posted, so listeners do not see this status
                                // change.
                                status = MessageStatus.OFFLINE;

                                if (!"101008".equals(rpcResult.errorCode)) {
                                    sMessageEventPoster.notifyMessageChanged(MessageImpl.this);
                                    sConversationEventPoster.notifyLatestMessageChanged(MessageImpl.this.conversation);
                                }
                            }
                            return rpcResult;
                        } finally {
                            TraceUtil.endTrace(trace);
                        }
                    }
                }.start();
            }
        } finally {
            // Ends the outer trace when sendTo returns; each processResult opens and ends its own
            // trace.
            TraceUtil.endTrace(trace);
        }
    }

    /**
     * Runs on the executor from the new-send path, after conversation has been set in doRequest.
     * It revives an OFFLINE or HIDE conversation, inserts this message into the cache, and makes
     * it the conversation's last message. An event is posted for each step that reports success.
     */
    private void persistSentMessage(String cid) {
        Trace trace = null;
        try {
            trace = TraceUtil.beginTrace("[TAG] Msg chkSend");
            if (conversation.status() == Conversation.ConversationStatus.OFFLINE || conversation.status() == Conversation.ConversationStatus.HIDE) {
                if (sConversationCache.updateStatus(cid, Conversation.ConversationStatus.NORMAL)) {
                    trace.info("[API] cnv ofln " + cid);
                    sConversationEventPoster.notifyAdded(conversation);
                } else {
                    trace.error("[API] conv ofln upt err");
                }
            }

            if (sMessageCache.insertMessage(cid, this, true)) {
                trace.info("[API] Sv msg suc");
                sMessageEventPoster.notifyMessageAdded(this);
            }

            if (sConversationCache.updateLastMessage(cid, this)) {
                sConversationEventPoster.notifyLatestMessageChanged(conversation);
            }
        } finally {
            TraceUtil.endTrace(trace);
        }
    }

    @Override
    public AudioStreamController getAudioStreamController() {
        return audioStreamController;
    }
}
