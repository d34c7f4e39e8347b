/*
 * Stores and reads chat messages in SQLite, with one table per conversation named by
 * Tables.getTableName. The non-private instance methods first check their arguments and that the
 * account is active, and return 0, null or an empty list if a check fails; otherwise they call
 * DBManager on the database that IMContext names. Writes map a MessageImpl to column values
 * through fillContentValues. Reads go through queryOneMessage or queryMessageList, which fill a
 * MessageRecord from each cursor row and turn it back into a MessageImpl with toMessage.
 * mDBManager and mIMContext are field-injected and must be set before any instance method runs.
 */
package com.alibaba.wukong.im.message;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.alibaba.bee.DBManager;
import com.alibaba.bee.DatabaseUtils;
import com.alibaba.doraemon.trace.Trace;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.conversation.ConversationImpl;
import com.alibaba.wukong.im.trace.TraceUtil;
import com.alibaba.wukong.im.utils.Utils;

import image.BaseContent;
import image.MessageRecord;
import com.alibaba.wukong.im.context.IMContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ignore
 */
@Singleton
public class MessageDs {
    /**
     * defaultLimit is not final; queryMessages falls back to it when maxCount is zero or less, and
     * queryMessageList uses it as its initial list capacity.
     */
    public static final class Tables {
        /**default message per query*/
        public static int defaultLimit = 20;

        /**
         * Single-column projection used by countMessages and countMessagesBetween, which read the
         * count from column 0 of the first row.
         */
        public final static String[] countColumns = new String[] {"COUNT(_id)"};

        /**
         * Every ':' in the conversation id becomes '_', so cid "1:2" maps to table tbmsg_1_2; a
         * null cid would throw here, which is why callers check the id first.
         */
        public static String getTableName(String cid) {
            return "tbmsg_" + cid.replace(':', '_');
        }
    }

    /**
     * Both fields are set by the injection adapter after construction and are null until then.
     */
    @Inject
    protected DBManager mDBManager;

    @Inject
    protected IMContext mIMContext;

    /**
     * The instance is not usable until the adapter has injected both fields.
     */
    protected MessageDs() {
    }

    /**
     * insert new message
     */
    protected long insertMessage(String cid, MessageImpl message, boolean ignore) {
        // Returns 0 when the input is rejected or no values can be built; otherwise it returns the
        // row id that DBManager reports.
        long rowId = 0;
        if (null == message || TextUtils.isEmpty(cid) || !mIMContext.isAccountActive()) {
            return rowId;
        }

        String dbName = mIMContext.getDbName();
        ContentValues values = toContentValues(cid, message);
        if (values == null) {
            return rowId;
        }

        // With ignore, a row that conflicts with an existing one is skipped through
        // CONFLICT_IGNORE instead of failing; without it, a plain insert runs, and any exception
        // is caught and logged on the trace, which leaves rowId at 0.
        if (ignore) {
            rowId = mDBManager.insertWithOnConflict(dbName, MessageRecord.class,
                    Tables.getTableName(cid), values, SQLiteDatabase.CONFLICT_IGNORE);
        } else {
            Trace trace = null;
            try {
                trace = TraceUtil.beginTrace("[TAG] MsgDs ins");
                rowId = mDBManager.insert(dbName, MessageRecord.class,
                        Tables.getTableName(cid), values);
            } catch (Exception e) {
                // trace is checked for null because beginTrace may have thrown before it was
                // assigned.
                if (trace != null) {trace.error("[DB] ins msg err " + message.messageId);}
            } finally {
                TraceUtil.endTrace(trace);
            }
        }

        return rowId;
    }

    /**
     * delete message by id
     */
    protected int deleteMessage(String cid, long messageId) {
        int ret = 0;

        if (!TextUtils.isEmpty(cid) && mIMContext.isAccountActive()) {
            // Deletes every row whose mid column equals messageId and returns the count DBManager
            // reports.
            ret = mDBManager.delete(mIMContext.getDbName(), MessageRecord.class,
                    Tables.getTableName(cid), "mid=?",
                    new String[] {Long.toString(messageId)}
            );
        }

        return ret;
    }

    /**
     * delete messages by ids
     */
    protected int deleteMessages(String cid, List<Long> mids) {
        int ret = 0;

        if (!TextUtils.isEmpty(cid) && (mids != null) && !mids.isEmpty()
                && mIMContext.isAccountActive()) {
            StringBuilder selection = new StringBuilder();
            // buildMidInClause writes the IN clause into selection and returns the matching
            // arguments; for example, mids [5, 9] gives "mid IN (?,?)" with args {"5","9"}.
            String[] selectionArgs = buildMidInClause(mids, selection);

            ret = mDBManager.delete(mIMContext.getDbName(), MessageRecord.class,
                    Tables.getTableName(cid), selection.toString(), selectionArgs
            );
        }

        return ret;
    }

    /**
     * insert messages, returns the ones actually inserted
     */
    protected ArrayList<MessageImpl> batchInsertMessages(String cid,
                                                         Collection<MessageImpl> messages,
                                                         boolean ignore) {
        // Rejected input yields null, not an empty list, so callers must check for null.
        if ((messages == null) || (messages.isEmpty()) || (TextUtils.isEmpty(cid))
                || (!mIMContext.isAccountActive())) {
            return null;
        }

        Trace trace = null;
        String dbName = mIMContext.getDbName();
        ArrayList<MessageImpl> addList = new ArrayList<MessageImpl>();
        try {
            trace = TraceUtil.beginTrace("[TAG] MsgDs batIns");
            String conv = Tables.getTableName(cid);
            // All inserts share one transaction; setTransactionSuccessful is reached only if the
            // loop finishes, and endTransaction in finally closes the transaction on every path,
            // so an exception that escapes the loop leaves it unmarked.
            mDBManager.beginTransaction(dbName);
            // One ContentValues object is reused and cleared for each message, so columns from an
            // earlier message do not carry over; content, for instance, is put only when it is
            // non-null.
            ContentValues values = new ContentValues();
            long rowId = 0;
            for (MessageImpl message : messages) {
                if (message != null) {
                    rowId = 0;
                    values.clear();
                    fillContentValues(cid, message, values);
                    if (ignore) {
                        rowId = mDBManager.insertWithOnConflict(dbName, MessageRecord.class, conv,
                                values, SQLiteDatabase.CONFLICT_IGNORE);
                    } else {
                        try {
                            rowId = mDBManager.insert(dbName, MessageRecord.class, conv, values);
                        } catch (Exception e) {
                            trace.error("[DB] bat ins msg err " + message.messageId);
                        }
                    }
                    // Only messages with a positive row id are returned, so the result leaves out
                    // any insert that reported 0 or less, including a caught exception that left
                    // rowId at 0.
                    if (rowId > 0) {
                        addList.add(message);
                    }
                }
            }
            mDBManager.setTransactionSuccessful(dbName);
        } finally {
            mDBManager.endTransaction(dbName);
            TraceUtil.endTrace(trace);
        }
        return addList;
    }

    /**
     * insert latest message of conversations
     */
    protected int insertLatestMessages(List<ConversationImpl> conversations) {
        // Seeds empty conversation tables with each conversation's latest message and returns how
        // many rows were inserted; null conversations, empty ids and missing latest messages are
        // skipped.
        if ((conversations == null) || (conversations.isEmpty()) || (!mIMContext.isAccountActive())) {
            return 0;
        }

        String dbName = mIMContext.getDbName();
        long rowId = 0;
        int nCount = 0;
        try {
            // Every insert runs in one transaction, and endTransaction in finally closes it
            // whether or not the loop completes.
            mDBManager.beginTransaction(dbName);
            ContentValues values = new ContentValues();
            for (Conversation co : conversations) {
                if (co == null) {
                    continue;
                }
                String conversationId = co.conversationId();
                Message message = co.latestMessage();
                if (!TextUtils.isEmpty(conversationId) && message != null
                        && 0 == countMessages(conversationId)) {
                    rowId = 0;
                    values.clear();
                    // The cast requires latestMessage to return a MessageImpl, because
                    // fillContentValues reads its fields directly.
                    fillContentValues(conversationId, (MessageImpl) message, values);
                    rowId = mDBManager.insertWithOnConflict(dbName, MessageRecord.class,
                            Tables.getTableName(conversationId),
                            values, SQLiteDatabase.CONFLICT_IGNORE);
                    if (rowId > 0) {
                        nCount += 1;
                    }
                }
            }
            mDBManager.setTransactionSuccessful(dbName);
        } finally {
            mDBManager.endTransaction(dbName);
        }
        return nCount;
    }

    /**
     * update message
     */
    protected int updateMessage(String cid, long messageId, ContentValues values) {
        int ret = 0;
        // Null or empty values are rejected because an UPDATE needs at least one column to set;
        // rows are matched by mid.
        if (!TextUtils.isEmpty(cid) && (null != values) && (0 != values.size())
                && mIMContext.isAccountActive()) {
            ret = mDBManager.update(mIMContext.getDbName(), MessageRecord.class,
                    Tables.getTableName(cid), values, "mid=?",
                    new String[] {Long.toString(messageId)}
            );
        }
        return ret;
    }

    /**
     * Sets isRead to the READ value on every row of the conversation whose mid is in mids, using a
     * single UPDATE, and returns the count DBManager reports.
     */
    protected int markMessagesRead(String cid, List<Long> mids) {
        int ret = 0;
        if (!TextUtils.isEmpty(cid) && (mids != null) && (!mids.isEmpty())
                && mIMContext.isAccountActive()) {
            StringBuilder selection = new StringBuilder();
            String[] selectionArgs = buildMidInClause(mids, selection);

            ContentValues values = new ContentValues();
            values.put("isRead", Message.ReadStatus.READ.typeValue());
            ret = mDBManager.update(mIMContext.getDbName(), MessageRecord.class,
                    Tables.getTableName(cid), values, selection.toString(), selectionArgs
            );
        }
        return ret;
    }

    /**
     * updates message status, unread count and total count
     */
    protected int updateMessageStatus(String cid, MessageImpl message) {
        // Rows are matched on senderId and localId, not mid, and only unreadCount, totalCount and
        // messageStatus change; unlike fillContentValues, a SENDING status is written unchanged
        // here.
        int ret = 0;
        if (!TextUtils.isEmpty(cid) && null != message && mIMContext.isAccountActive()) {
            ContentValues values = new ContentValues();
            values.put("unreadCount", message.unreadCount);
            values.put("totalCount", message.receiverCount);
            values.put("messageStatus", message.status.typeValue());

            ret = mDBManager.update(mIMContext.getDbName(), MessageRecord.class,
                    Tables.getTableName(cid), values,
                    "senderId=? AND localId=?",
                    new String[] {String.valueOf(message.senderId), message.localId}
            );
        }

        return ret;
    }

    /**
     * query message list
     */
    protected List<MessageImpl> queryMessages(ConversationImpl conv,
                                              MessageImpl msg, int maxCount, boolean ascend,
                                              int type, boolean includeSelected) {
        // On this rejected-input path the method returns an empty list, not null.
        List<MessageImpl> ret = null;
        if (null == conv || TextUtils.isEmpty(conv.conversationId())
                || (!mIMContext.isAccountActive())) {
            ret = new ArrayList<MessageImpl>();
            return ret;
        }

        // The WHERE clause is built in a fixed order (the createdAt bound, then an optional
        // contentType, then an optional mid exclusion), and selectionArgs below must follow that
        // same order.
        StringBuilder selection = new StringBuilder(64);
        if (ascend) { // >=
            selection.append("createdAt>=?");
        } else {
            selection.append("createdAt<=?");
        }
        if (type > 0) {
            selection.append(" AND ");
            selection.append("contentType=?");
        }
        if (!includeSelected) {
            selection.append(" AND ");
            selection.append("mid!=?");
        }

        // Without an anchor message, descending reads start at Long.MAX_VALUE (newest first) and
        // ascending reads start at 0 (oldest first), and messageId stays 0.
        long timeline = Long.MAX_VALUE;
        long messageId = 0;
        String[] selectionArgs;
        if (null != msg) {
            timeline = msg.createdAt;
            messageId = msg.messageId;
        } else {
            // order by DESC
            if (ascend) {
                timeline = 0;
            }
        }
        // For example, ascend=false, type=2 and includeSelected=false with an anchor at createdAt
        // 1000 and mid 7 gives "createdAt<=? AND contentType=? AND mid!=?" with args
        // {"1000","2","7"}.
        if (type > 0) {
            if (includeSelected) {
                selectionArgs = new String[] {Long.toString(timeline), Integer.toString(type)};
            } else {
                selectionArgs =
                        new String[] {Long.toString(timeline), Integer.toString(type),
                                Long.toString(messageId)};
            }
        } else {
            if (includeSelected) {
                selectionArgs = new String[] {Long.toString(timeline)};
            } else {
                selectionArgs = new String[] {Long.toString(timeline), Long.toString(messageId)};
            }
        }

        // The SQLite form "offset, count" always starts at offset 0; a maxCount of 0 or less falls
        // back to defaultLimit, so maxCount -1 gives "0, 20".
        String limit = "0, " + ((maxCount <= 0) ? Tables.defaultLimit : maxCount);

        // Descending reads take the rows nearest the anchor going back, and queryMessageList is
        // then told to prepend (prepend is !ascend), so both directions return a list ordered
        // oldest first.
        String orderBy;
        if (ascend) {
            orderBy = "createdAt ASC";
        } else {
            orderBy = "createdAt DESC";
        }

        // DB is asc order, list is asc order
        // DB is desc order, list is asc order
        ret = queryMessageList(selection.toString(), selectionArgs, orderBy, limit, conv, !ascend);

        return ret;
    }

    /**
     * query latest message
     */
    protected MessageImpl queryLatestMessage(String cid, ConversationImpl conv) {
        MessageImpl ret = null;
        if (!TextUtils.isEmpty(cid) && mIMContext.isAccountActive()) {
            String orderBy = "createdAt DESC";
            // Returns the newest row by createdAt with no filter, or null when the table is empty
            // or the input is rejected.
            ret = queryOneMessage(cid, null, null, orderBy, "0, 1", conv);
        }
        return ret;
    }

    /**
     * query message by id
     */
    public MessageImpl queryMessageById(String cid, long messageId, ConversationImpl conv) {
        MessageImpl ret = null;
        if (!TextUtils.isEmpty(cid) && mIMContext.isAccountActive()) {
            String selection = "mid=?";
            ret = queryOneMessage(cid, selection,
                    new String[] {Long.toString(messageId)}, null,
                    "0, 1", conv
            );
        }
        return ret;
    }

    /**
     * query message by sender and local id
     */
    protected MessageImpl queryMessageBySender(String cid, long senderId, String localId,
                                               ConversationImpl conv) {
        MessageImpl ret = null;
        if (!TextUtils.isEmpty(cid) && mIMContext.isAccountActive()) {
            String selection = "senderId=? AND localId=?";
            ret = queryOneMessage(cid, selection,
                    new String[] {String.valueOf(senderId), localId}, null,
                    "0, 1", conv
            );
        }
        return ret;
    }

    /**
     * Shared single-row reader: it queries with the full MessageRecord column set, converts the
     * first row through toMessage, and returns null when the cursor is null or empty; finally
     * closes the cursor even on the early return.
     */
    private MessageImpl queryOneMessage(String cid, String selection, String[] selectionArgs,
                                        String orderBy, String limit, ConversationImpl conv) {
        Cursor cursor = mDBManager.query(mIMContext.getDbName(), MessageRecord.class,
                Tables.getTableName(cid), DatabaseUtils.getColumnNames(MessageRecord.class),
                selection, selectionArgs, orderBy, limit
        );
        if (null != cursor) {
            try {
                if (cursor.moveToNext()) {
                    MessageRecord entry = new MessageRecord();
                    entry.fillWithCursor(cursor);
                    return toMessage(entry, conv);
                }
            } finally {
                if (null != cursor) {cursor.close();}
            }
        }
        return null;
    }

    /**
     * query message list
     */
    private List<MessageImpl> queryMessageList(String selection, String[] selectionArgs,
                                               String orderBy, String limit, ConversationImpl conv,
                                               boolean prepend) {
        // conv and its id must be non-null; both callers check this before calling.
        String conversationId = conv.conversationId();
        String conversation = Tables.getTableName(conversationId);

        // The capacity is only a sizing hint, and the list grows past it when the limit is larger.
        ArrayList<MessageImpl> listMessage = new ArrayList<MessageImpl>(Tables.defaultLimit);
        Cursor cursor = mDBManager.query(mIMContext.getDbName(), MessageRecord.class, conversation,
                DatabaseUtils.getColumnNames(MessageRecord.class), selection, selectionArgs,
                orderBy, limit
        );
        if (null != cursor) {
            MessageImpl message = null;
            try {
                // One MessageRecord is reused across rows and cleared before each fill; toMessage
                // builds a new MessageImpl from its field values each time.
                MessageRecord entry = new MessageRecord();
                while (cursor.moveToNext()) {
                    entry.clear();
                    entry.fillWithCursor(cursor);
                    message = toMessage(entry, conv);
                    if (null != message) {
                        // prepend reverses the cursor order, so DESC rows with createdAt 30, 20,
                        // 10 become the list [10, 20, 30].
                        if (prepend) { // eg: order by DESC, insert from front or order by ASC
                                           // no care
                            listMessage.add(0, message);
                        } else {
                            listMessage.add(message);
                        }
                    }
                }
            } finally {
                if (null != cursor) {cursor.close();}
            }
        }
        return listMessage;
    }

    /**
     * query message list by ids
     */
    protected List<MessageImpl> queryMessagesByIds(ConversationImpl conv, List<Long> mids) {
        // Rejected input returns null, not an empty list; the limit equals mids.size(), no order
        // is given, and the result is not rearranged to follow the order of mids.
        List<MessageImpl> ret = null;
        if (null == conv || TextUtils.isEmpty(conv.conversationId()) || (mids == null)
                || (mids.isEmpty()) || (!mIMContext.isAccountActive())) {
            return ret;
        }

        StringBuilder selection = new StringBuilder();
        final int size = mids.size();
        String[] selectionArgs = buildMidInClause(mids, selection);
        String limit = String.valueOf(size);
        ret = queryMessageList(selection.toString(), selectionArgs, null, limit, conv, false);

        return ret;
    }

    /**
     * count of message in conversation
     */
    protected int countMessages(String cid) {
        int count = 0;
        if (TextUtils.isEmpty(cid) || (!mIMContext.isAccountActive())) {
            return count;
        }

        String table = Tables.getTableName(cid);
        Cursor cursor = null;
        try {
            // COUNT(_id) over the whole table produces one row, so the "0,1" limit does not
            // restrict what is counted.
            cursor = mDBManager.query(mIMContext.getDbName(), MessageRecord.class, table,
                    Tables.countColumns, null, null, null, "0,1"
            );// limit 0,1
            if (null != cursor) {
                if (cursor.moveToNext()) {
                    count = cursor.getInt(0);
                }
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * signed count of messages between two messages, excluding the first one;
     * negative when start is before end
     */
    protected int countMessagesBetween(String cid, Message start, Message end) {
        int count = 0;

        if (TextUtils.isEmpty(cid) || start == null || end == null) {
            return count;
        }
        if (!mIMContext.isAccountActive()) {
            return count;
        }

        // Both createdAt bounds are inclusive and only the start message is excluded by mid, so
        // the end message is counted; for example, start at 100, end at 300 and one other message
        // at 200 gives 2, or -2 when start compares lower.
        String selection = "createdAt>=? AND createdAt<=? AND mid!=?";

        String[] selectionArgs;
        boolean flag = false;

        // compareTo picks the direction: below zero keeps start's createdAt as the lower bound and
        // sets the sign flag, above zero swaps the two bounds, and equal returns 0 without running
        // a query.
        int result = start.compareTo(end);
        if (result < 0) {
            flag = true;
            selectionArgs = new String[] {Long.toString(start.createdAt()),
                    Long.toString(end.createdAt()), Long.toString(start.messageId())};
        } else if (result > 0) {
            selectionArgs = new String[] {Long.toString(end.createdAt()),
                    Long.toString(start.createdAt()), Long.toString(start.messageId())};
        } else {
            return 0;
        }

        String table = Tables.getTableName(cid);
        Cursor cursor = null;
        try {
            cursor = mDBManager.query(mIMContext.getDbName(), MessageRecord.class, table,
                    Tables.countColumns, selection, selectionArgs,
                    "createdAt ASC", "0,1"
            );// limit 0,1
            if (null != cursor) {
                if (cursor.moveToNext()) {
                    count = cursor.getInt(0);
                    if (flag) {
                        return -count;
                    }
                    return count;
                }
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * message at the given offset from the reference message
     */
    protected Message queryMessageAtOffset(String cid, Message reference, int offset,
                                           boolean contiguous,
                                           ConversationImpl conv) {
        // A positive offset walks to later messages by ascending createdAt and a negative one to
        // earlier messages; 0 returns reference itself without a query.
        Message ret = null;
        if (TextUtils.isEmpty(cid) || null == reference) {
            return ret;
        }
        if (!mIMContext.isAccountActive()) {
            return ret;
        }

        if (0 == offset) {
            return reference;
        }

        String selection, orderBy;
        String[] selectionArgs;
        int count = Math.abs(offset);
        if (offset > 0) { // DB order: ASC
            selection = "createdAt>=? AND mid!=?";
            selectionArgs = new String[] {Long.toString(reference.createdAt()),
                    Long.toString(reference.messageId())};
            orderBy = "createdAt ASC";
        } else { // DB order: DESC
            selection = "createdAt<=? AND mid!=?";
            selectionArgs = new String[] {Long.toString(reference.createdAt()),
                    Long.toString(reference.messageId())};
            orderBy = "createdAt DESC";
        }
        // Fetches |offset| rows and takes the last row of that window as the target; for offset
        // -3, the three nearest earlier rows are read in DESC order and the third is returned.
        String limit = "0, " + count;

        String table = Tables.getTableName(cid);
        Cursor cursor = mDBManager.query(mIMContext.getDbName(), MessageRecord.class, table,
                DatabaseUtils.getColumnNames(MessageRecord.class),
                selection, selectionArgs, orderBy, limit
        );
        if (null != cursor) {
            MessageRecord entry = null;
            try {
                // When contiguous is false, the target must lie a full |offset| away, so a short
                // result gives null; when it is true, a short result returns the farthest row
                // found and an empty one returns reference.
                if (contiguous || (cursor.getCount() == count)) {
                    if (cursor.moveToLast()) {
                        entry = new MessageRecord();
                        entry.fillWithCursor(cursor);
                        ret = toMessage(entry, conv);
                    } else if (contiguous) {
                        // nothing in that direction: stay on the reference message
                        ret = reference;
                    }
                }
            } finally {
                if (null != cursor) {cursor.close();}
            }
        }
        return ret;
    }

    /**
     * Writes one placeholder per id in list order and returns the ids as strings in the same
     * positions; for example, [3, 8, 12] gives "mid IN (?,?,?)" with {"3","8","12"}. mids must be
     * non-empty, which every caller checks.
     */
    private String[] buildMidInClause(List<Long> mids, StringBuilder builder) {
        final int size = mids.size();

        String[] selectionArgs = new String[size];
        Long mid;

        builder.append("mid").append(" IN ").append("(");

        builder.append("?");
        selectionArgs[0] = Long.toString(mids.get(0));

        for (int i = 1; i < size; ++i) {
            mid = mids.get(i);
            if (mid != null) {
                selectionArgs[i] = Long.toString(mid);
                builder.append(",");
                builder.append("?");
            }
        }
        builder.append(")");

        return selectionArgs;
    }

    /**
     * Returns null only for a null message, which insertMessage treats as nothing to insert.
     */
    private static ContentValues toContentValues(String cid, MessageImpl message) {
        if (null == message) {
            return null;
        }
        ContentValues values = new ContentValues();
        fillContentValues(cid, message, values);
        return values;
    }

    /**
     * Writes MessageImpl fields under the column names that toMessage reads back through
     * MessageRecord, e.g. sequence as lastModify, receiverCount as totalCount, privateTag as
     * memberTag.
     */
    private static void fillContentValues(String cid, MessageImpl message, ContentValues values) {
        if (null != message) {
            values.put("cid", cid);
            values.put("localId", message.localId);
            values.put("mid", message.messageId);
            values.put("senderId", message.senderId);
            values.put("type", message.messageType.typeValue());
            values.put("creatorType", message.creatorType.typeValue());
            values.put("createdAt", message.createdAt);
            values.put("lastModify", message.sequence);

            // Rows written here never carry the SENDING status, because it is stored as OFFLINE
            // instead.
            int msgStatus = message.status.typeValue();
            if (message.status == Message.MessageStatus.SENDING) {
                msgStatus = Message.MessageStatus.OFFLINE.typeValue();
            }
            values.put("messageStatus", msgStatus);
            values.put("unreadCount", message.unreadCount);
            values.put("totalCount", message.receiverCount);

            // contentType and content are put only when content is non-null; the batch methods
            // clear their shared ContentValues first, so a previous message's content is not
            // reused.
            if (null != message.content) {
                values.put("contentType", message.content.type());
                values.put("content", message.content.toString());
            }

            values.put("tag", message.tag);
            values.put("extension", Utils.toJson(message.extension));
            values.put("memberTag", message.privateTag);
            values.put("memberExtension", Utils.toJson(message.memberExtension));
            values.put("isRead", message.haveRead ?
                    Message.ReadStatus.READ.typeValue() : Message.ReadStatus.UNREAD.typeValue());

            // atOpenIds and extraFlag are packed into one JSON object in the ext column, which
            // toMessage reads back from extraData under the keys atIds and tplId; a JSONException
            // is only printed, and the row is then written without ext.
            try {
                JSONObject dicExtra = new JSONObject();
                dicExtra.put("atIds", Utils.toJson(message.atOpenIds));
                dicExtra.put("tplId", message.extraFlag);
                values.put("ext", dicExtra.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reverse of fillContentValues: builds a new MessageImpl from a record with conv as its
     * conversation, or returns null for a null record; enum columns go through fromValue and JSON
     * columns through Utils.fromJson.
     */
    public static MessageImpl toMessage(MessageRecord entry, ConversationImpl conv) {
        MessageImpl message = null;
        if (null == entry) {
            return message;
        }
        message = new MessageImpl();
        message.conversation = conv;
        message.localId = entry.localId;
        message.messageId = entry.messageId;
        message.senderId = entry.senderId;
        message.messageType = Message.MessageType.fromValue(entry.type);
        message.creatorType = Message.CreatorType.fromValue(entry.creatorType);

        message.createdAt = entry.createdAt;
        message.sequence = entry.lastModify;
        message.status = Message.MessageStatus.fromValue(entry.messageStatus);
        message.unreadCount = entry.unreadCount;
        message.receiverCount = entry.totalCount;
        message.content = BaseContent.parseContent(entry.contentType, entry.content);
        message.tag = entry.tag;
        message.extension = Utils.fromJson(entry.extension);
        message.privateTag = entry.memberTag;
        message.memberExtension = Utils.fromJson(entry.memberExtension);

        // haveRead is true only when isRead equals the READ value; any other stored value reads as
        // unread.
        message.haveRead = entry.isRead == Message.ReadStatus.READ.typeValue();

        JSONObject dicExtra;
        // If extraData does not parse, the JSONException is only printed and atOpenIds and
        // extraFlag are left unset by this method; a missing key gives optString's empty string or
        // optInt's 0.
        try {
            dicExtra = new JSONObject(entry.extraData);
            String extension = dicExtra.optString("atIds");
            message.atOpenIds = Utils.stringToMap(extension);
            message.extraFlag = dicExtra.optInt("tplId");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return message;
    }
}
