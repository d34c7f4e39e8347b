/*
 * Implements the conversation service API for the logged-in user. Each public request checks its
 * arguments and the login, then starts an RpcTask on the context executor. The task's doRequest
 * either answers from ConversationCache or calls ConversationRpc, and its processResult merges
 * server data back into the caches and raises events through ConversationEventPoster. Single and
 * broadcast chats are built on the device, with an id formed from the two uids, while group chats
 * and member changes go to the server. The list calls keep a per-user count of loaded
 * conversations in PrefsTools, and that count decides whether the cache may answer.
 */
package com.alibaba.wukong.im.conversation;

import android.text.TextUtils;

import com.alibaba.doraemon.trace.Trace;
import com.alibaba.wukong.Callback;
import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.idl.im.models.CreateConversationModel;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.ConversationChangeListener;
import com.alibaba.wukong.im.ConversationListener;
import com.alibaba.wukong.im.ConversationService;
import com.alibaba.wukong.im.Member;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.message.MessageCache;
import com.alibaba.wukong.im.message.MessageImpl;
import com.alibaba.wukong.im.trace.TraceUtil;
import com.alibaba.wukong.im.utils.PrefsTools;
import com.alibaba.wukong.im.utils.Utils;

import image.MessageFactory;
import image.RequestValidator;
import image.RpcTask;
import com.alibaba.wukong.im.context.IMContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared instance; its only state is the six injected collaborators, so every caller uses the
 * same caches and listener registry.
 */
@Singleton
public class ConversationServiceImpl implements ConversationService {

    /**
     * Supplies the uid, nickname and executor used by every request, and is what the login checks
     * read.
     */
    @Inject
    protected IMContext mIMContext;
    @Inject
    protected ConversationRpc mConversationRpc;
    @Inject
    protected ConversationCache mConversationCache;
    @Inject
    protected MessageCache mMessageCache;
    /**
     * Holds the per-user loaded counters that listConversations reads and saveLoadedConversations
     * writes.
     */
    @Inject
    protected PrefsTools mPrefsTools;
    /**
     * Delivers added, removed and member-count events to the listeners registered through the four
     * listener methods.
     */
    @Inject
    protected ConversationEventPoster mConversationEventPoster;

    @Override
    public void createConversation(Callback<Conversation> callback, String title, String icon, Message message, int type, Long... openIds) {
        // Uses tag 0 and no extension map.
        createConversation(callback, title, icon, message, type, 0l, null, openIds);
    }

    @Override
    public void createConversation(final Callback<Conversation> callback, final String title, final String icon, final Message message, final int type, final long tag, final Map<String, String> extension, final Long... openIds) {
        Trace trace = null;
        try {
            trace = TraceUtil.beginTrace("[TAG] ConvServ create start");
            trace.info("[API] createConv start->type=" + type);
            // A failed check returns without starting a task; the validator receives the callback
            // so it can report the failure itself.
            if (!RequestValidator.checkLogin(callback, mIMContext)) {
                return;
            }

            // This list view of the varargs is used only on the server path; it is null when no
            // ids were passed.
            final List<Long> openIdList = openIds == null ? null : Arrays.asList(openIds);

            if (!RequestValidator.checkMessage(callback, message)) {
                return;
            }

            new RpcTask<Void, ConversationImpl>(callback, false, true, mIMContext.getExecutor()) {

                @Override
                public void doRequest(Void param, Callback<ConversationImpl> rpcHandler) {
                    Trace trace = null;
                    try {
                        trace = TraceUtil.beginTrace("[TAG] ConvServ create exe");
                        // Type -1 marks a broadcast chat. Types 1 and -1 are built on the device
                        // from openIds[0] only, and any further ids are ignored. Example: type 1,
                        // own uid 7 and openIds {42} give conversation id "7:42".
                        boolean broadcast = type == -1;
                        if (type == 1 || broadcast) {    // single chat is built locally
                            if (openIds != null && openIds.length > 0 && openIds[0] != null) {
                                ConversationImpl conversation = getOrCreateConversation(mIMContext.getUid(), openIds[0], tag, extension, broadcast);
                                if (conversation == null) {
                                    trace.error("[API] Create chat conv null");
                                    // getOrCreateConversation returns null only when one of the
                                    // two uids is 0.
                                    rpcHandler.onException("101002", "PARAMETER_ERR:  openid is err");
                                } else {
                                    rpcHandler.onSuccess(conversation);
                                }

                            } else {
                                trace.error("[API] Param uid null");
                                rpcHandler.onException("101002", "PARAMETER_ERR: openid is null");
                            }
                        } else {
                            ((MessageImpl) message).creatorType = Message.CreatorType.SYSTEM;
                            // Every other type is created by the server. The model's type is set
                            // to 2 whatever type was passed, and the message is marked as
                            // system-created before it is converted.
                            CreateConversationModel model = new CreateConversationModel();
                            model.openIds = openIdList;
                            model.title = title;
                            model.icon = icon;
                            model.type = 2;
                            model.tag = tag;
                            model.extension = extension;
                            // The message is converted together with the sender's current nickname
                            // from the context.
                            mConversationRpc.createConversation(model, MessageFactory.toRpcMessage((MessageImpl) message, mIMContext.getNickname()), rpcHandler);
                        }
                    } finally {
                        TraceUtil.endTrace(trace);
                    }
                }

                @Override
                public RpcTask<Void, ConversationImpl>.Result processResult(RpcTask<Void, ConversationImpl>.Result rpcResult) {
                    if (rpcResult.success && rpcResult.data != null) {
                        // Only a merge that returns state 2 raises an added event; other states
                        // update the cache silently.
                        int state = mConversationCache.mergeConversation(rpcResult.data);
                        if (state == 2) {
                            mConversationEventPoster.notifyAdded(rpcResult.data);
                        }
                    } else {
                        TraceUtil.logError("[TAG] ConvServ create after", "[API] Rpc create conv err " + rpcResult.errorCode + " " + rpcResult.errorMessage);
                    }
                    return rpcResult;
                }

            }.start();
        } finally {
            TraceUtil.endTrace(trace);
        }
    }

    @Override
    public void listConversations(Callback<List<Conversation>> callback, int count, final int type) {
        Trace trace = null;
        try {
            trace = TraceUtil.beginTrace("[TAG] ConvServ list start");
            trace.info("[API] listConv start->type=" + type);
            if (!RequestValidator.checkLogin(callback, mIMContext)) {
                return;
            }

            // A count of zero or less means no limit. For example, count 0 becomes 2147483646, so
            // any stored counter is smaller and the server is always asked.
            final int maxCount = count <= 0 ? Integer.MAX_VALUE - 1 : count;

            new RpcTask<Void, List<ConversationImpl>>(new RequestValidator.ListCallbackAdapter<Conversation, ConversationImpl>(callback), false, true, mIMContext.getExecutor()) {
                @Override
                public void doRequest(Void param, Callback<List<ConversationImpl>> rpcHandler) {
                    // Type 2 uses the group counter and group RPC; every other type uses the
                    // general counter and RPC.
                    if (type == 2) {
                        int loadedGroupCount = mPrefsTools.getInt("GROUP_CONVERSATION_LOADED" + mIMContext.getUid(), 0);
                        // The cache answers only if an earlier load stored a counter at least as
                        // large as the request. Example: stored 50 and request 20 read the cache,
                        // while stored 10 and request 20 go to the server. An empty cache also
                        // falls back to the server.
                        if (loadedGroupCount >= maxCount) {
                            List<Conversation> col = mConversationCache.getGroupConversations(maxCount);
                            if (col == null || col.isEmpty()) {
                                mConversationRpc.listGroups(0l, maxCount, rpcHandler);
                            } else {
                                // A cache hit goes straight to the caller's callback rather than
                                // to rpcHandler, so this task's processResult does no merge, sort
                                // or save for it.
                                CallbackUtils.onSuccess(callback, col);
                            }
                        } else {
                            mConversationRpc.listGroups(0l, maxCount, rpcHandler);
                        }
                    } else {
                        int loadedCount = mPrefsTools.getInt("CONVERSATION_LOADED" + mIMContext.getUid(), 0);
                        if (loadedCount >= maxCount) {
                            List<Conversation> col = mConversationCache.getConversations(maxCount);
                            if (col == null || col.isEmpty()) {
                                mConversationRpc.listConversations(0l, maxCount, rpcHandler);
                            } else {
                                CallbackUtils.onSuccess(callback, col);
                            }
                        } else {
                            mConversationRpc.listConversations(0l, maxCount, rpcHandler);
                        }
                    }
                }

                @Override
                public RpcTask<Void, List<ConversationImpl>>.Result processResult(RpcTask<Void, List<ConversationImpl>>.Result rpcResult) {
                    Trace trace = null;
                    try {
                        trace = TraceUtil.beginTrace("[TAG] ConvServ list after");
                        if (rpcResult.success && rpcResult.data != null) {
                            // merge into cache
                            trace.info("[API] Rpc lst conv suc, sz=" + rpcResult.data.size());

                            // The server's own list is kept before data is replaced, so only
                            // conversations the server returned are saved.
                            List<ConversationImpl> loaded = rpcResult.data;
                            // The merged, sorted list uses ConversationImpl's natural order and
                            // replaces the result. If the merge returns null, the caller gets the
                            // server list unchanged.
                            ArrayList<ConversationImpl> allList = mConversationCache.mergeConversations(rpcResult.data);
                            if (allList != null) {
                                Collections.sort(allList);
                                rpcResult.data = allList;
                            }
                            // The counter saved is maxCount, not the number returned.
                            saveLoadedConversations(loaded, type, maxCount);
                        } else {
                            trace.error("[API] Rpc lst conv err " + rpcResult.errorCode + " " + rpcResult.errorMessage);
                        }
                    } finally {
                        TraceUtil.endTrace(trace);
                    }

                    return rpcResult;
                }
            }.start();
        } finally {
            TraceUtil.endTrace(trace);
        }
    }

    /**
     * Runs on the executor so that storing does not delay the result. A null list does nothing.
     * Example: 20 requested, 5 returned and 5 stored sets the counter to 20, so later requests of
     * up to 20 read the cache.
     */
    private void saveLoadedConversations(final List<ConversationImpl> conversations, final int type, final int newCount) {
        if (conversations != null) {
            mIMContext.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // The counter is updated only when the store reports more than zero
                    // conversations saved, so a failed or empty save leaves the next list call
                    // going to the server.
                    if (mConversationCache.saveConversations(conversations) > 0) {
                        // The stored conversations' latest messages go in only after the store
                        // succeeds.
                        mMessageCache.insertLatestMessages(conversations);

                        if (type == 2) {
                            mPrefsTools.setInt("GROUP_CONVERSATION_LOADED" + mIMContext.getUid(), newCount);
                        } else {
                            mPrefsTools.setInt("CONVERSATION_LOADED" + mIMContext.getUid(), newCount);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void getConversation(Callback<Conversation> callback, final String conversationId) {
        Trace trace = null;
        try {
            trace = TraceUtil.beginTrace("[TAG] ConvServ getConv start");
            trace.info("[API] getConv start->" + conversationId);
            // An empty id is rejected before the login check, so that error wins when both fail.
            if (TextUtils.isEmpty(conversationId)) {
                trace.error("[API] Param cid null");
                CallbackUtils.onException(callback, "101002", "PARAMETER_ERR:  invalid " + "conversationId");
                return;
            }

            if (!RequestValidator.checkLogin(callback, mIMContext)) {
                return;
            }

            new RpcTask<Void, ConversationImpl>(callback, false, true, mIMContext.getExecutor()) {
                @Override
                public void doRequest(Void param, Callback<ConversationImpl> rpcHandler) {
                    // A cache hit answers the callback directly; only a miss reaches the server.
                    ConversationImpl conversation = mConversationCache.getConversation(conversationId);
                    if (conversation != null) {
                        CallbackUtils.onSuccess(callback, conversation);
                    } else {
                        mConversationRpc.getConversation(conversationId, rpcHandler);
                    }
                }

                @Override
                public RpcTask<Void, ConversationImpl>.Result processResult(RpcTask<Void, ConversationImpl>.Result rpcResult) {
                    if (rpcResult.success && rpcResult.data != null) {
                        mConversationCache.mergeConversation(rpcResult.data);
                        // The conversation is read back after the merge, so the caller gets the
                        // merged object rather than the server's copy.
                        rpcResult.data = mConversationCache.getConversation(rpcResult.data.conversationId);    // always from cache
                    } else {
                        TraceUtil.logError("[TAG] ConvServ getConv after", "[API] Rpc get conv err " + rpcResult.errorCode + " " + rpcResult.errorMessage);
                    }
                    return rpcResult;
                }
            }.start();
        } finally {
            TraceUtil.endTrace(trace);
        }
    }

    @Override
    public void removeConversations(Callback<Void> callback, final String... conversationIds) {
        // A null or empty array is rejected before any login check or task.
        if (conversationIds == null || conversationIds.length == 0) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR:  invalid " +
                    "conversationIds");
            return;
        }

        if (!RequestValidator.checkLogin(callback, mIMContext)) {
            return;
        }

        new RpcTask<Void, Void>(callback, false, true, mIMContext.getExecutor()) {
            @Override
            public void doRequest(Void param, Callback<Void> rpcHandler) {
                // The server only hides the conversations; local cleanup happens in processResult
                // and only if this call succeeds.
                mConversationRpc.hideConversations(Arrays.asList(conversationIds), rpcHandler);
            }

            @Override
            public RpcTask<Void, Void>.Result processResult(RpcTask<Void, Void>.Result rpcResult) {
                if (rpcResult.success) {
                    ArrayList<Conversation> list = new ArrayList<>();
                    // For each id, the status is set to HIDE and the conversation is read before
                    // it is deleted, because a later read would not find it. Its messages are then
                    // dropped from the message cache. One removed event covers the whole batch.
                    for (String cid : conversationIds) {
                        mConversationCache.updateStatus(cid, Conversation.ConversationStatus.HIDE);
                        list.add(mConversationCache.getConversation(cid));
                        mConversationCache.deleteConversation(cid);
                        mMessageCache.removeCache(cid);
                    }
                    mConversationEventPoster.notifyRemoved(list);
                }
                return rpcResult;
            }
        }.start();
    }

    @Override
    public void addMembers(Callback<List<Long>> callback, final String cid, final Message message, Long... openIds) {
        if (TextUtils.isEmpty(cid)) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR:  invalid " + "conversationId");
            return;
        }

        if (!RequestValidator.checkLogin(callback, mIMContext)) {
            return;
        }

        // The varargs are copied into a list; a null list is left for checkOpenIds to reject.
        List<Long> list = openIds == null ? null : new ArrayList<>(Arrays.asList(openIds));

        if (!RequestValidator.checkOpenIds(callback, list)) {
            return;
        }

        if (!RequestValidator.checkMessage(callback, message)) {
            return;
        }

        final List<Long> openIdList = list;
        new RpcTask<Void, List<Long>>(callback, false, true, mIMContext.getExecutor()) {
            @Override
            public void doRequest(Void param, Callback<List<Long>> rpcHandler) {
                // A null message is not marked; it still goes through conversion.
                if (message != null) {
                    ((MessageImpl) message).creatorType = Message.CreatorType.SYSTEM;
                }
                mConversationRpc.addMembers(cid, openIdList, MessageFactory.toRpcMessage((MessageImpl) message, mIMContext.getNickname()),  rpcHandler);
            }

            @Override
            public RpcTask<Void, List<Long>>.Result processResult(RpcTask<Void, List<Long>>.Result rpcResult) {
                if (rpcResult.success) {
                    // The member count grows by the number of ids in the server's answer, and the
                    // change event fires only when addMemberCount returns true.
                    if (mConversationCache.addMemberCount(cid, rpcResult.data.size())) {
                        ConversationImpl conv = mConversationCache.getConversation(cid);
                        mConversationEventPoster.notifyMemberCountChanged(conv);
                    }

                }
                return rpcResult;
            }
        }.start();
    }

    @Override
    public void removeMembers(Callback<List<Long>> callback, final String cid, final Message message, Long... openIds) {
        if (TextUtils.isEmpty(cid)) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR:  invalid " + "conversationId");
            return;
        }

        if (!RequestValidator.checkLogin(callback, mIMContext)) {
            return;
        }

        // The copy is needed because the list view from Arrays.asList is fixed-size, and remove on
        // it would throw UnsupportedOperationException.
        List<Long> list = openIds == null ? null : new ArrayList<>(Arrays.asList(openIds));
        if (list != null) {
            // One entry equal to the caller's own uid is dropped, so this call never asks to
            // remove the caller. Example: {7, 9} with uid 7 becomes {9}. If that empties the list,
            // checkOpenIds decides the outcome.
            list.remove(Long.valueOf(mIMContext.getUid()));
        }

        if (!RequestValidator.checkOpenIds(callback, list)) {
            return;
        }

        if (!RequestValidator.checkMessage(callback, message)) {
            return;
        }

        final List<Long> openIdList = list;
        new RpcTask<Void, List<Long>>(callback, false, true, mIMContext.getExecutor()) {

            @Override
            public void doRequest(Void param, Callback<List<Long>> rpcHandler) {
                if (message != null) {
                    ((MessageImpl) message).creatorType = Message.CreatorType.SYSTEM;
                }
                mConversationRpc.removeMembers(cid, openIdList, true, MessageFactory.toRpcMessage((MessageImpl) message, mIMContext.getNickname()), rpcHandler);
            }

            @Override
            public RpcTask<Void, List<Long>>.Result processResult(RpcTask<Void, List<Long>>.Result rpcResult) {
                if (rpcResult.success) {
                    // A negative delta of the returned list's size lowers the cached member count.
                    if (mConversationCache.addMemberCount(cid, -rpcResult.data.size())) {
                        ConversationImpl conv = mConversationCache.getConversation(cid);
                        mConversationEventPoster.notifyMemberCountChanged(conv);
                    }
                }
                return rpcResult;
            }
        }.start();
    }

    @Override
    public void listMembers(Callback<List<Member>> callback, final String cid, final int offset, final int count) {
        if (TextUtils.isEmpty(cid)) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR:  invalid " + "conversationId");
            return;
        }

        if (!RequestValidator.checkLogin(callback, mIMContext)) {
            return;
        }

        // No processResult is overridden, so the server's page of members is neither cached nor
        // sent through events.
        new RpcTask<Void, List<Member>>(callback, false, false, mIMContext.getExecutor()) {
            @Override
            public void doRequest(Void param, Callback<List<Member>> rpcHandler) {
                mConversationRpc.listMembers(cid, offset, count, rpcHandler);
            }
        }.start();
    }

    @Override
    public void getTotalUnreadCount(final Callback<Integer> callback, final boolean containNotificationOff) {
        if (!RequestValidator.checkLogin(callback, mIMContext)) {
            return;
        }

        // The total is computed on the executor from the conversation cache alone, with no server
        // call.
        mIMContext.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                int total = mConversationCache.getTotalUnreadCount(containNotificationOff);
                CallbackUtils.onSuccess(callback, total);
            }
        });
    }

    /**
     * A 0 uid on either side yields null. Otherwise the cached conversation is returned, or a new
     * one is made with type 1 (broadcast too), two members, status OFFLINE, and the peer uid as
     * title and icon. The new one is merged into the cache so the next call finds it.
     */
    private ConversationImpl getOrCreateConversation(long creatorUid, long uid, long tag, Map<String, String> extension, boolean broadcast) {
        if (uid == 0 || creatorUid == 0) {
            return null;
        }

        String cid = buildConversationId(creatorUid, uid, broadcast);
        ConversationImpl object = mConversationCache.getConversation(cid);

        if (object == null) {
            object = new ConversationImpl();
            object.conversationId = cid;
            object.type = 1;
            object.memberCount = 2;
            object.createdAt = System.currentTimeMillis();
            object.status = Conversation.ConversationStatus.OFFLINE;
            object.title = Long.toString(uid);
            object.icon = Long.toString(uid);
            object.tag = tag;
            object.extension = extension;
            mConversationCache.mergeConversation(object);
        }

        return object;
    }

    private static String buildConversationId(long creatorUid, long uid, boolean broadcast) {
        // Single chats put the smaller uid first and broadcast chats the larger one. Example:
        // creator 5 and peer 3 give "3:5" for a single chat and "5:3" for a broadcast chat.
        return broadcast ? (uid > creatorUid ? (uid + ":" + creatorUid) : (creatorUid + ":" + uid)) : (uid < creatorUid ? (uid + ":" + creatorUid) : (creatorUid + ":" + uid));
    }

    /**
     * Returns the uid in the id that is not myUid. Example: "3:5" with myUid 3 gives 5, and with
     * myUid 5 gives 3. A null id or an id without a colon gives 0.
     */
    public static long getPeerUid(String cid, long myUid) {
        if (cid != null) {
            String[] uids = cid.split(":");
            if (uids.length >= 2) {
                long uid = Utils.toLong(uids[0]);
                if (uid == myUid) {
                    return Utils.toLong(uids[1]);
                }
                // If the first uid is not myUid it is returned even when myUid is absent from the
                // id.
                return uid;
            }
        }
        return 0l;
    }

    @Override
    public void addConversationChangeListener(ConversationChangeListener listener) {
        // Null listeners are ignored; in all four listener methods, registration is handled by the
        // event poster.
        if (listener != null) {
            mConversationEventPoster.addChangeListener(listener);
        }
    }

    @Override
    public void removeConversationChangeListener(ConversationChangeListener listener) {
        if (listener != null) {
            mConversationEventPoster.removeChangeListener(listener);
        }
    }

    @Override
    public void addConversationListener(ConversationListener listener) {
        if (listener != null) {
            mConversationEventPoster.addListener(listener);
        }
    }

    @Override
    public void removeConversationListener(ConversationListener listener) {
        if (listener != null) {
            mConversationEventPoster.removeListener(listener);
        }
    }
}
