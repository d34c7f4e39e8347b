/*
 * Applies a pushed message tag notice to the cached message and notifies listeners.
 * updatePrivateTag looks the message up synchronously, then starts an RpcTask on the IM context's
 * executor. The task's doRequest stores the member tag and extension in the message cache and on
 * the message, then acks the push. A message that already has its conversation gets a change event
 * at once; otherwise the conversation is fetched, and processResult merges it into the
 * conversation cache, attaches it and posts the message as added.
 */
package com.alibaba.wukong.im.push.handler;

import com.alibaba.doraemon.trace.Trace;
import com.alibaba.wukong.Callback;
import com.alibaba.wukong.idl.im.models.MessageTagNoticeModel;
import com.alibaba.wukong.im.conversation.ConversationCache;
import com.alibaba.wukong.im.conversation.ConversationEventPoster;
import com.alibaba.wukong.im.conversation.ConversationImpl;
import com.alibaba.wukong.im.conversation.ConversationRpc;
import com.alibaba.wukong.im.message.MessageCache;
import com.alibaba.wukong.im.message.MessageEventPoster;
import com.alibaba.wukong.im.message.MessageImpl;
import com.alibaba.wukong.im.trace.TraceUtil;
import com.alibaba.wukong.im.utils.Utils;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

import image.RpcTask;
import com.alibaba.wukong.im.context.IMContext;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MessagePrivateTagUpdater {
    @Inject
    protected MessageCache mMessageCache;

    @Inject
    protected ConversationCache mConversationCache;

    @Inject
    protected ConversationRpc mConversationRpc;

    @Inject
    protected ConversationEventPoster mConversationEventPoster;

    @Inject
    protected MessageEventPoster mMessageEventPoster;

    @Inject
    protected IMContext mIMContext;

    public void updatePrivateTag(final ReceiverMessageHandler.AckCallback callback, final MessageTagNoticeModel model) {
        Trace t = null;
        try {
            t = TraceUtil.beginTrace("[TAG] MsgPri start");
            if (model == null) {
                t.error("[Push] MsgPri model null");
                return;
            }

            t.info("[Push] Recv msg pri " + model.messageId + " cid=" + model.conversationId);
            // The lookup runs on the calling thread before the task starts, and the task captures
            // this reference. If it is null, doRequest fails the ack with "msg null" and touches
            // no cache.
            final MessageImpl messageImpl = mMessageCache.getMessage(model.conversationId, model.messageId);

            new RpcTask<Void, ConversationImpl>(null, false, true, mIMContext.getExecutor()) {
                @Override
                public void doRequest(Void data, Callback<ConversationImpl> convCallback) {
                    if (null == messageImpl) {
                        if (callback != null) {
                            callback.failed("msg null");
                        }
                        return;
                    }
                    // add tag and extension to member info
                    mMessageCache.updateMemberInfo(model.conversationId, messageImpl, model.memberTag, model.memberExtension);

                    messageImpl.privateTag = Utils.longValue(model.memberTag);
                    messageImpl.memberExtension = model.memberExtension;
                    // Without an attached conversation the event waits for the fetch, and
                    // processResult then reports the message as added rather than changed.
                    if (null != messageImpl.conversation) {
                        mMessageEventPoster.notifyMessageChanged(messageImpl);
                    } else {
                        mConversationRpc.getConversation(model.conversationId, convCallback);
                    }
                    // The ack is sent in both branches whatever the outcome of the conversation
                    // fetch; a failed fetch is only logged.
                    if (callback != null) {
                        callback.success();
                    }
                }

                @Override
                public RpcTask<Void, ConversationImpl>.Result processResult(RpcTask<Void, ConversationImpl>.Result rpcResponse) {
                    // On a failed or empty reply the message gets no conversation and no event is
                    // posted for it.
                    if (!rpcResponse.success || rpcResponse.data == null) {
                        TraceUtil.logError("[TAG] MsgPri after", "[Push] Rpc get conv err " + rpcResponse.errorCode + " " + rpcResponse.errorMessage);
                        return rpcResponse;
                    }

                    // Only a merge result of 2 posts a conversation-added event.
                    if (mConversationCache.mergeConversation(rpcResponse.data) == 2) {
                        mConversationEventPoster.notifyAdded(rpcResponse.data);
                    }

                    // notify msg changed
                    messageImpl.conversation = rpcResponse.data;
                    mMessageEventPoster.notifyMessageAdded(messageImpl);

                    return rpcResponse;
                }
            }.start();
        } finally {
            // endTrace also runs after the early return for a null model.
            TraceUtil.endTrace(t);
        }
    }
}
