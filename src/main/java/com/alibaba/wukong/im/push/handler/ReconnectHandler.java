/*
 * Processes a reconnect push. handleReconnect starts an RpcTask on the IM context's executor, and
 * its doRequest does the work: it groups incoming messages by conversation, stores them, posts
 * message and conversation events and acknowledges the push. It then applies read status,
 * conversation notices, message tags and conversation private data. Messages whose conversation is
 * not in the cache go into pendingMessages, a map that doRequest and processResult share. Each
 * such conversation is fetched by RPC, and processResult merges it, attaches it to the parked
 * messages and only then announces them. The collaborators are set by field injection, so they are
 * null until ReconnectHandler$$InjectAdapter has injected the instance.
 */
package com.alibaba.wukong.im.push.handler;

import android.util.Log;

import com.alibaba.doraemon.trace.Trace;
import com.alibaba.wukong.Callback;
import com.alibaba.wukong.idl.im.models.ConversationNotificationModel;
import com.alibaba.wukong.idl.im.models.ConversationPrivateModel;
import com.alibaba.wukong.idl.im.models.DeliveryMessageStatusModel;
import com.alibaba.wukong.idl.im.models.MessageModel;
import com.alibaba.wukong.idl.im.models.MessageTagNoticeModel;
import com.alibaba.wukong.idl.im.models.OpenIdExModel;
import com.alibaba.wukong.idl.im.models.ReconnectMessageModel;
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
import com.selrovel.idl.client.push.ReceiverMessageHandler;

import image.MessageFactory;
import image.RpcTask;
import com.alibaba.wukong.im.context.IMContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Handles the reconnect push: turns the pushed models into messages, saves them,
 * updates the conversations and notifies the observers.
 */
public class ReconnectHandler extends ReceiverMessageHandler<ReconnectMessageModel> {

    // the cache of conversation
    @Inject
    protected ConversationCache mConversationCache;

    // the cache of message
    @Inject
    protected MessageCache mMessageCache;

    // the context of ImContext
    @Inject
    protected IMContext mIMContext;

    // set the new attribute of user
    @Inject
    protected UserConverter mUserConverter;

    // applies conversation notifications
    @Inject
    protected ConversationInfoUpdater mConversationInfoUpdater;

    // manage the private tags of message
    @Inject
    protected MessagePrivateTagUpdater messagePrivateTagUpdater;

    // manage the sending status of message
    @Inject
    protected MessageSenderStatusUpdater mMessageSenderStatusUpdater;

    // manage the receiving status of message
    @Inject
    protected MessageReceiverStatusUpdater mMessageReceiverStatusUpdater;

    /**
     * Fetches conversations missing from the cache, one request per conversation id, reporting to
     * the task's callback.
     */
    @Inject
    protected ConversationRpc mConversationRpc;

    /**
     * Applies each conversation private entry carried by the push.
     */
    @Inject
    protected ConversationPrivateUpdater mConversationPrivateUpdater;

    // posts conversation events
    @Inject
    protected ConversationEventPoster mConversationEventPoster;

    // message changes
    @Inject
    protected MessageEventPoster mMessageEventPoster;

    /**
     * Passes "reconn" to the base handler; the adapter's get calls this no-argument constructor
     * before field injection.
     */
    protected ReconnectHandler() {
        super("reconn");
    }

    /**
     * Forwards the model and the same ack to handleReconnect.
     */
    @Override
    public void onReceived(ReconnectMessageModel o, AckCallback ack) {
        handleReconnect((ReconnectMessageModel) o, ack);
    }

    /**
     * Returns as soon as the task is started; the push contents are processed in doRequest. A null
     * model is logged as an error and dropped without calling the ack.
     */
    public void handleReconnect(final ReconnectMessageModel t, final AckCallback ack) {
        Log.v("ReconnectHandler", "receive ReconnectMessageModel");
        Trace trace = null;
        try {
            trace = TraceUtil.beginTrace("[TAG] Reconnect start");
            if (t == null) {
                trace.error("[Push] recon mod null");
                return;
            }

            // doRequest passes its callback to every conversation fetch, and processResult handles
            // each Result whose data is a fetched ConversationImpl.
            new RpcTask<Void, ConversationImpl>(null, false, true, mIMContext.getExecutor()) {
                // Holds messages whose conversation was not cached when they arrived, keyed by
                // conversation id. It is filled in doRequest and read in processResult, so it
                // lives on the task rather than in either method.
                final Map<String, List<MessageImpl>> pendingMessages = new HashMap<String, List<MessageImpl>>();

                @Override
                public void doRequest(Void w, Callback<ConversationImpl> rpcHandler) {
                    Trace trace = null;
                    try {
                        trace = TraceUtil.beginTrace("[TAG] Reconnect exe");
                        trace.info("[Push] Recv recon", ack != null ? ack.getMid() : "");

                        // A null or empty message list skips grouping, storing, events and the
                        // user refresh; the ack and the sections after it still run.
                        if (t.messageList != null && !t.messageList.isEmpty()) {
                            // messageListMap collects messages per cached conversation,
                            // lastmessageList keeps the newest message per conversation, and
                            // openIdExMap gathers sender info for the user refresh.
                            Map<String, List<MessageImpl>> messageListMap = new HashMap<String, List<MessageImpl>>();
                            Map<String, MessageImpl> lastmessageList = new HashMap<String, MessageImpl>();
                            Map<Long, OpenIdExModel> openIdExMap = new HashMap<Long, OpenIdExModel>();

                            trace.info("[Push] Recv msgs sz=" + t.messageList.size());
                            for (MessageModel model : t.messageList) {
                                String cid = model.baseMessage.conversationId;
                                ConversationImpl co = mConversationCache.getConversation(cid);
                                // When MessageFactory returns null the message is dropped, and its
                                // openIdEx is not collected either.
                                MessageImpl msg = MessageFactory.createMessage(model,
                                        mIMContext.getUid(), co);
                                if (msg != null) {
                                    // For example, with conversation "a" cached and "b" not,
                                    // messages for "a" go to messageListMap and lastmessageList,
                                    // while a message for "b" is parked in pendingMessages and
                                    // later triggers one fetch for "b".
                                    if (co == null) {
                                        List<MessageImpl> cachedList = pendingMessages.get(cid);
                                        if (cachedList == null) {
                                            cachedList = new ArrayList<MessageImpl>();
                                            pendingMessages.put(cid, cachedList);
                                        }
                                        cachedList.add(msg);
                                    } else {
                                        List<MessageImpl> cachedList = messageListMap.get(cid);
                                        if (cachedList == null) {
                                            cachedList = new ArrayList<MessageImpl>();
                                            messageListMap.put(cid, cachedList);
                                        }
                                        cachedList.add(msg);

                                        MessageImpl lastMsg = lastmessageList.get(cid);
                                        if (lastMsg == null) {
                                            lastmessageList.put(cid, msg);
                                        } else {
                                            // The comparison is strict, so when two messages share
                                            // a createdAt the first one seen stays the latest;
                                            // messages at 100 then 90 leave the one at 100.
                                            if (msg.createdAt() > lastMsg.createdAt()) {
                                                lastmessageList.put(cid, msg);
                                            }
                                        }
                                    }

                                    // update user info
                                    OpenIdExModel openIdModel = model.baseMessage.openIdEx;
                                    if (openIdModel != null) {
                                        // The map is keyed by openId, so a later message from the
                                        // same sender replaces the earlier model.
                                        openIdExMap.put(openIdModel.openId, openIdModel);
                                    }
                                }
                            }

                            // message cache
                            ArrayList<Message> messages = new ArrayList<Message>();
                            for (Map.Entry<String, List<MessageImpl>> msgList : messageListMap
                                    .entrySet()) {
                                String cid = msgList.getKey();
                                // Only the messages that batchInsert returns are announced; a null
                                // or empty return is logged for that conversation, and none of its
                                // messages are posted.
                                ArrayList<MessageImpl> addList = mMessageCache.batchInsert(cid,
                                        msgList.getValue());
                                if (addList != null && !addList.isEmpty()) {
                                    trace.info("[Push] Sv msgs cache cid=" + cid + " sz="
                                            + addList.size());
                                    messages.addAll(addList);
                                } else {
                                    trace.error("[Push] Sv msgs cache err cid=" + cid);
                                }
                            }
                            if (!messages.isEmpty()) {
                                // A single event covers the stored messages of all conversations.
                                mMessageEventPoster.notifyMessagesAdded(messages);
                            }

                            // conversation update
                            ArrayList<Conversation> updateCoList = new ArrayList<Conversation>();
                            ArrayList<Conversation> addCoList = new ArrayList<Conversation>();
                            for (Map.Entry<String, MessageImpl> entry : lastmessageList.entrySet()) {
                                String cid = entry.getKey();
                                // The conversation is read from the cache again after the insert
                                // instead of reusing the lookup from the grouping loop.
                                ConversationImpl co = mConversationCache.getConversation(cid);
                                // A cached conversation that is not active is announced as added;
                                // its status is read before updateLastMessage runs.
                                if (co != null && !ConversationCache.isActiveStatus(co.status())) {
                                    addCoList.add(co);
                                }
                                // updateLastMessage is called for every conversation in the map,
                                // active or not. Only an active conversation for which it returns
                                // true is posted as having a changed latest message.
                                if (mConversationCache.updateLastMessage(cid, entry.getValue())
                                        && co != null && ConversationCache.isActiveStatus(co.status())) {
                                    updateCoList.add(co);
                                }
                            }
                            if (!addCoList.isEmpty()) {
                                mConversationEventPoster.notifyAdded(addCoList);
                            }
                            if (!updateCoList.isEmpty()) {
                                mConversationEventPoster.notifyLatestMessageChanged(updateCoList);
                            }

                            // user update
                            mUserConverter.refreshUsers(openIdExMap.values());
                        }

                        // ack message
                        if (ack != null) {
                            // The push is acknowledged before missing conversations are fetched
                            // and before the read, conversation, tag and private updates run, so
                            // an exception in those steps comes after the ack.
                            ack.success();
                        }

                        if (pendingMessages.size() > 0) {
                            trace.error("[Push] Conv not exist, sz=" + pendingMessages.size());
                        }
                        // Parked messages are stored without their conversation. Their added event
                        // waits for processResult, and if a fetch fails they stay stored but are
                        // not announced here.
                        for (String cid : pendingMessages.keySet()) {
                            // insert msg to cache
                            mMessageCache.batchInsert(cid, pendingMessages.get(cid));

                            // fetch the missing conversation
                            mConversationRpc.getConversation(cid, rpcHandler);
                        }

                        // read status
                        if (t.readList != null && !t.readList.isEmpty()) {
                            for (DeliveryMessageStatusModel msgStatusModel :
                                    t.readList) {
                                // Each read-status entry goes to the sender status updater
                                // separately, with null as the first argument.
                                mMessageSenderStatusUpdater.updateMessageStatus(null,
                                        msgStatusModel);
                            }
                        }

                        //update conversation
                        if (t.conversationList != null && !t.conversationList.isEmpty()) {
                            for (ConversationNotificationModel conversationModel :
                                    t.conversationList) {
                                // Each conversation notification is applied separately, with null
                                // as the first argument.
                                mConversationInfoUpdater.handleConversationInfo(
                                        null, conversationModel);
                            }
                        }

                        //message tag
                        if (t.messageTagList != null && !t.messageTagList.isEmpty()) {
                            for (MessageTagNoticeModel tagModel :
                                    t.messageTagList) {
                                // Each message tag notice is applied separately, with null as the
                                // first argument.
                                messagePrivateTagUpdater.updatePrivateTag(null, tagModel);
                            }
                        }

                        //session tag
                        if (t.conversationPrivateList != null
                                && !t.conversationPrivateList.isEmpty()) {
                            for (ConversationPrivateModel convPrivateModel :
                                    t.conversationPrivateList) {
                                // Each conversation private model is applied separately, with null
                                // as the first argument.
                                mConversationPrivateUpdater.handleUpdate(null,
                                        convPrivateModel);
                            }
                        }
                    } finally {
                        // Ends the inner trace whether the work finished or threw.
                        TraceUtil.endTrace(trace);
                    }
                }

                @Override
                public Result processResult(Result rpcResult) {
                    Trace trace = null;
                    try {
                        trace = TraceUtil.beginTrace("[TAG] Reconnect after");
                        if (rpcResult.success && rpcResult.data != null) {
                            trace.info("[Push] Rpc get conv suc");
                            // Only a merge result of 2 posts an added event; any other return
                            // value merges without an event.
                            if (mConversationCache.mergeConversation(rpcResult.data) == 2) {
                                mConversationEventPoster.notifyAdded(rpcResult.data);
                            }

                            // Parked messages are looked up by the fetched conversation's own id,
                            // so a conversation returned for "b" picks up the messages parked
                            // under "b".
                            List<MessageImpl> list = pendingMessages.get(rpcResult.data
                                    .conversationId());
                            if (list != null && !list.isEmpty()) {
                                for (MessageImpl msg : list) {
                                    // Each parked message gets the fetched conversation before the
                                    // added event is posted.
                                    msg.conversation = rpcResult.data;
                                }

                                ArrayList<Message> messages = new ArrayList<Message>(list);
                                mMessageEventPoster.notifyMessagesAdded(messages);
                            }
                        } else {
                            // On failure, the error code and message are logged, and the parked
                            // messages for that conversation are left as they were.
                            trace.error("[Push] Rpc get conv err " + rpcResult.errorCode + " "
                                    + rpcResult.errorMessage);
                        }
                    } finally {
                        TraceUtil.endTrace(trace);
                    }
                    return rpcResult;
                }

            }.start();
        } finally {
            // The outer trace ends once the task has been started, separately from the traces
            // inside the task.
            TraceUtil.endTrace(trace);
        }
    }

}
