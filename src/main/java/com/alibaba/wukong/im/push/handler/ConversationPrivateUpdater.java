/*
 * Applies a conversation private push to local state. handleUpdate opens a trace and starts an
 * RpcTask on the context's executor. On a cache hit, doRequest updates the cached conversation's
 * top value and posts a top-changed event; on a cache miss, it fetches the conversation remotely.
 * processResult then merges a fetched conversation into the cache and posts it as added when the
 * merge reports an insert.
 */
package com.alibaba.wukong.im.push.handler;

import com.alibaba.doraemon.trace.Trace;
import com.alibaba.wukong.Callback;
import com.alibaba.wukong.idl.im.models.ConversationPrivateModel;
import com.alibaba.wukong.im.conversation.ConversationCache;
import com.alibaba.wukong.im.conversation.ConversationEventPoster;
import com.alibaba.wukong.im.conversation.ConversationImpl;
import com.alibaba.wukong.im.conversation.ConversationRpc;
import com.alibaba.wukong.im.trace.TraceUtil;
import com.alibaba.wukong.im.utils.Utils;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

import image.RpcTask;
import com.alibaba.wukong.im.context.IMContext;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ConversationPrivateUpdater {

    @Inject
    protected IMContext mIMContext;

    @Inject
    protected ConversationCache mConversationCache;
    @Inject
    protected ConversationRpc mConversationRpc;

    @Inject
    protected ConversationEventPoster mConversationEventPoster;

    public void handleUpdate(final ReceiverMessageHandler.AckCallback callback, final ConversationPrivateModel t) {

        Trace trace = null;
        try {
            trace = TraceUtil.beginTrace("[TAG] ConvPri start");
            // A null model records an error on the trace and returns without calling callback.
            if (t == null) {
                trace.error("[Push] ConvPri model null");
                return;
            }
            trace.info("[Push] Recv conv pri cid=" + t.conversationId);

            new RpcTask<Void, ConversationImpl>(null, false, true, mIMContext.getExecutor()) {

                @Override
                public void doRequest(Void param, Callback<ConversationImpl> rpcHandler) {

                    final String cid = t.conversationId;
                    ConversationImpl co = mConversationCache.getConversation(cid);
                    if (null == co) {

                        mConversationRpc.getConversation(cid, rpcHandler);

                    } else {

                        // On a cache hit, the push's sort becomes the conversation's top value,
                        // converted through Utils.longValue, and listeners then get the same
                        // cached instance.
                        mConversationCache.updateTop(cid, Utils.longValue(t.sort));
                        mConversationEventPoster.notifyTopChanged(co);
                    }
                    // The ack is sent once doRequest has either updated the cache or handed the
                    // fetch to rpcHandler, not after processResult has merged anything.
                    if (null != callback) {
                        callback.success();
                    }
                }

                @Override
                public RpcTask<Void, ConversationImpl>.Result processResult(
                        final RpcTask<Void, ConversationImpl>.Result rpcResult) {
                    if (rpcResult.success && null != rpcResult.data) {
                        // cover operation
                        int operation = mConversationCache.mergeConversation(rpcResult.data);
                        // Only return code 2 posts notifyAdded; for example, a merge returning 1
                        // changes the cache but posts nothing.
                        if (operation == 2) {
                            mConversationEventPoster.notifyAdded(rpcResult.data);
                        }
                    } else {
                        TraceUtil.logError("[TAG] ConvPri after", "[Push] Rpc get conv err "
                                + rpcResult.errorCode + " " + rpcResult.errorMessage);
                    }

                    return rpcResult;
                }
            }.start();
        }
        finally {
            // The outer trace is ended whether or not the task started, including on the
            // null-model return.
            TraceUtil.endTrace(trace);
        }
    }

}
