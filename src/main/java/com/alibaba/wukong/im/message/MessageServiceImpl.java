/*
 * Implements the public MessageService API for message listeners and message removal. Listener
 * calls go straight to the injected MessageEventPoster; a null listener is ignored. removeMessages
 * checks its input and the login state, then starts an RpcTask on the IMContext executor. The
 * task's doRequest sends the server delete through MessageRpc for the valid ids only. On success,
 * processResult removes the messages from MessageCache, notifies listeners, and repairs the
 * conversation's latest message if it was one of those removed.
 */
package com.alibaba.wukong.im.message;

import android.text.TextUtils;

import com.alibaba.doraemon.trace.Trace;
import com.alibaba.wukong.Callback;
import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageListener;
import com.alibaba.wukong.im.MessageService;
import com.alibaba.wukong.im.conversation.ConversationCache;
import com.alibaba.wukong.im.conversation.ConversationEventPoster;
import com.alibaba.wukong.im.conversation.ConversationImpl;
import com.alibaba.wukong.im.trace.TraceUtil;

import image.RequestValidator;
import image.RpcTask;
import com.alibaba.wukong.im.context.IMContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MessageServiceImpl implements MessageService {

    /**
     * Because this field is static, it is set by MessageServiceImpl$$StaticInjection rather than
     * the instance adapter, and every instance shares it.
     */
    @Inject
    protected static ConversationEventPoster mConversationEventPoster;
    @Inject
    protected IMContext mIMContext;
    @Inject
    protected MessageCache mMessageCache;
    @Inject
    protected ConversationCache mConversationCache;
    @Inject
    protected MessageRpc mMessageRpc;
    @Inject
    protected MessageEventPoster mMessageEventPoster;

    @Override
    public void addMessageListener(MessageListener listener) {
        if (null != listener) {
            mMessageEventPoster.addListener(listener);
        }
    }

    @Override
    public void removeMessageListener(MessageListener listener) {
        if (null != listener) {
            mMessageEventPoster.removeListener(listener);
        }
    }

    @Override
    public void removeMessages(final Callback<Void> callback, final String cid, final Long... messageIds) {
        Trace trace = null;
        try {
            trace = TraceUtil.beginTrace("[TAG] Rem Msgs start");
            trace.info("[API] RemMsgs start->cid=" + cid);

            if (TextUtils.isEmpty(cid)) {
                trace.error("[API] Param cnv null");
                CallbackUtils.onException(callback, "101002", "PARAMETER_ERR:  conversationId is invalid");
                return;
            }

            if (messageIds == null || messageIds.length == 0) {
                trace.error("[API] Param msgIds null");
                CallbackUtils.onException(callback, "101002", "PARAMETER_ERR:  invalid messageIds");
                return;
            }

            if (!RequestValidator.checkLogin(callback, mIMContext)) {
                return;
            }

            // allMids keeps every id passed in, including null or invalid ones, and is used for
            // the local cache removal. Only the filtered list goes to the server.
            final List<Long> allMids = Arrays.asList(messageIds);

            trace.info("[API] MsgIds sz=" + messageIds.length);

            RpcTask<Void, Void> task = new RpcTask<Void, Void>(callback, false, true,
                    mIMContext.getExecutor()) {
                @Override
                public void doRequest(Void param, Callback<Void> listener) {
                    // Ids are filtered when the task runs, dropping nulls and any id
                    // RequestValidator flags as invalid. For example, if isInvalidMid rejects 5,
                    // the ids [5, null, 7] send only [7].
                    List<Long> onlineMids = new ArrayList<Long>();
                    for (Long mid : messageIds) {
                        if (mid == null || RequestValidator.isInvalidMid(mid)) {
                            continue;
                        }
                        onlineMids.add(mid);
                    }
                    if (!onlineMids.isEmpty()) {
                        mMessageRpc.removeMessages(onlineMids, listener);
                    } else {
                        // When no valid id is left, no server call is made and the listener is
                        // told of success directly.
                        if (listener != null) {
                            listener.onSuccess(null);
                        }
                    }
                }

                @Override
                public RpcTask<Void, Void>.Result processResult(RpcTask<Void, Void>.Result rpcResult) {
                    Trace trace = null;
                    try {
                        trace = TraceUtil.beginTrace("[TAG] Msgs rem after");
                        if (rpcResult.success) {
                            ArrayList<Message> removedMessages = mMessageCache.removeMessages(cid, allMids);
                            if (removedMessages != null && !removedMessages.isEmpty()) {
                                mMessageEventPoster.notifyMessagesRemoved(removedMessages);
                                ConversationImpl conversation = mConversationCache.getConversation(cid);

                                if (conversation != null) {
                                    MessageImpl latestMessage = (MessageImpl) conversation.latestMessage();
                                    // The latest message is replaced when the conversation has
                                    // none, or when its latest message is among the ids passed in.
                                    // contains compares by Long equality against those ids.
                                    if (latestMessage == null || allMids.contains(latestMessage.messageId)) {
                                        if (latestMessage != null) {
                                            latestMessage.status = Message.MessageStatus.DELETED;
                                        }
                                        MessageImpl newLatestMessage = mMessageCache.getLastMessage(cid);
                                        // Conversation listeners are notified only when
                                        // updateLastMessage reports a change.
                                        if (mConversationCache.updateLastMessage(cid, newLatestMessage)) {
                                            mConversationEventPoster.notifyLatestMessageChanged(conversation);
                                        }
                                    }
                                }
                            }
                        } else {
                            // On failure, nothing is removed locally. The error is only logged,
                            // and the result is returned unchanged.
                            trace.error("[API] Rpc rem msg err " + rpcResult.errorCode
                                    + " " + rpcResult.errorMessage);
                        }
                    } finally {
                        TraceUtil.endTrace(trace);
                    }
                    return rpcResult;
                }
            };
            task.start();
        } finally {
            // This trace covers only validation and starting the task; processResult opens its own
            // trace for the work done after the reply.
            TraceUtil.endTrace(trace);
        }
    }
}
