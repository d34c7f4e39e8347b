/*
 * Applies pushed read receipts to cached messages and conversations. updateReadStatus starts an
 * RpcTask on the IM context's executor. Its doRequest splits the receipts by whether their
 * conversation is cached, marks the cached ones read, optionally clears those conversations'
 * unread counts, posts change events and requests each unknown conversation over RPC. Message ids
 * for unknown conversations wait in the task's pendingMessageIds map until processResult merges a
 * fetched conversation and posts its pending messages as added.
 */
package com.alibaba.wukong.im.push.handler;

import com.alibaba.doraemon.trace.Trace;
import com.alibaba.wukong.Callback;
import com.alibaba.wukong.idl.im.models.DeliveryMessageReadStatusModel;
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
import com.alibaba.wukong.im.utils.Utils;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

import image.RpcTask;
import com.alibaba.wukong.im.context.IMContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MessageReceiverStatusUpdater {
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

    /**
     * resetUnreadCount decides whether both cached and fetched conversations get their unread
     * counts cleared. A null or empty list still starts the task and still acks the push.
     */
    public void updateReadStatus(final ReceiverMessageHandler.AckCallback callback, final List<DeliveryMessageReadStatusModel> readStatusList, final boolean resetUnreadCount) {
        Trace t = null;
        try {
            t = TraceUtil.beginTrace("[TAG] MsgRecverSts start");
            if (readStatusList == null) {
                t.info("[Push] Recv msg recver sts null");
            } else {
                t.info("[Push] Recv msg recver sts " + readStatusList.size());
            }

            new RpcTask<Void, ConversationImpl>(null, false, true, mIMContext.getExecutor()) {
                // This map is shared by doRequest and processResult. doRequest fills it with
                // conversation id to message ids for conversations missing from the cache, and
                // processResult reads it back by the fetched conversation's id.
                final Map<String, List<Long>> pendingMessageIds = new HashMap<String, List<Long>>();

                @Override
                public void doRequest(Void data, Callback<ConversationImpl> convCallback) {
                    Trace t1 = null;
                    try {
                        t1 = TraceUtil.beginTrace("[TAG] MsgRecverSts exe");
                        if (null != readStatusList && !readStatusList.isEmpty()) {
                            Map<String, List<Long>> existConvMsgs = new HashMap<String, List<Long>>();
                            Map<String, Conversation> conversationMap = new HashMap<String, Conversation>();
                            // For receipts (A,1), (A,2) and (B,5) with only A cached, the loop
                            // leaves existConvMsgs {A:[1,2]}, conversationMap {A:convA} and
                            // pendingMessageIds {B:[5]}. A repeated receipt adds its id twice to
                            // the same list.
                            for (DeliveryMessageReadStatusModel readModel : readStatusList) {
                                String cid = readModel.conversationId;
                                long mid = Utils.longValue(readModel.messageId);

                                Conversation conv = mConversationCache.getConversation(cid);
                                if (conv == null) {
                                    List<Long> mids = pendingMessageIds.get(cid);
                                    if (null == mids) {
                                        mids = new ArrayList<Long>();
                                        pendingMessageIds.put(cid, mids);
                                    }
                                    mids.add(mid);
                                } else {
                                    // Putting the same conversation again for each receipt just
                                    // overwrites the entry, so each cached conversation appears
                                    // once in the later unread and notify lists.
                                    conversationMap.put(cid, conv);

                                    List<Long> mids = existConvMsgs.get(cid);
                                    if (null == mids) {
                                        mids = new ArrayList<Long>();
                                        existConvMsgs.put(cid, mids);
                                    }
                                    mids.add(mid);
                                }
                            }

                            if (!existConvMsgs.isEmpty()) {
                                ArrayList<Message> updateList = new ArrayList<Message>();
                                // mark read
                                for (Map.Entry<String, List<Long>> entry : existConvMsgs.entrySet()) {
                                    String cid = entry.getKey();
                                    List<Long> mids = entry.getValue();

                                    // A conversation's messages join the batched change event only
                                    // when markRead returns true for it.
                                    if (mMessageCache.markRead(cid, mids)) {
                                        List<MessageImpl> msgs = mMessageCache.getMessagesByIds(cid, mids);
                                        if (null != msgs) {
                                            updateList.addAll(msgs);
                                        }
                                    }
                                }

                                // reset unread count if needed
                                if (resetUnreadCount) {
                                    // Only conversations found in the cache are cleared here;
                                    // fetched ones are reset in processResult. The unread event
                                    // fires only if clearUnreadCounts returns true.
                                    ArrayList<String> cidList = new ArrayList<String>(conversationMap.keySet());
                                    if (mConversationCache.clearUnreadCounts(cidList)) {
                                        ArrayList<Conversation> convList = new ArrayList<Conversation>(conversationMap.values());
                                        mConversationEventPoster.notifyUnreadCountChanged(convList);
                                    }
                                }

                                // notify msg changed
                                if (!updateList.isEmpty()) {
                                    mMessageEventPoster.notifyMessagesChanged(updateList);
                                }
                            }

                            // pull the conversation for add new conversation
                            for (String cid : pendingMessageIds.keySet()) {
                                // There is one getConversation call per distinct missing
                                // conversation, however many receipts named it, and each call is
                                // handed the task's convCallback.
                                mConversationRpc.getConversation(cid, convCallback);
                            }
                        }
                    } finally {
                        TraceUtil.endTrace(t1);
                    }

                    // The ack does not depend on the outcome of the conversation fetches; failed
                    // fetches are only logged in processResult.
                    if (callback != null) {
                        callback.success();
                    }
                }

                @Override
                public RpcTask<Void, ConversationImpl>.Result processResult(RpcTask<Void, ConversationImpl>.Result rpcResponse) {
                    // A failed or empty reply is logged and returned as is, and its pending
                    // message ids are never reported.
                    if (!rpcResponse.success || rpcResponse.data == null) {
                        TraceUtil.logError("[TAG] MsgRecverSts after", "[Push] Rpc get conv err " + rpcResponse.errorCode + " " + rpcResponse.errorMessage);
                        return rpcResponse;
                    }

                    // The merge result is kept because the added event below fires only when it
                    // equals 2.
                    int mergeRet = mConversationCache.mergeConversation(rpcResponse.data);
                    String cid = rpcResponse.data.conversationId();

                    // reset unread count if needed
                    if (resetUnreadCount) {
                        // The conversation is read back from the cache after the merge, so the
                        // reset applies to the cached instance rather than the RPC result object.
                        Conversation conversation = mConversationCache.getConversation(cid);
                        conversation.resetUnreadCount();
                    }

                    // notify conversation added
                    if (mergeRet == 2) {
                        mConversationEventPoster.notifyAdded(rpcResponse.data);
                    }

                    // notify msg changed
                    List<MessageImpl> list = mMessageCache.getMessagesByIds(cid, pendingMessageIds.get(cid));
                    if (null != list && !list.isEmpty()) {
                        ArrayList<Message> messages = new ArrayList<Message>(list);
                        mMessageEventPoster.notifyMessagesAdded(messages);
                    }

                    return rpcResponse;
                }
            }.start();
        } finally {
            TraceUtil.endTrace(t);
        }
    }
}
