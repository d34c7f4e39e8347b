/*
 * Applies a conversation-info push to the local conversation state. handleConversationInfo ignores
 * a null model without an ack; otherwise it starts an RpcTask whose doRequest looks up the
 * conversation in the cache and takes one of four paths. It fetches the conversation from the
 * server when it is unknown and the user is still a member, marks it kicked out, deletes it and
 * its messages when the user quit, or updates title, icon, member count, tag and extension and
 * posts one event per change. A server fetch ends in processResult, which merges the result and
 * posts an added event for a new entry. The ack does not depend on the fetch's success.
 */
package com.alibaba.wukong.im.push.handler;

import android.text.TextUtils;

import com.alibaba.doraemon.trace.Trace;
import com.alibaba.wukong.Callback;
import com.alibaba.wukong.idl.im.models.ConversationNotificationModel;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.conversation.ConversationCache;
import com.alibaba.wukong.im.conversation.ConversationEventPoster;
import com.alibaba.wukong.im.conversation.ConversationImpl;
import com.alibaba.wukong.im.conversation.ConversationRpc;
import com.alibaba.wukong.im.message.MessageCache;
import com.alibaba.wukong.im.trace.TraceUtil;
import com.alibaba.wukong.im.utils.Utils;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

import image.RpcTask;
import com.alibaba.wukong.im.context.IMContext;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ConversationInfoUpdater {

    @Inject
    protected IMContext mIMContext;

    @Inject
    protected ConversationCache mConversationCache;

    @Inject
    protected MessageCache mMessageCache;

    @Inject
    protected ConversationRpc mConversationRpc;

    @Inject
    protected ConversationEventPoster mConversationEventPoster;

    /**
     * The ack is carried into the task and called from doRequest, not from this method.
     */
    public void handleConversationInfo(final ReceiverMessageHandler.AckCallback ack,
                                       final ConversationNotificationModel t) {
        Trace trace = null;
        try {
            // The outer trace spans only building and starting the task; the per-conversation work
            // is traced separately inside doRequest.
            trace = TraceUtil.beginTrace("[TAG] ConvInfo start");

            // A null model returns before any task is started, so the push is never acknowledged.
            if (t == null) {
                trace.error("[Push] ConvInfo model null");
                // Never ack here
                return;
            }

            trace.info("[Push] Recv conv info cid=" + t.conversationId);
            // The task runs on the IMContext executor; start() at the end of the expression
            // launches it, and RpcTask then calls doRequest and, for a server fetch,
            // processResult.
            new RpcTask<Void, ConversationImpl>(null, false, true,
                    mIMContext.getExecutor()) {

                @Override
                public void doRequest(Void param,
                                      Callback<ConversationImpl> rpcHandler) {
                    Trace trace = null;
                    try {
                        trace = TraceUtil.beginTrace("[TAG] ConvInfo exe");
                        String cid = t.conversationId;
                        boolean isKicked = Utils.booleanValue(t.isKicked);
                        boolean isQuit = Utils.booleanValue(t.isQuit);

                        ConversationImpl co = mConversationCache
                                .getConversation(cid);

                        // An unknown conversation is fetched only when the user is still a member;
                        // if it is unknown and the push says kicked or quit, nothing changes
                        // locally but the push is still acknowledged.
                        if (co == null) {
                            trace.error("[Push] Conv null");
                            if (!isKicked && !isQuit) {
                                //not in local db, fetch it from the server
                                mConversationRpc.getConversation(cid, rpcHandler);
                            }
                        } else if (isKicked) {
                            // A kick keeps the conversation with KICKOUT status and the pushed
                            // title, icon, member count, tag and extension, and posts only a
                            // status-change event.
                            trace.info("[Push] kk out");
                            mConversationCache.updateStatus(t.conversationId,
                                    Conversation.ConversationStatus.KICKOUT);
                            mConversationCache.updateInfo(cid, t.title, t.icon,
                                    Utils.intValue(t.memberCount),
                                    Utils.longValue(t.tag), t.extension);
                            mConversationEventPoster.notifyStatusChanged(co);
                        } else if (isQuit) {
                            // Quitting removes both the conversation and its cached messages, then
                            // posts the removal event with the conversation object read before the
                            // delete.
                            trace.info("[Push] is quit");
                            mConversationCache.deleteConversation(t.conversationId);
                            mMessageCache.removeCache(t.conversationId);
                            mConversationEventPoster.notifyRemoved(co);
                        } else {
                            // A known conversation that is neither kicked nor quit is treated as
                            // rejoined or changed.
                            trace.info("[Push] Conv change");
                            Conversation.ConversationStatus oldStatus = co.status();
                            // A conversation in any non-NORMAL state, for example KICKOUT, is set
                            // back to NORMAL and reported as added again.
                            if (oldStatus != Conversation.ConversationStatus.NORMAL) {
                                mConversationCache.updateStatus(t.conversationId,
                                        Conversation.ConversationStatus.NORMAL);
                                mConversationEventPoster.notifyAdded(co);
                            }

                            // The old values are read before updateInfo so the comparisons below
                            // see what the conversation held before this push.
                            String oldTitle = co.title();
                            String oldIcon = co.icon();
                            long oldTotalMembers = co.totalMembers();
                            long oldTag = co.tag();

                            int newTotalMembers = Utils.intValue(t.memberCount);
                            long newTag = Utils.longValue(t.tag);
                            mConversationCache.updateInfo(cid, t.title, t.icon,
                                    newTotalMembers, newTag, t.extension);

                            // Example: old title "A" and pushed title "B" post a title event,
                            // while an unchanged icon posts no icon event; TextUtils.equals treats
                            // two nulls as equal.
                            if (!TextUtils.equals(oldTitle, t.title)) {
                                mConversationEventPoster
                                        .notifyTitleChanged(co);
                            }
                            if (!TextUtils.equals(oldIcon, t.icon)) {
                                mConversationEventPoster
                                        .notifyIconChanged(co);
                            }
                            // Compares the long old count with the int new count; for example, old
                            // 5 and pushed 6 post a member-count event.
                            if (oldTotalMembers != newTotalMembers) {
                                mConversationEventPoster
                                        .notifyMemberCountChanged(co);
                            }
                            if (oldTag != newTag) {
                                mConversationEventPoster
                                        .notifyTagChanged(co);
                            }
                            // The extension is not compared; an event is posted whenever either
                            // the pushed or the cached extension is non-null.
                            if (t.extension != null || co.extension() != null) {
                                mConversationEventPoster
                                        .notifyExtensionChanged(co);
                            }
                        }
                    } finally {
                        // The inner trace ends even if a cache call throws, but in that case the
                        // ack below is skipped.
                        TraceUtil.endTrace(trace);
                    }

                    // The ack runs on every branch that returns normally, including one that
                    // started a server fetch, so acknowledging does not depend on the fetch's
                    // outcome.
                    if (ack != null) {
                        ack.success();
                    }
                }

                @Override
                public RpcTask<Void, ConversationImpl>.Result processResult(
                        RpcTask<Void, ConversationImpl>.Result rpcResult) {
                    // Only a successful fetch with data is merged; a failed or empty result is
                    // logged with its error code and message.
                    if (rpcResult.success && rpcResult.data != null) {
                        // 2: the conversation was newly inserted into the cache
                        if (mConversationCache.mergeConversation(rpcResult.data) == 2) {
                            mConversationEventPoster.notifyAdded(rpcResult.data);
                        }
                    } else {
                        TraceUtil.logError("[TAG] ConvInfo after", "[Push] Rpc get conv err " +
                                rpcResult.errorCode + " " + rpcResult.errorMessage);
                    }
                    // The result is passed on unchanged in both cases.
                    return rpcResult;
                }
            }.start();
        } finally {
            // Ends the outer trace on every path, including the early return for a null model.
            TraceUtil.endTrace(trace);
        }
    }
}
