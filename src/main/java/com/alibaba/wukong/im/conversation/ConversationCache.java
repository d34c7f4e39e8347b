package com.alibaba.wukong.im.conversation;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.doraemon.trace.Trace;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.Conversation.ConversationStatus;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.message.MessageImpl;
import com.alibaba.wukong.im.trace.TraceUtil;
import com.alibaba.wukong.im.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Conversation data cache
 */
@Singleton
public class ConversationCache {

    /**
     * Instances come from the injector. mConversationDB is set by field injection after
     * construction, so it is still null inside this constructor.
     */
    @Inject
    protected ConversationCache() {
    }

    @Inject
    protected ConversationDB mConversationDB;

    /**
     * A conversation id lives in at most one of these two maps, chosen by isActiveStatus of its
     * status. Each mutator below takes the write lock and writes the database first. It changes
     * the cached object only once the database reports an affected row, so a failed write leaves
     * memory unchanged.
     */
    private final Map<String, ConversationImpl> activeConversations = new ConcurrentHashMap<String, ConversationImpl>();
    private final Map<String, ConversationImpl> inactiveConversations = new ConcurrentHashMap<String, ConversationImpl>();
    /**
     * Reset by clear(), after which the next access reloads everything from the database.
     */
    private boolean loaded = false;
    private ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Fills both maps from the database on first use. Returns false when the database yields null;
     * loaded then stays false, so the next call tries again. An empty list still counts as loaded.
     */
    private boolean ensureLoaded() {
        if (!this.loaded) {
            try {
                lock.writeLock().lock();
                List<ConversationImpl> conversations = mConversationDB.loadConversations(Integer.MAX_VALUE - 1);

                if (conversations == null) {
                    return false;
                }

                // Drops whatever was cached before, so the maps mirror the loaded rows exactly.
                this.activeConversations.clear();
                this.inactiveConversations.clear();
                for (ConversationImpl co : conversations) {
                    putToCache(co);
                }

                this.loaded = true;
            } finally {
                lock.writeLock().unlock();
            }
        }
        return true;
    }

    /**
     * Only NORMAL and KICKOUT count as active. Any other status, including null, puts a
     * conversation in the inactive map.
     */
    public static boolean isActiveStatus(ConversationStatus sts) {
        return (sts == ConversationStatus.NORMAL) || (sts == ConversationStatus.KICKOUT);
    }

    /**
     * Inserts or updates one conversation in both the database and the cache. Returns 2 after an
     * insert and 1 after an update. Returns 0 when loading fails, the argument is null, or the
     * database write reports no row.
     */
    public int mergeConversation(ConversationImpl conversation) {
        if (ensureLoaded()) {
            if (conversation == null) {
                TraceUtil.logError("[TAG] ConvCache merge", "[CACH] Param conv null");
            } else {
                Trace trace = null;
                try {
                    lock.writeLock().lock();
                    trace = TraceUtil.beginTrace("[TAG] ConvCache merge");

                    // This can fall back to a database lookup, so a conversation missing from
                    // memory but present in the table takes the update path.
                    ConversationImpl exist = findConversation(conversation.conversationId);
                    if (exist == null) {
                        final long ret = mConversationDB.insert(conversation);
                        if (ret <= 0) {
                            trace.error("[DB] sv conv err " + ret);
                        } else {
                            putToCache(conversation);
                            return 2;
                        }
                    } else {
                        final long ret = mConversationDB.update(conversation);
                        if (ret <= 0) {
                            trace.error("[DB] upt conv err " + ret);
                        } else {
                            // These four fields are kept from the cached copy and override
                            // whatever the incoming object carries.
                            conversation.draft = exist.draft;
                            conversation.unreadCount = exist.unreadCount;
                            conversation.hasUnreadAtMe = exist.hasUnreadAtMe;
                            conversation.description = exist.description;

                            // Copying into the existing instance keeps every reference already
                            // handed out pointing at current data.
                            exist.copyFrom(conversation);

                            // Removing from both maps and re-adding places the entry by its new
                            // status, since a merge may move it between active and inactive.
                            this.inactiveConversations.remove(conversation.conversationId);
                            this.activeConversations.remove(conversation.conversationId);

                            putToCache(exist);

                            return 1;
                        }
                    }
                } finally {
                    lock.writeLock().unlock();
                    TraceUtil.endTrace(trace);
                }
            }
        }

        return 0;
    }

    /**
     * Merges many conversations into memory only; nothing is written to the database here, see
     * saveConversations. Returns null when loading fails or the list is null or empty. Otherwise
     * it returns one entry per input, in input order, using the cached instance when one existed.
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public ArrayList<ConversationImpl> mergeConversations(List<ConversationImpl> convs) {
        ArrayList<ConversationImpl> allList = null;

        if (ensureLoaded()) {
            if (convs == null || convs.isEmpty()) {
                TraceUtil.logError("[TAG] ConvCache bkMergeGet", "[CACH] Param convs null");
            } else {
                Trace trace = null;
                try {
                    lock.writeLock().lock();
                    trace = TraceUtil.beginTrace("[TAG] ConvCache bkMergeGet");
                    trace.info("[CACH] bk merge get, sz=" + convs.size());

                    allList = new ArrayList<ConversationImpl>(convs.size());

                    for (ConversationImpl conversation : convs) {
                        // Only memory is consulted, unlike findConversation, so an id absent from
                        // both maps is cached as the incoming object itself.
                        ConversationImpl exist = activeConversations.get(conversation.conversationId);
                        if (exist == null) {
                            exist = inactiveConversations.get(conversation.conversationId);
                        }

                        if (exist != null) {
                            conversation.draft = exist.draft;
                            conversation.unreadCount = exist.unreadCount;
                            conversation.hasUnreadAtMe = exist.hasUnreadAtMe;
                            conversation.description = exist.description;

                            exist.copyFrom(conversation);

                            this.inactiveConversations.remove(conversation.conversationId);
                            this.activeConversations.remove(conversation.conversationId);

                            putToCache(exist);
                            allList.add(exist);
                        } else {
                            putToCache(conversation);
                            allList.add(conversation);
                        }
                    }
                } finally {
                    lock.writeLock().unlock();
                    TraceUtil.endTrace(trace);
                }
            }
        }

        return allList;
    }

    /**
     * Writes the list straight to the database without the lock or ensureLoaded, and without
     * touching the cache. A result of zero or less is logged and still returned to the caller.
     */
    public int saveConversations(List<ConversationImpl> convs) {
        int ret = mConversationDB.batchReplace(convs);
        if (ret <= 0) {
            TraceUtil.logError("[TAG] ConvCache svDB", "[DB] bk merge err " + ret);
        }

        return ret;
    }

    /**
     * Cache entries are dropped only when the database delete affected a row. An empty id or a
     * failed load returns false.
     */
    public boolean deleteConversation(String cnvId) {
        if (!TextUtils.isEmpty(cnvId) && ensureLoaded()) {
            try {
                lock.writeLock().lock();

                int ret = mConversationDB.deleteByCid(cnvId);
                if (ret != 0) {
                    this.activeConversations.remove(cnvId);
                    this.inactiveConversations.remove(cnvId);

                    return true;
                } else {
                    TraceUtil.logError("[TAG] ConvCache del", "[DB] del conv err");
                }
            } finally {
                lock.writeLock().unlock();
            }
        }

        return false;
    }

    /**
     * Persists the new status, then moves the cached object between maps when it crosses the
     * active/inactive line. For example, NORMAL to a non-active status moves it from
     * activeConversations to inactiveConversations.
     */
    public boolean updateStatus(String cnvId, ConversationStatus status) {
        if (ensureLoaded()) {
            if (TextUtils.isEmpty(cnvId) || (status == null)) {
                TraceUtil.logError("[TAG] ConvCache uptSts", "[CACH] Param cnv or sts null");
            } else {
                Trace trace = null;
                try {
                    lock.writeLock().lock();
                    trace = TraceUtil.beginTrace("[TAG] ConvCache uptSts");

                    ContentValues values = new ContentValues();
                    values.put("status", status.typeValue());

                    int ret = mConversationDB.updateByCid(cnvId, values);
                    if (ret == 0) {
                        trace.error("[DB] Upt conv sts err " + ret);
                    } else {
                        if (this.activeConversations.containsKey(cnvId)) {
                            ConversationImpl co = this.activeConversations.get(cnvId);
                            co.status = status;

                            if (!isActiveStatus(status)) {
                                this.activeConversations.remove(cnvId);
                                this.inactiveConversations.put(cnvId, co);
                            }

                            return true;
                        } else if (this.inactiveConversations.containsKey(cnvId)) {
                            ConversationImpl co = this.inactiveConversations.get(cnvId);
                            co.status = status;

                            if (isActiveStatus(status)) {
                                this.inactiveConversations.remove(cnvId);
                                this.activeConversations.put(cnvId, co);
                            }

                            return true;
                        } else {
                            Log.e("ConversationCache", "memory cache & db is out of sync in update mStatus");

                            // Neither map has the id, so the row is read back from the database
                            // and cached.
                            ConversationImpl co = mConversationDB.queryByCid(cnvId);
                            if (co != null) {

                                putToCache(co);
                                co.status = status;

                                return true;
                            }

                            trace.error("[CACH] Upt conv sts err");
                        }
                    }
                } finally {
                    lock.writeLock().unlock();
                    TraceUtil.endTrace(trace);
                }
            }
        }

        return false;
    }

    /**
     * Adds deltaCount to the member count, clamped at zero: 3 with a delta of -5 stores 0. A zero
     * delta returns true without a database write, but only when the conversation is found.
     */
    public boolean addMemberCount(String cnvId, int deltaCount) {
        if (ensureLoaded()) {
            try {
                lock.writeLock().lock();

                ConversationImpl co = findConversation(cnvId);
                if (co != null) {
                    if (deltaCount == 0) {
                        return true;
                    }

                    int newMemberCount = co.memberCount + deltaCount;
                    if (newMemberCount < 0) {
                        newMemberCount = 0;
                    }

                    ContentValues values = new ContentValues();
                    values.put("memberCount", newMemberCount);

                    int ret = mConversationDB.updateByCid(cnvId, values);

                    if (ret == 0) {
                        return false;
                    }

                    co.memberCount = newMemberCount;
                    return true;
                }
            } finally {
                lock.writeLock().unlock();
            }
        }

        return false;
    }

    /**
     * A null message is accepted and stores 0 as lastMid.
     */
    public boolean updateLastMessage(String cnvId, MessageImpl message) {
        if (ensureLoaded()) {
            Trace trace = null;
            try {
                lock.writeLock().lock();
                trace = TraceUtil.beginTrace("[TAG] ConvCache uptLstMsg");

                ConversationImpl co = findConversation(cnvId);
                if (co == null) {
                    trace.error("[CACH] Param cnv null");
                } else {
                    // an older message that is not the current latest one is rejected
                    if (message != null && co.latestMessage != null && co.latestMessage.status() != Message.MessageStatus.DELETED
                            && message.createdAt < co.latestMessage.createdAt()
                            && (message.createdAt >= co.latestMessage.createdAt() || !co.latestMessage.equals(message))) {
                        trace.error("[CACH] Not lst msg:" + co.latestMessage.createdAt() + "->" + message.createdAt);
                        return false;
                    }

                    // Reaching here means the message is not older than the latest one, or equals
                    // it. It also passes when there is no latest message or the latest one is
                    // DELETED. Example: with the latest at 200, an unequal message at 150 is
                    // rejected, while one at 250 passes.
                    ContentValues values = new ContentValues();
                    values.put("lastMid", message == null ? 0 : message.messageId);

                    int ret = mConversationDB.updateByCid(cnvId, values);

                    if (ret == 0) {
                        trace.error("[DB] upt lst msg err");
                        return false;
                    }

                    co.latestMessage = message;

                    // A new latest message brings an OFFLINE or HIDE conversation back to NORMAL.
                    // updateStatus takes the write lock again while it is held here, which works
                    // because the lock is reentrant. Its result is ignored.
                    if ((co.status == ConversationStatus.OFFLINE) || (co.status == ConversationStatus.HIDE)) {
                        updateStatus(cnvId, ConversationStatus.NORMAL);
                    }

                    return true;
                }
            } finally {
                lock.writeLock().unlock();
                TraceUtil.endTrace(trace);
            }
        }

        return false;
    }

    /**
     * The database stores "" for a null title, while the cached object keeps null.
     */
    public boolean updateTitle(String cnvId, String title) {
        if (ensureLoaded()) {
            try {
                lock.writeLock().lock();

                ConversationImpl co = findConversation(cnvId);
                if (co != null) {
                    ContentValues values = new ContentValues();
                    values.put("title", title == null ? "" : title);

                    int ret = mConversationDB.updateByCid(cnvId, values);

                    if (ret == 0) {
                        return false;
                    }

                    co.title = title;
                    return true;
                }
            } finally {
                lock.writeLock().unlock();
            }
        }

        return false;
    }

    /**
     * A null object or an empty id is skipped without notice. This only adds to one map, so
     * callers changing status remove the id from both maps first.
     */
    private void putToCache(ConversationImpl co) {
        if ((co != null) && !TextUtils.isEmpty(co.conversationId)) {
            if (isActiveStatus(co.status)) {
                this.activeConversations.put(co.conversationId, co);
            } else {
                this.inactiveConversations.put(co.conversationId, co);
            }
        }
    }

    /**
     * Same as updateTitle: a null icon is stored as "" but cached as null.
     */
    public boolean updateIcon(String cnvId, String icon) {
        if (ensureLoaded()) {
            try {
                lock.writeLock().lock();

                ConversationImpl co = findConversation(cnvId);
                if (co != null) {
                    ContentValues values = new ContentValues();
                    values.put("icon", icon == null ? "" : icon);

                    int ret = mConversationDB.updateByCid(cnvId, values);

                    if (ret == 0) {
                        return false;
                    }

                    co.icon = icon;
                    return true;
                }
            } finally {
                lock.writeLock().unlock();
            }
        }

        return false;
    }

    /**
     * Stored as 1 or 0. A negative row count also counts as failure here.
     */
    public boolean updateNotificationEnabled(String cnvId, boolean notificationEnabled) {
        if (ensureLoaded()) {
            try {
                lock.writeLock().lock();

                ConversationImpl co = findConversation(cnvId);
                if (co != null) {
                    ContentValues values = new ContentValues();
                    values.put("isNotification", (notificationEnabled ? 1 : 0));

                    int ret = mConversationDB.updateByCid(cnvId, values);

                    if (ret <= 0) {
                        return false;
                    }

                    co.notificationEnabled = notificationEnabled;
                    return true;
                }
            } finally {
                lock.writeLock().unlock();
            }
        }

        return false;
    }

    /**
     * Negative counts are rejected before loading or locking; zero is accepted.
     */
    public boolean updateUnreadCount(String cnvId, int unreadCount) {
        if (unreadCount < 0) {
            return false;
        }

        if (ensureLoaded()) {
            try {
                lock.writeLock().lock();

                ConversationImpl co = findConversation(cnvId);
                if (co != null) {
                    ContentValues values = new ContentValues();
                    values.put("unreadCount", unreadCount);

                    int ret = mConversationDB.updateByCid(cnvId, values);

                    if (ret == 0) {
                        return false;
                    }

                    co.unreadCount = unreadCount;
                    return true;
                }
            } finally {
                lock.writeLock().unlock();
            }
        }

        return false;
    }

    /**
     * Clears unread counts with one database update. True means at least one row changed. Cached
     * objects are then zeroed for every id findConversation can resolve, which may pull missing
     * ones in from the database.
     */
    public boolean clearUnreadCounts(List<String> cids) {
        if ((cids == null) || cids.isEmpty()) {
            return false;
        }

        if (ensureLoaded()) {
            try {
                lock.writeLock().lock();

                ContentValues values = new ContentValues();
                values.put("unreadCount", 0);

                int ret = mConversationDB.updateByCids(cids, values);

                if (ret == 0) {
                    return false;
                } else {
                    for (String cid : cids) {
                        ConversationImpl co = findConversation(cid);
                        if (co != null) {
                            co.unreadCount = 0;
                        }
                    }

                    return true;
                }
            } finally {
                lock.writeLock().unlock();
            }
        }

        return false;
    }

    /**
     * Same clamping as addMemberCount: an unread count of 2 with a delta of -4 stores 0.
     */
    public boolean addUnreadCount(String cnvId, int deltaUnreadCount) {
        if (ensureLoaded()) {
            try {
                lock.writeLock().lock();

                ConversationImpl co = findConversation(cnvId);
                if (co != null) {
                    if (deltaUnreadCount == 0) {
                        return true;
                    }

                    int newUnreadCount = co.unreadCount + deltaUnreadCount;
                    if (newUnreadCount < 0) {
                        newUnreadCount = 0;
                    }

                    ContentValues values = new ContentValues();
                    values.put("unreadCount", newUnreadCount);

                    int ret = mConversationDB.updateByCid(cnvId, values);

                    if (ret == 0) {
                        return false;
                    }

                    co.unreadCount = newUnreadCount;
                    return true;
                }
            } finally {
                lock.writeLock().unlock();
            }
        }

        return false;
    }

    /**
     * A null draft is stored as "" but cached as null.
     */
    public boolean updateDraft(String cnvId, String draft) {
        if (ensureLoaded()) {
            try {
                lock.writeLock().lock();

                ConversationImpl co = findConversation(cnvId);
                if (co != null) {
                    ContentValues values = new ContentValues();
                    values.put("draftContent", draft == null ? "" : draft);

                    int ret = mConversationDB.updateByCid(cnvId, values);

                    if (ret == 0) {
                        return false;
                    }

                    co.draft = draft;
                    return true;
                }
            } finally {
                lock.writeLock().unlock();
            }
        }

        return false;
    }

    /**
     * A memberCount of 0 rejects the whole update before loading. Null title and icon become "" in
     * the database only. The extension is stored as JSON and cached as the given map object.
     */
    public boolean updateInfo(String cnvId, String title, String icon, int memberCount, long tag, Map<String, String> extension) {
        if ((memberCount != 0) && ensureLoaded()) {
            try {
                lock.writeLock().lock();

                ConversationImpl co = findConversation(cnvId);
                if (co != null) {
                    ContentValues values = new ContentValues();
                    values.put("title", title == null ? "" : title);
                    values.put("icon", icon == null ? "" : icon);
                    values.put("memberCount", memberCount);
                    values.put("tag", tag);
                    values.put("ext", Utils.toJson(extension));

                    int ret = mConversationDB.updateByCid(cnvId, values);

                    if (ret <= 0) {
                        return false;
                    }

                    co.title = title;
                    co.icon = icon;
                    co.memberCount = memberCount;
                    co.tag = tag;
                    co.extension = extension;

                    return true;
                }
            } finally {
                lock.writeLock().unlock();
            }
        }

        return false;
    }

    /**
     * Returns only active conversations, ordered by Conversation's natural ordering and cut to
     * maxCount. maxCount must not be negative, since subList rejects a negative end. Returns null
     * when loading fails.
     */
    public List<Conversation> getConversations(int maxCount) {
        if (ensureLoaded()) {
            Trace trace = null;
            try {
                lock.readLock().lock();
                trace = TraceUtil.beginTrace("[TAG] ConvCache getConvs");

                final ArrayList<Conversation> list = new ArrayList<Conversation>(this.activeConversations.values());
                Collections.sort(list);

                trace.info("[CACH] get convs sz=" + list.size());

                // With 5 active conversations, maxCount 3 returns a subList view of the first 3
                // after sorting, and maxCount 10 returns all 5.
                return (maxCount >= list.size()) ? list : list.subList(0, maxCount);
            } finally {
                lock.readLock().unlock();
                TraceUtil.endTrace(trace);
            }
        }

        return null;
    }

    /**
     * Unlike getConversations, this also includes inactive conversations. They are listed after
     * the active ones and not sorted; order within each map follows ConcurrentHashMap iteration.
     */
    public List<Conversation> getGroupConversations(int maxCount) {
        if (ensureLoaded()) {
            Trace trace = null;
            try {
                lock.readLock().lock();
                trace = TraceUtil.beginTrace("[TAG] ConvCache getGpConvs");

                final List<Conversation> groupList = new ArrayList<Conversation>();

                // type 2 marks a group conversation
                final Collection<ConversationImpl> conversations = this.activeConversations.values();
                for (ConversationImpl co : conversations) {
                    if (co.type == 2) {
                        groupList.add(co);
                    }
                }

                final Collection<ConversationImpl> hides = this.inactiveConversations.values();
                for (ConversationImpl co : hides) {
                    if (co.type == 2) {
                        groupList.add(co);
                    }
                }

                trace.info("[CACH] get gp convs sz=" + groupList.size());

                return (maxCount >= groupList.size()) ? groupList : groupList.subList(0, maxCount);
            } finally {
                lock.readLock().unlock();
                TraceUtil.endTrace(trace);
            }
        }

        return null;
    }

    /**
     * Reads memory only and never triggers loading, so before the first load or after clear() it
     * returns null for every id.
     */
    public ConversationImpl getCachedConversation(String conversationId) {
        if (TextUtils.isEmpty(conversationId)) {
            return null;
        }

        try {
            lock.readLock().lock();

            ConversationImpl co = this.activeConversations.get(conversationId);
            if (co != null) {
                return co;
            }

            return this.inactiveConversations.get(conversationId);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Loads the cache if needed. An id missing from memory is looked up in the database and
     * cached.
     */
    public ConversationImpl getConversation(String conversationId) {
        if (ensureLoaded()) {
            try {
                lock.readLock().lock();

                return findConversation(conversationId);
            } finally {
                lock.readLock().unlock();
            }
        }

        return null;
    }

    /**
     * Forgets all entries and marks the cache unloaded; the database is untouched.
     */
    public void clear() {
        Trace trace = null;
        try {
            lock.writeLock().lock();
            trace = TraceUtil.beginTrace("[TAG] ConvCache clear");

            this.activeConversations.clear();
            this.inactiveConversations.clear();
            this.loaded = false;

            trace.info("[CACH] clear convs");

        } finally {
            lock.writeLock().unlock();
            TraceUtil.endTrace(trace);
        }
    }

    /**
     * Stored as 1 or 0 in atStatus and cached as hasUnreadAtMe.
     */
    public boolean updateAtStatus(String cid, boolean atStatus) {
        if (ensureLoaded()) {
            try {
                lock.writeLock().lock();
                final ConversationImpl co = findConversation(cid);
                if (co != null) {
                    final ContentValues values = new ContentValues();
                    values.put("atStatus", (atStatus ? 1 : 0));

                    final int ret = mConversationDB.updateByCid(cid, values);
                    if (ret <= 0) {
                        return false;
                    }

                    co.hasUnreadAtMe = atStatus;
                    return true;
                }
            } finally {
                lock.writeLock().unlock();
            }
        }

        return false;
    }

    public boolean updateTag(String cnvId, long tag) {
        if (ensureLoaded()) {
            try {
                lock.writeLock().lock();

                ConversationImpl co = findConversation(cnvId);
                if (co != null) {
                    ContentValues values = new ContentValues();
                    values.put("tag", tag);

                    final int ret = mConversationDB.updateByCid(cnvId, values);
                    if (ret <= 0) {
                        return false;
                    }

                    co.tag = tag;
                    return true;
                }
            } finally {
                lock.writeLock().unlock();
            }
        }

        return false;
    }

    /**
     * A null extension returns false without a database write.
     */
    public boolean updateExtension(String cnvId, Map<String, String> extension) {
        if (ensureLoaded()) {
            try {
                lock.writeLock().lock();

                if (extension != null) {
                    ConversationImpl co = findConversation(cnvId);
                    if (co != null) {
                        ContentValues values = new ContentValues();
                        values.put("ext", Utils.toJson(extension));

                        final int ret = mConversationDB.updateByCid(cnvId, values);
                        if (ret <= 0) {
                            return false;
                        }

                        co.extension = extension;

                        return true;
                    }
                }
            } finally {
                lock.writeLock().unlock();
            }
        }

        return false;
    }

    /**
     * Runs with the lock already held by the caller. It looks in the active map, then the inactive
     * map, then the database; a row found in the database is added to the cache. An empty id
     * returns null.
     */
    private ConversationImpl findConversation(String conversationId) {
        if (TextUtils.isEmpty(conversationId)) {
            return null;
        }

        ConversationImpl co = this.activeConversations.get(conversationId);
        if (co == null) {
            co = this.inactiveConversations.get(conversationId);
        }

        if (co == null) {
            Log.v("ConversationCache", "memory cache & db is out of sync");

            co = mConversationDB.queryByCid(conversationId);
            if (co != null) {
                putToCache(co);
            } else {
                TraceUtil.logError("[TAG] ConvCache chkGetConv", "[CACH] get conv local nil");
            }
        }

        return co;
    }

    public boolean updateDescription(String cid, String description) {
        if (ensureLoaded()) {
            try {
                lock.writeLock().lock();

                ConversationImpl co = findConversation(cid);
                if (co != null) {
                    ContentValues values = new ContentValues();
                    values.put("desc", description == null ? "" : description);

                    int ret = mConversationDB.updateByCid(cid, values);

                    if (ret <= 0) {
                        return false;
                    }

                    co.description = description;
                    return true;
                }
            } finally {
                lock.writeLock().unlock();
            }
        }

        return false;
    }

    /**
     * Sums unread counts over active conversations only. When containNotificationOff is false,
     * conversations with notifications off are left out. Returns 0 when loading fails.
     */
    public int getTotalUnreadCount(boolean containNotificationOff) {
        if (ensureLoaded()) {
            try {
                lock.readLock().lock();

                int sum = 0;
                final Collection<ConversationImpl> conversations = this.activeConversations.values();
                if (containNotificationOff) {
                    for (ConversationImpl co : conversations) {
                        final int unreadCount = co.unreadCount;
                        sum += unreadCount;
                    }
                } else {
                    for (ConversationImpl co : conversations) {
                        if (co.isNotificationEnabled()) {
                            final int unreadCount = co.unreadCount;
                            sum += unreadCount;
                        }
                    }
                }
                return sum;
            } finally {
                lock.readLock().unlock();
            }
        }

        return 0;
    }

    /**
     * Stored and cached as given. Only a zero row count is treated as failure.
     */
    public boolean updateTop(String cid, long top) {
        if (ensureLoaded()) {
            try {
                lock.writeLock().lock();

                ConversationImpl co = findConversation(cid);
                if (co != null) {
                    ContentValues values = new ContentValues();
                    values.put("top", top);

                    int ret = mConversationDB.updateByCid(cid, values);
                    if (ret == 0) {
                        return false;
                    }
                    co.top = top;

                    return true;
                }
            } finally {
                lock.writeLock().unlock();
            }
        }

        return false;
    }
}
