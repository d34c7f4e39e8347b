/*
 * Models one conversation and converts it to and from the database row (ConversationEntry) and the
 * server model (ConversationModel). Every instance shares the statically injected context, cache,
 * RPC, event poster and message stores, so these must be injected before any instance method that
 * uses them runs. Server-side changes go through the inner Update task, which checks login, runs
 * the request on the IMContext executor, and only on success writes the field, the cache and then
 * an event. Local-only changes (draft, at-me flag, unread count, description) write the field and
 * the cache directly. Every change posts its event only when the cache call returns true.
 */
package com.alibaba.wukong.im.conversation;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.idl.im.models.BaseConversationModel;
import com.alibaba.wukong.idl.im.models.ConversationModel;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.ConversationService;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.context.IMContext;
import com.alibaba.wukong.im.message.MessageCache;
import com.alibaba.wukong.im.message.MessageImpl;
import com.alibaba.wukong.im.message.MessageRpc;
import com.alibaba.wukong.im.utils.Utils;

import image.ConversationEntry;
import image.MessageFactory;
import image.RequestValidator;
import image.RpcTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * A conversation as the cache holds it. Changes go to the server first where it keeps them, then
 * to ConversationCache (database and memory) and out through ConversationEventPoster.
 */
public class ConversationImpl implements Conversation {

    public String conversationId;
    public long tag;
    public int type;
    public String title;
    /**
     * Only the id of this message reaches the database row; fromEntry never restores it, so an
     * instance built from an entry starts with no latest message.
     */
    public MessageImpl latestMessage;
    public String icon;
    /**
     * addUnreadCount clamps this at 0 and never lets it go negative.
     */
    public int unreadCount;
    public String draft;
    public ConversationStatus status = ConversationStatus.NORMAL;
    public int memberCount;
    public Map<String, String> extension;
    public Map<String, String> memberExtension;
    public long createdAt;
    /**
     * Defaults to enabled; on the server and in the row it is stored inverted or as a 1/0 flag.
     */
    public boolean notificationEnabled = true;
    public boolean hasUnreadAtMe;
    public String description;
    /**
     * The ordering value used by compareTo; a larger value sorts earlier.
     */
    public long top;

    /**
     * Static fields are shared by all instances and are null until the injector fills them.
     */
    @Inject protected static IMContext sIMContext;
    @Inject protected static ConversationCache sConversationCache;
    @Inject protected static ConversationRpc sConversationRpc;
    @Inject protected static ConversationEventPoster sConversationEventPoster;
    @Inject protected static ConversationService sConversationService;
    @Inject protected static MessageCache sMessageCache;
    @Inject protected static MessageRpc sMessageRpc;

    /**
     * Builds an instance from a stored row. JSON columns become maps, and the integer flags count
     * as true only when they equal 1, so 1 means enabled or at-me and any other value means false.
     */
    public static ConversationImpl fromEntry(ConversationEntry entry) {
        ConversationImpl conv = new ConversationImpl();
        conv.conversationId = entry.conversationId;
        conv.tag = entry.tag;
        conv.type = entry.type;
        conv.title = entry.title;
        conv.icon = entry.icon;
        conv.unreadCount = entry.unreadCount;
        conv.draft = entry.draftContent;
        conv.status = ConversationStatus.fromValue(entry.status);
        conv.memberCount = entry.memberCount;
        conv.extension = Utils.fromJson(entry.extension);
        conv.memberExtension = Utils.fromJson(entry.memberExt);
        conv.createdAt = entry.createdAt;
        conv.notificationEnabled = entry.notificationFlag == 1;
        conv.hasUnreadAtMe = entry.atStatus == 1;
        conv.description = entry.desc;
        conv.top = entry.topTime;
        return conv;
    }

    /**
     * Mirror of fromEntry: maps become JSON, booleans become 1 or 0, and the latest message is
     * stored as its id, or 0 when there is none.
     */
    public ConversationEntry toEntry() {
        ConversationEntry entry = new ConversationEntry();
        entry.conversationId = conversationId;
        entry.tag = tag;
        entry.type = type;
        entry.title = title;
        entry.lastMessageId = latestMessage == null ? 0 : latestMessage.messageId;
        entry.icon = icon;
        entry.unreadCount = unreadCount;
        entry.draftContent = draft;
        entry.status = status.typeValue();
        entry.memberCount = memberCount;
        entry.extension = Utils.toJson(extension);
        entry.memberExt = Utils.toJson(memberExtension);
        entry.createdAt = createdAt;
        entry.notificationFlag = notificationEnabled ? 1 : 0;
        entry.atStatus = hasUnreadAtMe ? 1 : 0;
        entry.desc = description;
        entry.topTime = top;
        return entry;
    }

    /**
     * The conversation as the server sees it for the user myUid; null for a model without one.
     */
    public static ConversationImpl fromModel(ConversationModel model, long myUid) {
        // A null model and a model with no base conversation both give null, so callers must check
        // the result.
        BaseConversationModel base = model == null ? null : model.baseConversation;
        if (base == null) {
            return null;
        }
        ConversationImpl conv = new ConversationImpl();
        conv.conversationId = base.conversationId;
        conv.type = Utils.intValue(base.type);
        conv.memberCount = Utils.intValue(base.memberCount);
        conv.title = base.title;
        conv.icon = base.icon;
        conv.extension = base.extension;
        conv.createdAt = Utils.longValue(base.createAt);
        conv.memberExtension = base.memberExtension;
        // The server sends a notificationOff flag; only 0 counts as enabled, so 0 gives true and 1
        // gives false.
        conv.notificationEnabled = Utils.intValue(base.notificationOff) == 0;
        conv.tag = Utils.longValue(base.tag);
        // The server's sort value becomes top, which drives compareTo.
        conv.top = Utils.longValue(base.sort);
        conv.unreadCount = Utils.intValue(model.unreadCount);
        conv.status = ConversationStatus.fromValue(Utils.intValue(model.status));
        if (model.lastMessage != null) {
            // The latest message is built for myUid with conv as its conversation. Fields the
            // model lacks (draft, description, at-me) keep their defaults.
            conv.latestMessage = MessageFactory.toMessage(model.lastMessage, myUid, conv);
        }
        return conv;
    }

    /**
     * Copies every field by reference, so the maps and the latest message end up shared with other
     * rather than copied.
     */
    public void copyFrom(ConversationImpl other) {
        conversationId = other.conversationId;
        tag = other.tag;
        type = other.type;
        title = other.title;
        latestMessage = other.latestMessage;
        icon = other.icon;
        unreadCount = other.unreadCount;
        draft = other.draft;
        status = other.status;
        memberCount = other.memberCount;
        extension = other.extension;
        memberExtension = other.memberExtension;
        createdAt = other.createdAt;
        notificationEnabled = other.notificationEnabled;
        hasUnreadAtMe = other.hasUnreadAtMe;
        description = other.description;
        top = other.top;
        // The shared latest message is repointed at this instance, so afterwards it no longer
        // refers to other.
        if (latestMessage != null) {
            latestMessage.conversation = this;
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash depend only on conversationId; with a null id, equals returns false
        // for every argument.
        return o instanceof ConversationImpl && conversationId != null
                && conversationId.equals(((ConversationImpl) o).conversationId);
    }

    @Override
    public int hashCode() {
        return conversationId == null ? 0 : conversationId.hashCode();
    }

    /**
     * Conversations on top first (the latest set on top first), then by the time of the latest
     * message (or of the creation), newest first.
     */
    @Override
    public int compareTo(Conversation another) {
        // Example: top 5 against top 0 returns -1, so the conversation with top 5 sorts first.
        // Only equal top values fall through to the time comparison.
        if (top != another.getTop()) {
            return top > another.getTop() ? -1 : 1;
        }
        long mine = latestTime(this);
        long theirs = latestTime(another);
        return mine == theirs ? 0 : (mine > theirs ? -1 : 1);
    }

    /**
     * Uses the later of the creation time and the latest message time; for example, createdAt 100
     * with a message at 80 gives 100.
     */
    private static long latestTime(Conversation conv) {
        Message latest = conv.latestMessage();
        return latest == null ? conv.createdAt() : Math.max(latest.createdAt(), conv.createdAt());
    }

    @Override
    public void updateAtMeStatus(boolean atme) {
        // Local only, with no server call; the field changes even when the cache reports no
        // change, and then no event is posted.
        hasUnreadAtMe = atme;
        if (sConversationCache.updateAtStatus(conversationId, atme)) {
            sConversationEventPoster.notifyAtMeStatusChanged(this);
        }
    }

    @Override
    public boolean hasUnreadAtMeMessage() {
        return hasUnreadAtMe;
    }

    @Override
    public void updateDraftMessage(String draftMessage) {
        draft = draftMessage;
        if (sConversationCache.updateDraft(conversationId, draftMessage)) {
            sConversationEventPoster.notifyDraftChanged(this);
        }
    }

    @Override
    public String draftMessage() {
        return draft;
    }

    @Override
    public void updateTag(final long tag) {
        // A null callback means the caller gets no result, and a login failure is not reported
        // either.
        new Update<Void>(null) {
            @Override
            public void doRequest(Void param, Callback<Void> listener) {
                sConversationRpc.updateTag(conversationId, tag, listener);
            }

            @Override
            void apply(Void data) {
                // Runs only after a successful RPC, so the tag is never changed locally if the
                // server rejects it.
                ConversationImpl.this.tag = tag;
                if (sConversationCache.updateTag(conversationId, tag)) {
                    sConversationEventPoster.notifyTagChanged(ConversationImpl.this);
                }
            }
        }.start();
    }

    @Override
    public long tag() {
        return tag;
    }

    @Override
    public void sync() {
        new Update<ConversationImpl>(null) {
            @Override
            public void doRequest(Void param, Callback<ConversationImpl> listener) {
                sConversationRpc.getConversation(conversationId, listener);
            }

            @Override
            void apply(ConversationImpl data) {
                // The event is posted only when mergeConversation returns 2; any other result
                // merges without an added event.
                if (sConversationCache.mergeConversation(data) == 2) {
                    sConversationEventPoster.notifyAdded(data);
                }
                // After the merge, the cache may hold another instance for this id; its fields are
                // copied in so this object shows the merged state. If the cache holds this very
                // instance, nothing is copied.
                ConversationImpl cached = sConversationCache.getConversation(conversationId);
                if (cached != null && cached != ConversationImpl.this) {
                    copyFrom(cached);
                }
            }
        }.start();
    }

    @Override
    public String conversationId() {
        return conversationId;
    }

    @Override
    public String icon() {
        return icon;
    }

    @Override
    public String title() {
        return title;
    }

    @Override
    public String description() {
        return description;
    }

    @Override
    public String extension(String key) {
        return extension == null ? null : extension.get(key);
    }

    public Map<String, String> extension() {
        return extension;
    }

    @Override
    public long getOtherOpenId() {
        // Only CHAT conversations have a peer, derived from the id and the current uid; every
        // other type returns 0.
        return type == ConversationType.CHAT ? ConversationServiceImpl.getPeerUid(conversationId, sIMContext.getUid()) : 0;
    }

    @Override
    public int type() {
        return type;
    }

    @Override
    public int unreadMessageCount() {
        return unreadCount;
    }

    @Override
    public long createdAt() {
        return createdAt;
    }

    @Override
    public int totalMembers() {
        return memberCount;
    }

    @Override
    public Message latestMessage() {
        return latestMessage;
    }

    @Override
    public void listPreviousLocalMessages(Message message, int offset, int limit, Callback<List<Message>> callback) {
        listLocal(message, offset, limit, false, callback);
    }

    @Override
    public void listPreviousLocalMessages(Message message, int offset, int limit, boolean skipHidden, Callback<List<Message>> callback) {
        listLocal(message, offset, limit, false, callback);
    }

    @Override
    public void listNextLocalMessages(Message message, int offset, int limit, Callback<List<Message>> callback) {
        listLocal(message, offset, limit, true, callback);
    }

    @Override
    public void listNextLocalMessages(Message message, int offset, int limit, boolean skipHidden, Callback<List<Message>> callback) {
        listLocal(message, offset, limit, true, callback);
    }

    @Override
    public void listPreviousMessages(Message message, int limit, Callback<List<Message>> callback) {
        listRemote(message, limit, false, callback);
    }

    @Override
    public void listNextMessages(Message message, int limit, Callback<List<Message>> callback) {
        listRemote(message, limit, true, callback);
    }

    /**
     * From the local store: the limit messages after (next) or before the message, the offset
     * nearest ones skipped; in time order.
     */
    private void listLocal(final Message message, final int offset, final int limit, final boolean next,
                           Callback<List<Message>> callback) {
        // Both checks report failure through callback themselves, so returning here is enough.
        if (!RequestValidator.checkLogin(callback, sIMContext) || !RequestValidator.checkMessage(callback, message)) {
            return;
        }
        // The adapter widens the List<MessageImpl> result into the List<Message> the caller
        // expects. The work runs on the session executor and never calls the server.
        new RpcTask<Void, List<MessageImpl>>(new RequestValidator.ListCallbackAdapter<Message, MessageImpl>(callback),
                false, false, sIMContext.getExecutor()) {
            @Override
            public void doRequest(Void param, Callback<List<MessageImpl>> listener) {
                listener.onSuccess(local((MessageImpl) message, offset, limit, next));
            }
        }.start();
    }

    private List<MessageImpl> local(MessageImpl message, int offset, int limit, boolean next) {
        // Asks for offset + limit messages so that limit remain after the offset nearest are
        // dropped. A null result becomes an empty list.
        List<MessageImpl> list = sMessageCache.getMessages(conversationId, message, offset + limit, next);
        if (list == null) {
            return new ArrayList<MessageImpl>();
        }
        // Capping skip at the list size stops subList from failing when the store returns fewer
        // than offset messages; the result is then empty.
        int skip = Math.min(offset, list.size());
        // Since the list is in time order, the messages nearest the anchor are at the front for
        // next and at the end for previous. For example, with offset 2, limit 3 and m1..m5
        // returned, next gives m3..m5 and previous gives m1..m3.
        return new ArrayList<MessageImpl>(next ? list.subList(skip, list.size()) : list.subList(0, list.size() - skip));
    }

    /**
     * Fetches the messages from the server into the local store, then answers from the store, so
     * that messages not yet sent are listed too; without the server, from the store alone.
     */
    private void listRemote(final Message message, final int limit, final boolean next, Callback<List<Message>> callback) {
        if (!RequestValidator.checkLogin(callback, sIMContext) || !RequestValidator.checkMessage(callback, message)) {
            return;
        }
        new RpcTask<Void, List<MessageImpl>>(new RequestValidator.ListCallbackAdapter<Message, MessageImpl>(callback),
                false, true, sIMContext.getExecutor()) {
            @Override
            public void doRequest(Void param, Callback<List<MessageImpl>> listener) {
                sMessageRpc.listMessages(conversationId, (MessageImpl) message, next, limit, listener);
            }

            @Override
            public Result processResult(Result rpcResult) {
                // Only a successful, non-empty fetch is written to the store before the local
                // read.
                if (rpcResult.success && rpcResult.data != null && !rpcResult.data.isEmpty()) {
                    sMessageCache.batchInsert(conversationId, rpcResult.data);
                }
                // Forcing success makes a failed fetch still answer from the local store. The
                // reply is always the local read with offset 0, never the raw server list.
                rpcResult.success = true;
                rpcResult.data = local((MessageImpl) message, 0, limit, next);
                return rpcResult;
            }
        }.start();
    }

    @Override
    public void getMessage(final long id, Callback<Message> callback) {
        if (!RequestValidator.checkLogin(callback, sIMContext)) {
            return;
        }
        new RpcTask<Void, MessageImpl>(callback, false, false, sIMContext.getExecutor()) {
            @Override
            public void doRequest(Void param, Callback<MessageImpl> listener) {
                // The cache is tried first, and the server is asked only on a miss.
                MessageImpl message = sMessageCache.getMessage(conversationId, id);
                if (message != null) {
                    listener.onSuccess(message);
                } else {
                    sMessageRpc.getMessage(id, conversationId, listener);
                }
            }
        }.start();
    }

    @Override
    public ConversationStatus status() {
        return status;
    }

    @Override
    public boolean isValid() {
        // Only QUIT and KICKOUT make a conversation invalid; NORMAL and every other status count
        // as valid.
        return status != ConversationStatus.QUIT && status != ConversationStatus.KICKOUT;
    }

    @Override
    public boolean isNotificationEnabled() {
        return notificationEnabled;
    }

    @Override
    public void updateNotification(final boolean enabled, Callback<Void> callback) {
        new Update<Void>(callback) {
            @Override
            public void doRequest(Void param, Callback<Void> listener) {
                // The server takes a notificationOff flag, so the value is inverted: enabled true
                // sends 0 and false sends 1.
                sConversationRpc.updateNotificationOff(conversationId, enabled ? 0 : 1, listener);
            }

            @Override
            void apply(Void data) {
                notificationEnabled = enabled;
                if (sConversationCache.updateNotificationEnabled(conversationId, enabled)) {
                    sConversationEventPoster.notifyNotificationChanged(ConversationImpl.this);
                }
            }
        }.start();
    }

    @Override
    public void addUnreadCount(int count) {
        // the cache adds to its own instance, which may be this one
        int unread = Math.max(0, unreadCount + count);
        // unread is computed before this call because the cache may change this same instance. For
        // example, with unreadCount 2 and count 3, unread is 5; if the cache also sets this field
        // to 5, assigning unread keeps it at 5 instead of 8. With count -5, unread clamps to 0.
        boolean added = sConversationCache.addUnreadCount(conversationId, count);
        unreadCount = unread;
        if (added) {
            sConversationEventPoster.notifyUnreadCountChanged(this);
        }
    }

    @Override
    public void resetUnreadCount() {
        // Local only, with no server call; the field is cleared even when the cache reports no
        // change.
        unreadCount = 0;
        if (sConversationCache.updateUnreadCount(conversationId, 0)) {
            sConversationEventPoster.notifyUnreadCountChanged(this);
        }
    }

    @Override
    public void updateTitle(final String title, final Message lastRead, Callback<Void> callback) {
        // lastRead is validated first because it is sent to the server with the change, together
        // with the current nickname.
        if (!RequestValidator.checkMessage(callback, lastRead)) {
            return;
        }
        new Update<Void>(callback) {
            @Override
            public void doRequest(Void param, Callback<Void> listener) {
                sConversationRpc.updateTitle(conversationId, title,
                        MessageFactory.toRpcMessage((MessageImpl) lastRead, sIMContext.getNickname()), listener);
            }

            @Override
            void apply(Void data) {
                ConversationImpl.this.title = title;
                if (sConversationCache.updateTitle(conversationId, title)) {
                    sConversationEventPoster.notifyTitleChanged(ConversationImpl.this);
                }
            }
        }.start();
    }

    @Override
    public void updateIcon(final String icon, final Message lastRead, Callback<Void> callback) {
        if (!RequestValidator.checkMessage(callback, lastRead)) {
            return;
        }
        new Update<Void>(callback) {
            @Override
            public void doRequest(Void param, Callback<Void> listener) {
                sConversationRpc.updateIcon(conversationId, icon,
                        MessageFactory.toRpcMessage((MessageImpl) lastRead, sIMContext.getNickname()), listener);
            }

            @Override
            void apply(Void data) {
                ConversationImpl.this.icon = icon;
                if (sConversationCache.updateIcon(conversationId, icon)) {
                    sConversationEventPoster.notifyIconChanged(ConversationImpl.this);
                }
            }
        }.start();
    }

    @Override
    public void updateExtension(String key, String value) {
        // The change is made on a copy, so the current extension map stays untouched until the
        // server accepts it; a null map starts a new, empty one.
        final Map<String, String> ext = extension == null ? new HashMap<String, String>()
                : new HashMap<String, String>(extension);
        ext.put(key, value);
        new Update<Void>(null) {
            @Override
            public void doRequest(Void param, Callback<Void> listener) {
                sConversationRpc.updateExtension(conversationId, ext, listener);
            }

            @Override
            void apply(Void data) {
                // On success the copy replaces the map, so any earlier reference to the old map
                // keeps the old values.
                extension = ext;
                if (sConversationCache.updateExtension(conversationId, ext)) {
                    sConversationEventPoster.notifyExtensionChanged(ConversationImpl.this);
                }
            }
        }.start();
    }

    @Override
    public void updateDescription(String description) {
        // Local only, with no server call; the description goes to the cache without any request.
        this.description = description;
        if (sConversationCache.updateDescription(conversationId, description)) {
            sConversationEventPoster.notifyDescriptionChanged(this);
        }
    }

    @Override
    public long getTop() {
        return top;
    }

    @Override
    public void stayOnTop(final boolean top, Callback<Long> callback) {
        new Update<Long>(callback) {
            @Override
            public void doRequest(Void param, Callback<Long> listener) {
                sConversationRpc.setTop(conversationId, top, listener);
            }

            @Override
            void apply(Long data) {
                // The field takes the value the server returns, not the boolean that was passed
                // in.
                ConversationImpl.this.top = Utils.longValue(data);
                if (sConversationCache.updateTop(conversationId, ConversationImpl.this.top)) {
                    sConversationEventPoster.notifyTopChanged(ConversationImpl.this);
                }
            }
        }.start();
    }

    @Override
    public void quit(final Message lastRead, Callback<Void> callback) {
        if (!RequestValidator.checkMessage(callback, lastRead)) {
            return;
        }
        new Update<Void>(callback) {
            @Override
            public void doRequest(Void param, Callback<Void> listener) {
                sConversationRpc.quitConversation(conversationId, false,
                        MessageFactory.toRpcMessage((MessageImpl) lastRead, sIMContext.getNickname()), listener);
            }

            @Override
            void apply(Void data) {
                // Setting QUIT makes isValid return false from now on.
                status = ConversationStatus.QUIT;
                if (sConversationCache.updateStatus(conversationId, ConversationStatus.QUIT)) {
                    sConversationEventPoster.notifyStatusChanged(ConversationImpl.this);
                }
            }
        }.start();
    }

    @Override
    public void remove() {
        // Delegates removal by id to the conversation service with no callback, so the caller
        // learns nothing of the outcome.
        sConversationService.removeConversations(null, conversationId);
    }

    @Override
    public String privateExtension(String key) {
        return memberExtension == null ? null : memberExtension.get(key);
    }

    /**
     * A change of this conversation: the request on the session executor, then apply on success.
     */
    private abstract class Update<T> extends RpcTask<Void, T> {

        /**
         * Kept so start can run the login check, which reports to this callback before any request
         * is made.
         */
        private final Callback<T> callback;

        Update(Callback<T> callback) {
            super(callback, false, true, sIMContext.getExecutor());
            this.callback = callback;
        }

        abstract void apply(T data);

        @Override
        public void start() {
            // If the user is not logged in, super.start is never called, so neither doRequest nor
            // apply runs.
            if (RequestValidator.checkLogin(callback, sIMContext)) {
                super.start();
            }
        }

        @Override
        public Result processResult(Result rpcResult) {
            // apply runs only on success. The result goes on unchanged, so the caller sees the
            // server's outcome even when apply has updated nothing.
            if (rpcResult.success) {
                apply(rpcResult.data);
            }
            return rpcResult;
        }
    }
}
