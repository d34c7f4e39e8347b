/*
 * Keeps an in-memory window of messages for each conversation id, ordered by createdAt, in front
 * of the MessageDs database store. Writes go to the database first and change the window only when
 * the database reports success. getMessages serves a page from the window where the window covers
 * the cursor, loads the rest from the database, and grows the window at the front or the back. The
 * window holds only soft references, with each message's id and creation time kept beside them, so
 * a collected message is reloaded by id when it is read. Every window carries its own read-write
 * lock, and each operation that touches a window holds that lock for the whole database-and-window
 * step.
 */
package com.alibaba.wukong.im.message;

import android.content.ContentValues;
import android.text.TextUtils;

import com.alibaba.doraemon.trace.Trace;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.conversation.ConversationCache;
import com.alibaba.wukong.im.conversation.ConversationImpl;
import com.alibaba.wukong.im.trace.TraceUtil;
import com.alibaba.wukong.im.utils.Utils;

import image.BaseContent;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MessageCache {

    @Inject
    protected MessageDs mMessageDs;

    @Inject
    protected ConversationCache mConversationCache;

    /**
     * There is one MessageWindow per conversation id. getOrCreateCache creates it on first use,
     * and clear or removeCache drops it; a dropped window comes back empty and is refilled from
     * the database by later reads.
     */
    private final Map<String, MessageWindow> caches = new ConcurrentHashMap<String, MessageWindow>();

    //
    // Keeps a list of MessageRef ordered by createdAt. Each ref stores
    // messageId & createdAt for binary searching; the message itself is
    // held by a soft reference and reloaded from database when collected.
    //
    static class MessageWindow {
        /**
         * Guards refs. MessageWindow methods take no lock themselves, so callers in MessageCache
         * must hold this lock, and must hold the write lock for any change.
         */
        protected final ReadWriteLock lock = new ReentrantReadWriteLock();
        /**
         * Sorted by createdAt in ascending order: index 0 is the oldest cached message and the
         * last index is the newest.
         */
        protected List<MessageRef> refs = new ArrayList<MessageRef>(60);

        private MessageWindow() {
        }

        /**
         * Scans linearly from the newest end, because binarySearch needs createdAt and only the id
         * is known here. Returns null both when the id is absent and when its message has been
         * collected.
         */
        public MessageImpl getByMid(long mid) {
            int s = refs.size() - 1;
            for (int i = s; i >= 0; i--) {
                MessageRef ref = refs.get(i);
                if (ref.mid == mid) {
                    return ref.get();
                }
            }
            return null;
        }

        /**
         * Uses the same newest-first scan as getByMid but returns the position, so callers can
         * remove or replace the ref even after its message was collected; returns -1 when the id
         * is absent.
         */
        public int indexOfMid(long mid) {
            int s = refs.size() - 1;
            for (int i = s; i >= 0; i--) {
                MessageRef ref = refs.get(i);
                if (ref.mid == mid) {
                    return i;
                }
            }
            return -1;
        }

        public int indexOf(MessageImpl message) {
            if (message == null || refs.size() == 0)
                return -1;

            // Needs both fields of the message: createdAt steers the search and messageId confirms
            // the match.
            return binarySearch(message.messageId, message.createdAt);
        }

        /**
         * Binary search on createdAt. When a probe hits the same createdAt but a different id, it
         * scans both ways through the run of equal createdAt values. Example: createdAt
         * [10,20,20,30] with ids [a,b,c,d], searching for c at 20: middle is 1 (id b, createdAt
         * 20), the downward scan stops at index 0 (createdAt 10), and the upward scan finds c at
         * 2.
         */
        private int binarySearch(long mid, long createdAt) {
            int left = 0;
            int right = refs.size() - 1;

            while (left <= right) {
                int middle = (left + right) / 2;
                if (mid == refs.get(middle).mid) {
                    return middle;
                }

                if (createdAt == refs.get(middle).createdAt) {
                    for (int i = middle - 1; i >= 0 && refs.get(i).createdAt == createdAt; i--) {
                        if (refs.get(i).mid == mid)
                            return i;
                    }
                    for (int i = middle + 1; i < refs.size() && refs.get(i).createdAt == createdAt; i++) {
                        if (refs.get(i).mid == mid)
                            return i;
                    }
                    // The id is not in the run of equal timestamps, so it cannot be anywhere else
                    // in a list sorted by createdAt.
                    return -1;
                }

                if (createdAt > refs.get(middle).createdAt)
                    left = middle + 1;
                else
                    right = middle - 1;
            }

            return -1;
        }

        public MessageImpl getMessageOf(MessageImpl message) {
            int index = indexOf(message);
            return index == -1 ? null : refs.get(index).get();
        }

        public MessageImpl getMessageAt(int index) {
            // A negative index, as the index lookups return on a miss, yields null; an index past
            // the end still throws.
            return index < 0 ? null : refs.get(index).get();
        }

        public MessageRef setAt(int index, MessageImpl message) {
            // Wraps the message in a fresh soft reference, which also refreshes the stored mid and
            // createdAt. getCachedMessages uses this to put a reloaded message back in its place.
            return index < 0 ? null : refs.set(index, new MessageRef(message));
        }

        public MessageRef getRefAt(int index) {
            return index < 0 ? null : refs.get(index);
        }

        public void remove(MessageImpl message) {
            int index = indexOf(message);
            if (index != -1) {
                refs.remove(index);
            }
        }

        /**
         * Returns the removed ref's message, which is null if the message was collected, even
         * though the ref itself was removed.
         */
        public MessageImpl removeAt(int index) {
            if (index >= 0) {
                MessageRef ref = refs.remove(index);
                return ref == null ? null : ref.get();
            }
            return null;
        }

        /**
         * Walks from the newest end to the first ref whose createdAt is at or below the message's,
         * then inserts right after it, so a message that shares a timestamp goes after the
         * existing ones. The message is skipped, returning false, only when that neighbouring ref
         * has the same id. Example: with createdAt [10,20,30], adding 25 stops at index 1 and
         * inserts at 2; adding 5 falls through the loop and goes to index 0.
         */
        public boolean addSorted(MessageImpl object) {
            if (object == null)
                return false;

            boolean ret = false;
            if (!refs.isEmpty()) {
                int maxIndex = refs.size() - 1;
                for (int i = maxIndex; i > 0; i--) {
                    MessageRef ref = refs.get(i);
                    if (object.createdAt >= ref.createdAt) {
                        if (ref.mid != object.messageId) {
                            refs.add(i + 1, new MessageRef(object));
                            ret = true;
                        }
                        return ret;
                    }
                }
                // The loop stops before index 0, so the oldest ref is handled here. An older
                // message goes in front; otherwise the message lands at index 1 unless index 0 has
                // the same id.
                MessageRef firstRef = refs.get(0);
                if (object.createdAt < firstRef.createdAt) {
                    refs.add(0, new MessageRef(object));
                    ret = true;
                } else if (firstRef.mid != object.messageId) {
                    refs.add(1, new MessageRef(object));
                    ret = true;
                }
            } else {
                // An empty window takes the message as its only entry, with no ordering check.
                refs.add(new MessageRef(object));
                ret = true;
            }
            return ret;
        }

        /**
         * Appends without sorting. The window stays in createdAt order only if the list is
         * ascending and newer than every cached message.
         */
        public void appendAll(List<MessageImpl> list) {
            if (list == null)
                return;

            List<MessageRef> wrapList = new ArrayList<MessageRef>();
            for (MessageImpl msg : list) {
                wrapList.add(new MessageRef(msg));
            }
            refs.addAll(wrapList);
        }

        /**
         * Works like appendAll but inserts at location. getMessages uses location 0 for older
         * pages, which keeps the order only if the list is ascending and older than the first
         * cached message.
         */
        public void insertAll(int location, List<MessageImpl> list) {
            if (list == null)
                return;

            List<MessageRef> wrapList = new ArrayList<MessageRef>();
            for (MessageImpl msg : list) {
                wrapList.add(new MessageRef(msg));
            }
            refs.addAll(location, wrapList);
        }

        public int size() {
            return refs.size();
        }

        public void clear() {
            refs.clear();
        }
    }

    @Inject
    protected MessageCache() {
    }

    // Insert a message into cache
    public boolean insert(String cid, MessageImpl message) {
        return insertMessage(cid, message, false);
    }

    public boolean insertMessage(String cid, MessageImpl message, boolean conflictIgnore) {
        if (TextUtils.isEmpty(cid) || message == null) {
            TraceUtil.logError("[TAG] MsgCache ins", "[CACH] Param err, cid=" + cid);
            return false;
        }
        MessageWindow cache = getOrCreateCache(cid);
        Trace trace = null;

        try {
            trace = TraceUtil.beginTrace("[TAG] MsgCache ins");
            trace.info("[CACH] insert msg " + message.messageId + " cid=" + cid);

            // The write lock is held across the duplicate check, the database insert and the
            // window update, so no other writer can add the same message in between.
            cache.lock.writeLock().lock();

            // A message already in the window is rejected as a duplicate without touching the
            // database. A message absent from the window is left to MessageDs to accept or refuse.
            if (cache.indexOf(message) == -1) {
                long ret = mMessageDs.insertMessage(cid, message, conflictIgnore);
                if (ret > 0) {
                    // Messages join the window only once it holds a loaded range; an empty window
                    // stays empty until getMessages fills it from the database.
                    if (cache.size() > 0)
                        cache.addSorted(message);
                    // Returning inside try still runs the finally block, which releases the lock
                    // and ends the trace.
                    return true;
                } else {
                    trace.error("[DB] sv msg err " + ret);
                }
            } else {
                trace.error("[CACH] msg dup err");
            }
        } finally {
            cache.lock.writeLock().unlock();
            TraceUtil.endTrace(trace);
        }
        return false;
    }

    // Delete a message from database and cache
    public boolean delete(String cid, MessageImpl message) {
        if (TextUtils.isEmpty(cid) || message == null) {
            TraceUtil.logError("[TAG] MsgCache del", "[CACH] Param err, cid=" + cid);
            return false;
        }
        MessageWindow cache = getOrCreateCache(cid);
        Trace trace = null;

        try {
            trace = TraceUtil.beginTrace("[TAG] MsgCache del");
            cache.lock.writeLock().lock();

            // The database row is deleted first. The window ref is dropped only when the delete
            // reports a nonzero count; a zero count returns false and leaves the window unchanged.
            int ret = mMessageDs.deleteMessage(cid, message.messageId);
            if (ret != 0) {
                cache.remove(message);
            } else {
                trace.error("[DB] msg del err " + ret);
                return false;
            }
        } finally {
            cache.lock.writeLock().unlock();
            TraceUtil.endTrace(trace);
        }
        return true;
    }

    public ArrayList<Message> removeMessages(String cid,
                                             List<Long> mids) {
        if (TextUtils.isEmpty(cid) || mids == null || mids.isEmpty()) {
            TraceUtil.logError("[TAG] MsgCache remMsgs", "[CACH] Param err, cid=" + cid);
            return null;
        }
        MessageWindow cache = getOrCreateCache(cid);
        Trace trace = null;

        try {
            trace = TraceUtil.beginTrace("[TAG] MsgCache remMsgs");
            cache.lock.writeLock().lock();

            ArrayList<Message> rmMessages = new ArrayList<Message>();

            List<Long> notInCache = new ArrayList<Long>();
            // Each mid is looked up by linear scan. removeAt(-1) returns null, so a mid missing
            // from the window, or one whose ref held a collected message, goes into notInCache
            // instead.
            for (Long mid : mids) {
                if (mid != null) {
                    int index = cache.indexOfMid(mid);
                    MessageImpl msg = cache.removeAt(index);
                    if (msg != null) {
                        // Only messages still live in the window get their status set to DELETED
                        // here; messages reloaded from the database are returned as stored.
                        msg.status = Message.MessageStatus.DELETED;
                        rmMessages.add(msg);
                    } else {
                        notInCache.add(mid);
                    }
                }
            }

            if (!notInCache.isEmpty()) {
                ConversationImpl conversation = mConversationCache.getConversation(cid);
                // Loads the messages absent from the window, so the caller still gets a Message
                // for each mid that exists in the database.
                List<MessageImpl> dbList = mMessageDs.queryMessagesByIds(conversation, notInCache);
                if (dbList != null) {
                    trace.info("[CACH] not in cache, sz=" + dbList.size());
                    rmMessages.addAll(dbList);
                }
            }

            // When nothing was found in either the window or the database, the method returns null
            // and does not attempt the database delete.
            if (rmMessages.isEmpty()) {
                trace.error("[CACH] rem msgs empty");
                return null;
            }

            // Every requested mid is passed to the delete, including mids that were not found. A
            // nonpositive result is only logged, and the collected list is still returned.
            int ret = mMessageDs.deleteMessages(cid, mids);
            if (ret <= 0) {
                trace.error("[DB] msgs del err " + ret);
            }
            trace.info("[CACH] rem msgs, sz=" + rmMessages.size());
            return rmMessages;
        } finally {
            cache.lock.writeLock().unlock();
            TraceUtil.endTrace(trace);
        }
    }

    public ArrayList<MessageImpl> batchInsert(String cid, Collection<MessageImpl> messages) {
        if (TextUtils.isEmpty(cid) || messages == null || messages.isEmpty()) {
            TraceUtil.logError("[TAG] MsgCache batIns", "[CACH] Param err, cid=" + cid);
            return null;
        }
        MessageWindow cache = getOrCreateCache(cid);
        Trace trace = null;

        try {
            trace = TraceUtil.beginTrace("[TAG] MsgCache batIns");
            trace.info("[CACH] batIns cid=" + cid + " sz=" + messages.size());

            cache.lock.writeLock().lock();

            ArrayList<MessageImpl> addList = mMessageDs.batchInsertMessages(cid, messages, false);
            // A null or short result from the database is only logged; the method carries on and
            // returns that result.
            if (addList == null || addList.size() != messages.size()) {
                trace.error("[DB] bat ins err");
            }

            // Every input message is added to a non-empty window, including any the database did
            // not report as inserted. addSorted skips a message only when its sorted neighbour has
            // the same id.
            if (cache.size() > 0) {
                for (MessageImpl msg : messages) {
                    cache.addSorted(msg);
                }
            }
            return addList;
        } finally {
            cache.lock.writeLock().unlock();
            TraceUtil.endTrace(trace);
        }
    }

    public ArrayList<MessageImpl> batchInsertToCache(String cid, Collection<MessageImpl> messages) {
        if (TextUtils.isEmpty(cid) || messages == null || messages.isEmpty()) {
            TraceUtil.logError("[TAG] MsgCache batInsCache", "[CACH] Param err, cid=" + cid);
            return null;
        }
        MessageWindow cache = getOrCreateCache(cid);
        Trace trace = null;

        try {
            trace = TraceUtil.beginTrace("[TAG] MsgCache batInsCache");
            trace.info("[CACH] batIns to cache cid=" + cid + " sz=" + messages.size());
            cache.lock.writeLock().lock();

            // Touches only the window, not the database, and returns the messages addSorted
            // accepted. Unlike batchInsert, it also adds to an empty window.
            ArrayList<MessageImpl> addList = new ArrayList<MessageImpl>();
            for (MessageImpl msg : messages) {
                if (cache.addSorted(msg)) {
                    addList.add(msg);
                }
            }
            return addList;
        } finally {
            cache.lock.writeLock().unlock();
            TraceUtil.endTrace(trace);
        }
    }

    public ArrayList<MessageImpl> batchInsertToDb(String cid, Collection<MessageImpl> messages) {
        // Writes to the database only, with no window update and no lock; it passes true where
        // batchInsert passes false.
        ArrayList<MessageImpl> ret = mMessageDs.batchInsertMessages(cid, messages, true);
        int size = 0;
        // size stays 0 in the log when the database returns null.
        if (ret == null || (size = ret.size()) != messages.size()) {
            TraceUtil.logError("[TAG] MsgCache batInsDB", "[DB] bat ins err cid=" + cid + " sz=" + size);
        }
        return ret;
    }

    public boolean updateContent(String cid, MessageImpl message, BaseContent content) {
        if (TextUtils.isEmpty(cid) || message == null || content == null) {
            TraceUtil.logError("[TAG] MsgCache uptCont", "[CACH] Param err, cid=" + cid);
            return false;
        }
        MessageWindow cache = getOrCreateCache(cid);
        Trace trace = null;

        try {
            trace = TraceUtil.beginTrace("[TAG] MsgCache uptCont");
            cache.lock.writeLock().lock();

            ContentValues values = new ContentValues();
            // The database column gets the content's toString form, while the cached message gets
            // the content object itself.
            values.put("content", content.toString());

            int ret = mMessageDs.updateMessage(cid, message.messageId, values);
            if (ret != 0) {
                // Only a live cached message is updated; a collected one will be reloaded from the
                // database, which already holds the new content.
                MessageImpl object = cache.getMessageOf(message);
                if (object != null) {
                    object.content = content;
                }
            } else {
                trace.error("[DB] upt url err " + ret);
                return false;
            }
        } finally {
            cache.lock.writeLock().unlock();
            TraceUtil.endTrace(trace);
        }
        return true;
    }

    public boolean markRead(String cid, List<Long> mids) {
        if (TextUtils.isEmpty(cid) || mids == null || mids.isEmpty())
            return false;

        MessageWindow cache = getOrCreateCache(cid);

        try {
            cache.lock.writeLock().lock();

            // haveRead is set only after the database reports a nonzero count, and only on
            // messages still live in the window.
            int ret = mMessageDs.markMessagesRead(cid, mids);
            if (ret != 0) {
                for (Long mid : mids) {
                    if (mid != null) {
                        MessageImpl object = cache.getByMid(mid);
                        if (object != null) {
                            object.haveRead = true;
                        }
                    }
                }
            } else {
                return false;
            }
        } finally {
            cache.lock.writeLock().unlock();
        }
        return true;
    }

    public boolean updateUnreadCount(String cid, MessageImpl message, int unreadCount,
                                     int totalCount) {
        if (TextUtils.isEmpty(cid) || message == null) {
            return false;
        }
        MessageWindow cache = getOrCreateCache(cid);

        try {
            cache.lock.writeLock().lock();

            // Falls back to a database copy when the message is not live in the window. Fields set
            // later on that copy are not kept in the window.
            MessageImpl object = cache.getMessageOf(message);
            if (object == null) {
                object = mMessageDs.queryMessageById(cid, message.messageId, null);
            }
            // Counts are written only when the unread count goes down or receiverCount is still 0,
            // so here a higher unread count does not replace a lower one once receiverCount is
            // set. Example: with stored unreadCount 3 and receiverCount 10, a new value of 5 is
            // ignored and a new value of 2 is written. The method also returns true when nothing
            // is written.
            if (object != null && (unreadCount < object.unreadCount
                    || object.receiverCount == 0)) {
                ContentValues values = new ContentValues();
                values.put("unreadCount", unreadCount);
                values.put("totalCount", totalCount);

                int ret = mMessageDs.updateMessage(cid, message.messageId, values);
                if (ret != 0) {
                    object.unreadCount = unreadCount;
                    object.receiverCount = totalCount;
                } else {
                    return false;
                }
            }
        } finally {
            cache.lock.writeLock().unlock();
        }
        return true;
    }

    public boolean update(String cid, MessageImpl message) {
        if (TextUtils.isEmpty(cid) || message == null)
            return false;

        MessageWindow cache = getOrCreateCache(cid);

        try {
            cache.lock.writeLock().lock();

            // updateMessageStatus receives the whole message; the cached copy then takes
            // unreadCount, receiverCount and status from it.
            int ret = mMessageDs.updateMessageStatus(cid, message);
            if (ret != 0) {
                MessageImpl object = cache.getMessageOf(message);
                if (object != null) {
                    object.unreadCount = message.unreadCount;
                    object.receiverCount = message.receiverCount;
                    object.status = message.status;
                }
            } else {
                return false;
            }
        } finally {
            cache.lock.writeLock().unlock();
        }
        return true;
    }

    public boolean updateSentResult(String cid, long oldMid, MessageImpl message) {
        // An oldMid of 0 is rejected, just as getMessage treats mid 0 as no message.
        if (TextUtils.isEmpty(cid) || oldMid == 0L || message == null) {
            TraceUtil.logError("[TAG] MsgCache uptSentRet", "[CACH] Param err, cid=" + cid);
            return false;
        }

        MessageWindow cache = getOrCreateCache(cid);
        Trace trace = null;

        try {
            trace = TraceUtil.beginTrace("[TAG] MsgCache uptSentRet");
            trace.info("[CACH] Upt sent ret " + oldMid + "->" + message.messageId + " cid="
                    + cid);
            cache.lock.writeLock().lock();

            // An exception from the database update leaves ret at 0, so it ends in the same false
            // return as a zero row count.
            int ret = 0;
            try {
                ContentValues values = new ContentValues();
                // The row is rekeyed from oldMid to the new id, createdAt and sequence, and its
                // status column is set to SENT whatever status the passed message carries.
                values.put("mid", message.messageId);
                values.put("createdAt", message.createdAt);
                values.put("lastModify", message.sequence);
                values.put("messageStatus", Message.MessageStatus.SENT.typeValue());

                ret = mMessageDs.updateMessage(cid, oldMid, values);
            } catch (Exception e) {
                // Treated as a failed update
            }

            if (ret != 0) {
                // The ref is removed and the message re-added because MessageRef keeps the mid and
                // createdAt it was built with, and the new createdAt can move the message to
                // another position.
                int index = cache.indexOfMid(oldMid);
                MessageRef ref = cache.getRefAt(index);
                MessageImpl exist = null;
                if (ref != null) {
                    cache.removeAt(index);
                    exist = ref.get();
                    if (exist != null) {
                        exist.messageId = message.messageId;
                        exist.createdAt = message.createdAt;
                        exist.sequence = message.sequence;
                        // The cached copy takes message.status, which can differ from the SENT
                        // value written to the database.
                        exist.status = message.status;
                        cache.addSorted(exist);
                    } else {
                        // If the ref's message was collected, the passed message takes its place
                        // in the window.
                        cache.addSorted(message);
                    }
                }

                // With no live cached copy, the row is read back under the new id so the unread
                // counts below can still be compared. When the old ref was collected, exist
                // becomes this database copy rather than the message just put into the window.
                if (ref == null || exist == null) {
                    exist = mMessageDs.queryMessageById(cid, message.messageId,
                            message.conversation);
                }

                // Follows the same rule as updateUnreadCount: write only a lower unread count, or
                // a first count while receiverCount is 0. A failed count update is logged, but the
                // method still returns true.
                if (exist != null && (message.unreadCount < exist.unreadCount
                        || exist.receiverCount == 0)) {
                    ContentValues values = new ContentValues();
                    values.put("unreadCount", message.unreadCount);
                    values.put("totalCount", message.receiverCount);

                    if (mMessageDs.updateMessage(cid, message.messageId, values) > 0) {
                        exist.unreadCount = message.unreadCount;
                        exist.receiverCount = message.receiverCount;
                    } else {
                        trace.error("[DB] upt unread err:" + ret);
                    }
                }
            } else {
                trace.error("[DB] upt sd ret err:" + ret);
                return false;
            }
        } finally {
            cache.lock.writeLock().unlock();
            TraceUtil.endTrace(trace);
        }
        return true;
    }

    public boolean updateMemberInfo(String cid, MessageImpl message, Long tag,
                                    Map<String, String> extension) {
        if (TextUtils.isEmpty(cid) || message == null)
            return false;

        MessageWindow cache = getOrCreateCache(cid);

        try {
            cache.lock.writeLock().lock();

            ContentValues values = new ContentValues();
            // A null tag or extension leaves that column and that field unchanged. The tag goes to
            // the memberTag column but to privateTag on the message.
            if (tag != null) {
                values.put("memberTag", tag);
            }
            if (extension != null) {
                // The extension map is stored as JSON text in the database and kept as the map
                // itself on the cached message.
                values.put("memberExtension", Utils.toJson(extension));
            }

            int ret = mMessageDs.updateMessage(cid, message.messageId, values);
            if (ret != 0) {
                MessageImpl object = cache.getMessageOf(message);
                if (object != null) {
                    if (tag != null)
                        object.privateTag = tag;
                    if (extension != null) {
                        object.memberExtension = extension;
                    }
                }
            } else {
                return false;
            }
        } finally {
            cache.lock.writeLock().unlock();
        }
        return true;
    }

    public List<MessageImpl> queryMessages(String cid, MessageImpl cursor, int count,
                                           boolean isForward, int messageType, boolean includeCursor) {
        if (TextUtils.isEmpty(cid) || count < 1)
            return null;

        List<MessageImpl> list = null;
        MessageWindow cache = getOrCreateCache(cid);
        ConversationImpl conversation = mConversationCache.getConversation(cid);

        try {
            // Reads go straight to the database under the read lock. They can run alongside other
            // readers but not during a write to this conversation's window.
            cache.lock.readLock().lock();

            list = mMessageDs.queryMessages(conversation, cursor, count, isForward,
                    messageType, includeCursor);
        } finally {
            cache.lock.readLock().unlock();
        }
        return list;
    }

    public List<MessageImpl> getMessages(String cid, MessageImpl cursor, int count,
                                         boolean isForward) {
        if (TextUtils.isEmpty(cid) || count < 1) {
            TraceUtil.logError("[TAG] MsgCache getMsgs", "[CACH] Param err cid=" + cid);
            return null;
        }
        Trace trace = null;
        ConversationImpl conversation = mConversationCache.getConversation(cid);
        MessageWindow cache = getOrCreateCache(cid);

        try {
            trace = TraceUtil.beginTrace("[TAG] MsgCache getMsgs");
            // The write lock is needed even for reads, because this method grows the window
            // through fillCache and getCachedMessages replaces collected refs.
            cache.lock.writeLock().lock();

            // indexOf(null) is -1, so a forward read with no cursor always goes to the database.
            int index = cache.indexOf(cursor);
            int size = cache.size();

            if (isForward) {
                // With an empty window, or a cursor outside the window, the database page is
                // returned and the window is left unchanged.
                if (size == 0 || index < 0) {
                    trace.info("[CACH] Get msgs from db sz=" + count);
                    return mMessageDs.queryMessages(conversation, cursor, count, isForward, -1,
                            false);
                }

                // tmp is the first cached position after the cursor, and gap is how many cached
                // messages are newer than the cursor. Example: with size 10 and the cursor at
                // index 3, tmp is 4 and gap is 6. A count of 4 serves positions 4 to 7 from the
                // window; a count of 8 serves positions 4 to 9 and asks the database for 2 more
                // after the newest cached message.
                int tmp = index + 1;
                int gap = size - tmp;
                if (gap == 0) {
                    // Cached messages are older than cursor,
                    // we load count from DB

                    List<MessageImpl> ret = mMessageDs.queryMessages(conversation, cursor, count,
                            isForward, -1, false);
                    // The cursor is the newest cached message, so the page continues the window
                    // without a gap and is appended to it.
                    fillCache(cache, ret, false, false);

                    trace.info("[CACH] Get msgs from db sz=" + (ret == null ? 0 : ret.size()));
                    return ret;
                } else if (gap >= count) {
                    // We get from cache
                    trace.info("[CACH] Get msgs from cache sz=" + count);

                    return getCachedMessages(conversation, cache, tmp, tmp + count);
                } else {
                    List<MessageImpl> ret = new ArrayList<MessageImpl>(count);
                    ret.addAll(getCachedMessages(conversation, cache, tmp, size));

                    count = count - gap;
                    // The newest cached message becomes the database cursor, so the loaded page
                    // continues directly after the window and can be appended to it.
                    MessageImpl newCursor = cache.getMessageAt(size - 1);

                    List<MessageImpl> resList = mMessageDs.queryMessages(conversation, newCursor,
                            count, isForward, -1, false);
                    fillCache(cache, resList, false, false);
                    if (resList != null)
                        ret.addAll(resList);

                    trace.info("[CACH] Get msgs from cache " + size + " & db " + count);
                    return ret;
                }
            } else {
                //
                // A null cursor starts after the newest cached message
                //
                if (cursor != null && index == -1) {
                    trace.info("[CACH] Get msgs from db sz=" + count);
                    return mMessageDs.queryMessages(conversation, cursor, count, isForward,
                            -1, false);
                }

                if (cursor == null) {
                    // Reading back from the newest end, the page ends at the newest cached
                    // message. With an empty window this makes index 0, so the first backward read
                    // loads from the database and fills the window.
                    index = size;
                }

                if (index == 0) {
                    //
                    // Cached messages all newer than cursor,
                    // start loading from DB to avoid gaps between
                    // cache and DB.
                    //
                    List<MessageImpl> ret = mMessageDs.queryMessages(conversation, cursor, count,
                            isForward, -1, false);
                    fillCache(cache, ret, true, false);
                    trace.info("[CACH] Get msgs from db sz=" + (ret == null ? 0 : ret.size()));
                    return ret;
                } else if (index >= count) {
                    // index is how many cached messages are older than the cursor. Example: with
                    // size 10 and a null cursor, index is 10, and a count of 4 serves positions 6
                    // to 9. With the cursor at index 3 and a count of 5, positions 0 to 2 come
                    // from the window and 2 older messages come from the database.
                    trace.info("[CACH] Get msgs from cache sz=" + count);
                    return getCachedMessages(conversation, cache, index - count, index);
                } else {
                    List<MessageImpl> ret = new ArrayList<MessageImpl>(count);
                    ret.addAll(getCachedMessages(conversation, cache, 0, index));

                    count = count - index;

                    // The oldest cached message becomes the database cursor, and the older page
                    // goes in front of both the cached part of the result and the window.
                    MessageImpl newCursor = cache.getMessageAt(0);
                    List<MessageImpl> resList = mMessageDs.queryMessages(conversation, newCursor,
                            count, isForward, -1, false);
                    fillCache(cache, resList, true, false);
                    if (resList != null)
                        ret.addAll(0, resList);
                    trace.info("[CACH] Get msgs from cache " + index + " & db " + count);
                    return ret;
                }
            }
        } finally {
            cache.lock.writeLock().unlock();
            TraceUtil.endTrace(trace);
        }
    }

    private List<MessageImpl> getCachedMessages(ConversationImpl conversation,
       MessageWindow cache, int start, int end) {
        // Collects live messages in window order and notes the id and position of each collected
        // one, then reloads all those ids in a single database query.
        int count = end - start;
        List<MessageImpl> list = new ArrayList<MessageImpl>(count);
        List<Long> mids = new ArrayList<Long>(count);
        Map<Long, Integer> map = new HashMap<Long, Integer>(count);

        for (int i = start; i < end; i++) {
            MessageRef ref = cache.getRefAt(i);
            MessageImpl msg = ref.get();
            if (msg == null) {
                map.put(ref.mid, i);
                mids.add(ref.mid);
            } else
                list.add(msg);
        }

        if (list.size() != count) {
            List<MessageImpl> dbList = mMessageDs.queryMessagesByIds(conversation, mids);
            if (dbList != null) {
                for (MessageImpl msg : dbList) {
                    // Reloaded messages are merged into list with Utils.sortAdd rather than
                    // appended, because they belong between the live ones.
                    Utils.sortAdd(list, msg);

                    // Replace message ref in cache
                    Integer index = map.get(msg.messageId);
                    if (index != null) {
                        // Putting the reloaded message back through setAt gives later reads of
                        // this position a live message without another query. Ids the database
                        // does not return keep their empty refs.
                        cache.setAt(index, msg);
                    }
                }
            }
        }
        return list;
    }

    /**
     * first inserts older pages at the front; otherwise newer pages are appended. Every call in
     * this class passes false for clearAll.
     */
    private void fillCache(MessageWindow cache, List<MessageImpl> addList,
                           boolean first, boolean clearAll) {
        // No list to append?
        if (cache == null || addList == null)
            return;

        if (clearAll) {
            cache.clear();
        }

        if (first) {
            cache.insertAll(0, addList);
        } else {
            cache.appendAll(addList);
        }
    }

    public MessageImpl getLastMessage(String cid) {
        if (TextUtils.isEmpty(cid))
            return null;

        MessageImpl ret = null;
        MessageWindow cache = getOrCreateCache(cid);
        ConversationImpl conversation = mConversationCache.getConversation(cid);

        try {
            cache.lock.readLock().lock();

            ret = mMessageDs.queryLatestMessage(cid, conversation);
        } finally {
            cache.lock.readLock().unlock();
        }
        return ret;
    }

    public MessageImpl getMessage(String cid, long mid) {
        if (TextUtils.isEmpty(cid) || mid == 0L)
            return null;

        MessageImpl message = null;
        MessageWindow cache = getOrCreateCache(cid);

        try {
            cache.lock.readLock().lock();

            // The window is checked first by id. A miss or a collected message falls back to the
            // database, and the result is not put into the window.
            message = cache.getByMid(mid);
            if (message == null) {
                ConversationImpl conversation = mConversationCache.getConversation(cid);
                message = mMessageDs.queryMessageById(cid, mid, conversation);
            }
        } finally {
            cache.lock.readLock().unlock();
        }
        return message;
    }

    public MessageImpl getMessageByLocalId(String cid, long senderId, String clientMsgId) {
        if (TextUtils.isEmpty(cid) || TextUtils.isEmpty(clientMsgId))
            return null;

        MessageImpl ret = null;
        MessageWindow cache = getOrCreateCache(cid);
        ConversationImpl conversation = mConversationCache.getConversation(cid);

        try {
            cache.lock.readLock().lock();

            ret = mMessageDs.queryMessageBySender(cid, senderId, clientMsgId, conversation);

        } finally {
            cache.lock.readLock().unlock();
        }
        return ret;
    }

    public int updateBetween(String cid, Message sequenceStart, Message sequenceEnd) {
        if (TextUtils.isEmpty(cid) || sequenceStart == null || sequenceEnd == null)
            return 0;

        // Only counts the messages between the two in the database; neither the window nor any row
        // is changed.
        return mMessageDs.countMessagesBetween(cid, sequenceStart, sequenceEnd);
    }

    public Message getMessageAtOffset(String cid, Message message, int offset, boolean isContinued) {
        if (TextUtils.isEmpty(cid) || message == null)
            return null;

        ConversationImpl conversation = mConversationCache.getConversation(cid);
        // Bypasses the window and its lock.
        return mMessageDs.queryMessageAtOffset(cid, message, offset, isContinued, conversation);
    }

    public List<MessageImpl> getMessagesByIds(String cid, List<Long> mids) {
        if (TextUtils.isEmpty(cid) || mids == null || mids.isEmpty())
            return null;

        ConversationImpl conversation = mConversationCache.getConversation(cid);
        // Bypasses the window and its lock, so collected or missing cached entries make no
        // difference here.
        return mMessageDs.queryMessagesByIds(conversation, mids);
    }

    private MessageWindow getOrCreateCache(String cid) {
        // Synchronized so that two threads asking for a new conversation at once get the same
        // window rather than each creating one.
        synchronized (this) {
            MessageWindow cache = caches.get(cid);
            if (cache == null) {
                cache = new MessageWindow();
                caches.put(cid, cache);
            }
            return cache;
        }
    }

    public void clear() {
        // Drops every window. The messages remain in the database, and later reads rebuild the
        // windows from there.
        synchronized (this) {
            caches.clear();
        }
    }

    public void insertLatestMessages(List<ConversationImpl> conversations) {
        if (conversations == null || conversations.isEmpty())
            return;

        // Passes straight to MessageDs; no window is updated.
        mMessageDs.insertLatestMessages(conversations);
    }

    public void removeCache(String cid) {
        // Removes only this conversation's window; a thread already holding it keeps using the
        // detached instance.
        caches.remove(cid);
    }

    /**
     * A soft reference that keeps the message's id and createdAt in plain fields, so the window
     * can still be searched and ordered after the garbage collector clears the message under
     * memory pressure. The fields are fixed at construction, so a changed id or time needs a new
     * ref.
     */
    static class MessageRef extends SoftReference<MessageImpl> {
        protected long mid;
        protected long createdAt;

        public MessageRef(MessageImpl message) {
            super(message);
            mid = message.messageId;
            createdAt = message.createdAt;
        }
    }
}
