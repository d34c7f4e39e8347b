/*
 * Turns each pushed message into a stored and announced message. handleMessage wraps the
 * BaseMessageModel in a MessageModel marked unread, attaches sender read counts from the cached
 * conversation when there is one, and builds a MessageImpl. An RpcTask on the context's executor
 * then refreshes the sender's user entry, inserts the message into MessageCache and posts events
 * according to the conversation's status. When the message has no conversation, the task fetches
 * one remotely. processResult then merges it, binds it to the message, resets unread counts for
 * the user's own messages and posts the message again.
 */
package com.alibaba.wukong.im.push.handler;

import android.util.Log;

import com.alibaba.doraemon.trace.Trace;
import com.alibaba.wukong.Callback;
import com.alibaba.wukong.idl.im.models.BaseMessageModel;
import com.alibaba.wukong.idl.im.models.MessageModel;
import com.alibaba.wukong.idl.im.models.OpenIdExModel;
import com.alibaba.wukong.idl.im.models.ReceiverMessageStatusModel;
import com.alibaba.wukong.idl.im.models.SenderMessageStatusModel;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.conversation.ConversationCache;
import com.alibaba.wukong.im.conversation.ConversationEventPoster;
import com.alibaba.wukong.im.conversation.ConversationImpl;
import com.alibaba.wukong.im.conversation.ConversationRpc;
import com.alibaba.wukong.im.message.MessageCache;
import com.alibaba.wukong.im.message.MessageEventPoster;
import com.alibaba.wukong.im.message.MessageImpl;
import com.alibaba.wukong.im.trace.TraceUtil;
import com.alibaba.wukong.im.user.UserConverter;
import com.alibaba.wukong.im.utils.Utils;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

import image.MessageFactory;
import image.RpcTask;
import com.alibaba.wukong.im.context.IMContext;

import javax.inject.Inject;

/**
 * @see #onReceived(BaseMessageModel, AckCallback)
 */
public class MessageHandler extends ReceiverMessageHandler<BaseMessageModel> {

    @Inject
    protected IMContext mIMContext;

    @Inject
    protected ConversationCache mConversationCache;
    @Inject
    protected ConversationRpc mConversationRpc;

    @Inject
    protected MessageCache mMessageCache;

    @Inject
    protected ConversationEventPoster mConversationEventPoster;
    @Inject
    protected MessageEventPoster mMessageEventPoster;

    @Inject
    protected UserConverter mUserConverter;

    @Override
    public void onReceived(BaseMessageModel object, AckCallback ack) {
        BaseMessageModel msg = (BaseMessageModel) object;
        handleMessage(msg, ack);
    }

    /**
     * The constructor is protected, yet it is reachable from the injection adapter in the same
     * package.
     */
    protected MessageHandler() {
        super("msg");
    }

    public void handleMessage(final BaseMessageModel model, final AckCallback ack) {

        Log.v("MessageHandler", "receive BaseMessageModel");
        Trace trace = null;
        try {
            trace = TraceUtil.beginTrace("[TAG] MsgPush start");
            // A null model records an error, closes the trace through the finally block and
            // returns before any task starts, so ack is not called.
            if (model == null) {
                trace.error("[Push] Msg mod null");
                return;
            }
            trace.info("[Push] Recv msg " + model.messageId + " t=" + model.createdAt + " cid="
                    + model.conversationId, ack != null ? ack.getMid() : "");

            // Every pushed message starts as UNREAD on the receiving side.
            MessageModel messageModel = new MessageModel();
            messageModel.baseMessage = model;
            messageModel.receiverMessageStatus = new ReceiverMessageStatusModel();
            messageModel.receiverMessageStatus.readStatus = Message.ReadStatus.UNREAD.typeValue();

            // message's sender message status
            ConversationImpl conversation = mConversationCache
                    .getConversation(model.conversationId);
            // Sender status is built only when the conversation is cached, with unReadCount one
            // less than the member total; for example, 5 members give unReadCount 4 and totalCount
            // 5. On a cache miss, senderMessageStatus stays unset.
            if (conversation != null) {
                messageModel.senderMessageStatus = new SenderMessageStatusModel();
                messageModel.senderMessageStatus.unReadCount = conversation.totalMembers() - 1;
                messageModel.senderMessageStatus.totalCount = conversation.totalMembers();
            }

            // The possibly null cached conversation is passed in; doRequest checks
            // message.conversation(), not this local, to decide whether to fetch.
            final MessageImpl message = MessageFactory.createMessage(messageModel,
                    mIMContext.getUid(), conversation);
            // Captured as final so that the anonymous task can read it.
            final OpenIdExModel openIdModel = model.openIdEx;

            // doRequest and processResult close over model, message, openIdModel and ack, which is
            // why those are final.
            new RpcTask<Void, ConversationImpl>(null, false, true, mIMContext.getExecutor()) {

                @Override
                public void doRequest(Void param, Callback<ConversationImpl> rpcCallback) {

                    Trace trace = null;
                    try {
                        trace = TraceUtil.beginTrace("[TAG] MsgPush exe");
                        // Only pushes that carry open-id data refresh the user cache, using openId
                        // and tag converted to long.
                        if (null != openIdModel) {
                            // update user cache
                            mUserConverter.refreshUser(Utils.longValue(openIdModel.openId),
                                    Utils.longValue(openIdModel.tag));
                        }

                        // Events are posted only when insert reports success; a failed insert only
                        // logs an error.
                        if (mMessageCache.insert(model.conversationId, message)) {
                            trace.info("[Push] Sv msg suc");

                            // With no conversation on the message, the remote fetch's outcome goes
                            // to rpcCallback and is handled in processResult.
                            if (null == message.conversation()) {
                                trace.error("[Push] Conv nil");
                                mConversationRpc.getConversation(model.conversationId, rpcCallback);
                            } else {
                                Conversation.ConversationStatus status = message.conversation()
                                        .status();
                                // NORMAL posts the message, and also a latest-message event but
                                // only if updateLastMessage reports a change. OFFLINE and HIDE
                                // update the last message, then post the conversation as added
                                // before the message. Any other status only updates the last
                                // message and posts nothing.
                                if (status == Conversation.ConversationStatus.NORMAL) {
                                    mMessageEventPoster.notifyMessageAdded(message);
                                    // update conversation lastMessage
                                    if (mConversationCache.updateLastMessage(model.conversationId, message)) {
                                        mConversationEventPoster.notifyLatestMessageChanged(conversation);
                                    }
                                } else if (status == Conversation.ConversationStatus.OFFLINE
                                        || status == Conversation.ConversationStatus.HIDE) {
                                    trace.info("[Push] Msg hid");
                                    mConversationCache.updateLastMessage(model.conversationId, message);
                                    mConversationEventPoster.notifyAdded(conversation);
                                    mMessageEventPoster.notifyMessageAdded(message);
                                } else {
                                    trace.info("[Push] kk out");
                                    mConversationCache.updateLastMessage(model.conversationId, message);
                                }
                            }

                        } else {
                            trace.error("[Push] Sv msg err");
                        }
                    }
                    finally {
                        TraceUtil.endTrace(trace);
                    }

                    // ack succeeds after the inner trace is closed, on every path through
                    // doRequest that does not throw, including a failed insert and a pending
                    // remote fetch.
                    if (null != ack) {
                        ack.success();
                    }
                }

                @Override
                public RpcTask<Void, ConversationImpl>.Result processResult(
                        final RpcTask<Void, ConversationImpl>.Result rpcResult) {
                    Trace trace = null;
                    try {
                        trace = TraceUtil.beginTrace("[TAG] MsgPush after");
                        // A successful result with non-null data is required before merging;
                        // otherwise only the error code and message are traced.
                        if (rpcResult.success && null != rpcResult.data) {
                            // cover operation
                            int operation = mConversationCache.mergeConversation(rpcResult.data);
                            trace.info("[Push] Rpc get conv suc");

                            // A merge that succeeded (2 inserted, 1 updated) binds the message
                            // to the fetched conversation; only an insert posts that conversation
                            // as added.
                            if (operation > 0) {
                                // associate with the fetched conversation
                                message.conversation = rpcResult.data;
                            }
                            if (operation == 2) {
                                mConversationEventPoster.notifyAdded(rpcResult.data);
                            }

                            // immediate update conversation unread count
                            if (message.senderId == mIMContext.getUid()) {
                                // self sent message
                                trace.info("[Push] Self reset unread cnt");
                                // For a message the current user sent, the unread and total counts
                                // come from the fetched conversation; with 3 members, that is 2
                                // unread of 3.
                                mMessageCache.updateUnreadCount(rpcResult.data.conversationId(),
                                        message, rpcResult.data.totalMembers() - 1,
                                        rpcResult.data.totalMembers());
                            }

                            // notifyMessageAdded again to notify
                            mMessageEventPoster.notifyMessageAdded(message);

                        } else {
                            trace.error("[Push] Rpc get conv err " + rpcResult.errorCode + " "
                                    + rpcResult.errorMessage);
                        }
                    }
                    finally {
                        TraceUtil.endTrace(trace);
                    }

                    // The result is returned unchanged, whether it succeeded or not.
                    return rpcResult;
                }
            }.start();

        }
        finally {
            // The outer trace is always closed, including on the null-model return.
            TraceUtil.endTrace(trace);
        }
    }

}
