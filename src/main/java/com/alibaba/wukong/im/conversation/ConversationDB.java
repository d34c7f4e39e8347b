/*
 * Stores conversations in the "tbconversation" table of the active account's database, through the
 * injected DBManager, and rebuilds ConversationImpl objects from its rows. Each protected method
 * first checks that the IMContext account is active. If it is not, the method does nothing and
 * returns 0 or null. The database name is read from IMContext on every call. Single writes go
 * through toContentValues, and batch writes bind each ConversationEntry to one compiled statement.
 * Reads fill a ConversationEntry from the cursor, convert it, then fetch the latest message from
 * MessageDs by the stored last message id.
 */
package com.alibaba.wukong.im.conversation;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.bee.DBManager;
import com.alibaba.bee.DatabaseUtils;
import com.alibaba.bee.SQLiteStatement;
import com.alibaba.wukong.im.message.MessageDs;
import com.alibaba.wukong.im.utils.Utils;

import image.ConversationEntry;
import com.alibaba.wukong.im.context.IMContext;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ConversationDB {

    @Inject
    protected ConversationDB() {
    }

    @Inject
    protected DBManager mDbManager;

    @Inject
    protected IMContext mIMContext;

    @Inject
    protected MessageDs mMessageDs;

    /**
     * Insert one conversation entry.
     */
    protected long insert(ConversationImpl conv) {
        // Stays 0 when the conversation is null, the account is inactive or no values were built;
        // otherwise it holds what DBManager returns for the insert. The row is written with
        // CONFLICT_IGNORE, so a conflict leaves the existing row in place rather than replacing
        // it.
        long id = 0;
        if (conv != null && mIMContext.isAccountActive()) {
            ContentValues values = toContentValues(conv);
            if (values != null) {
                id = mDbManager.insertWithOnConflict(mIMContext.getDbName(),ConversationEntry.class,
                        "tbconversation", values, DatabaseUtils.CONFLICT_IGNORE);
            }
        }
        return id;
    }

    /**
     * Update one conversation entry.
     */
    protected int update(ConversationImpl conv) {
        // The row is matched by cid, and the full value set from toContentValues is written, cid
        // included. Every column is overwritten with the object's current state, not only the
        // fields that changed; updateByCid writes only the columns it is given.
        int num = 0;
        if (conv != null && mIMContext.isAccountActive()) {
            ContentValues values = toContentValues(conv);
            if (values != null) {
                num = mDbManager.updateWithOnConflict(mIMContext.getDbName(),ConversationEntry.class, "tbconversation", values,
                        "cid=?", new String[] { conv.conversationId },
                        DatabaseUtils.CONFLICT_IGNORE);
            }
        }
        return num;
    }

    /**
     * update some fields for a given conv.
     */
    protected int updateByCid(String cid, ContentValues values) {
        int num = 0;
        // Empty ContentValues are rejected here, so a call with nothing to change never reaches
        // the database and returns 0.
        if (!TextUtils.isEmpty(cid) && values != null && values.size() != 0
                && mIMContext.isAccountActive()) {
            num = mDbManager.update(mIMContext.getDbName(),ConversationEntry.class, "tbconversation", values,
                    "cid=?", new String[] { cid });
        }
        return num;
    }

    /**
     * Applies the same partial values to every row whose cid is in the list, with one UPDATE.
     * Returns 0 for a null or empty list, empty values or an inactive account.
     */
    protected int updateByCids(List<String> cidList, ContentValues values) {
        int num = 0;
        if (cidList != null && !cidList.isEmpty()
                && values != null && values.size() != 0
                && mIMContext.isAccountActive()) {
            StringBuilder whereBuilder = new StringBuilder();
            // Fills the builder in place with the IN clause; the returned array holds exactly one
            // argument per placeholder.
            String[] whereArgs = buildCidSelection(cidList, whereBuilder);
            num = mDbManager.update(mIMContext.getDbName(),ConversationEntry.class,
                    "tbconversation", values, whereBuilder.toString(), whereArgs);
        }
        return num;
    }

    /**
     * Batch replace conversation entries in one transaction.
     */
    protected int batchReplace(List<ConversationImpl> list) {
        int num = 0;
        if (list != null && !list.isEmpty() && mIMContext.isAccountActive()) {
            SQLiteStatement stat = null;
            String dbName = mIMContext.getDbName();
            try {
                // Success is marked only after the loop has executed every row, so an exception
                // part way through skips setTransactionSuccessful.
                mDbManager.beginTransaction(dbName);
                String sql = DatabaseUtils.getReplaceStatement(ConversationEntry.class,
                        "tbconversation");

                // Compiled once and reused for every row. clearBindings after each execute keeps
                // one conversation's arguments from carrying into the next.
                stat = mDbManager.compileStatement(dbName, ConversationEntry.class, sql);
                for (ConversationImpl conv : list) {
                    ConversationEntry entry = conv.toEntry();
                    entry.bindArgs(stat);
                    stat.execute();
                    stat.clearBindings();
                    ++num;
                }
                mDbManager.setTransactionSuccessful(dbName);
            } catch (Exception e) {
                // The count is reset to 0 even if some rows had already run, because the
                // transaction then ends without being marked successful.
                num = 0;
                e.printStackTrace();
            } finally {
                if (stat != null) {
                    stat.close();
                }
                // Runs in finally, so the transaction is ended and the statement closed on both
                // the success and the failure path.
                mDbManager.endTransaction(dbName);
            }
        }
        return num;
    }

    protected int deleteByCid(String cid) {
        int num = 0;
        if (!TextUtils.isEmpty(cid) && mIMContext.isAccountActive()) {
            num = mDbManager.delete(mIMContext.getDbName(),ConversationEntry.class, "tbconversation",
                    "cid=?", new String[] { cid });
        }
        return num;
    }

    /**
     * Reads up to limit rows with no filter and no sort order, so the rows come in whatever order
     * the database returns them; the limit goes in as text, e.g. 20 becomes "20". Returns null
     * when the account is inactive and an empty list when the query gives no cursor.
     */
    protected List<ConversationImpl> loadConversations(int limit) {
        List<ConversationImpl> list = null;
        if (mIMContext.isAccountActive()) {
            Cursor cursor = mDbManager.query(mIMContext.getDbName(),ConversationEntry.class, "tbconversation",
                    DatabaseUtils.getColumnNames(ConversationEntry.class), null, null, null,
                    "" + limit);
            list = new ArrayList<ConversationImpl>();
            if (cursor != null) {
                Log.v("ConversationDB", "conv cnt " + cursor.getCount());
                try {
                    // One entry is reused for all rows. clear() before each fill keeps fields of
                    // the previous row from leaking into the next one.
                    ConversationEntry entry = new ConversationEntry();
                    while (cursor.moveToNext()) {
                        entry.clear();
                        entry.fillWithCursor(cursor);
                        ConversationImpl conv = ConversationImpl.fromEntry(entry);

                        // set lastMsg
                        if (entry.lastMessageId != 0) {
                            // The lookup runs only when a last message id is stored. The
                            // conversation itself is passed along with its id.
                            conv.latestMessage = mMessageDs.queryMessageById(
                                    conv.conversationId, entry.lastMessageId, conv);
                        }

                        list.add(conv);
                    }
                } finally {
                    // Closed in finally so the cursor is released even when conversion or the
                    // message lookup throws.
                    cursor.close();
                }
            }
        }
        return list;
    }

    /**
     * Returns the one conversation with this cid, or null when cid is empty, the account is
     * inactive or no row matches. The limit "0, 1" means offset 0 and at most one row.
     */
    protected ConversationImpl queryByCid(String cid) {
        ConversationImpl conv = null;
        if (!TextUtils.isEmpty(cid) && mIMContext.isAccountActive()) {
            Cursor cursor = mDbManager.query(mIMContext.getDbName(),ConversationEntry.class, "tbconversation",
                    DatabaseUtils.getColumnNames(ConversationEntry.class), "cid=?",
                    new String[] { cid }, null, "0, 1");
            if (cursor != null) {
                try {
                    if (cursor.moveToNext()) {
                        ConversationEntry entry = new ConversationEntry();
                        entry.fillWithCursor(cursor);
                        conv = ConversationImpl.fromEntry(entry);

                        // set lastMsg
                        if (entry.lastMessageId > 0) {
                            // Only a positive last message id triggers the lookup; otherwise
                            // latestMessage is not set here.
                            conv.latestMessage = mMessageDs
                                    .queryMessageById(conv.conversationId, entry.lastMessageId, conv);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return conv;
    }

    /**
     * Maps each field to its column. A missing latest message is stored as lastMid 0, and the read
     * methods skip the message lookup for 0. notificationEnabled and hasUnreadAtMe are stored as 1
     * or 0, and the two extension maps as JSON from Utils.toJson. Returns null only for a null
     * conversation.
     */
    private static ContentValues toContentValues(ConversationImpl conv) {
        ContentValues values = null;
        if (conv != null) {
            values = new ContentValues();
            values.put("cid", conv.conversationId);
            values.put("tag", conv.tag);
            values.put("type", conv.type);
            values.put("title", conv.title);
            values.put("lastMid",
                    conv.latestMessage == null ? 0L : conv.latestMessage.messageId());
            values.put("icon", conv.icon);
            values.put("unreadCount", conv.unreadCount);
            values.put("draftContent", conv.draft);
            values.put("status", conv.status.value);
            values.put("memberCount", conv.memberCount);
            values.put("ext", Utils.toJson(conv.extension));
            values.put("memberExt", Utils.toJson(conv.memberExtension));
            values.put("createAt", conv.createdAt);
            values.put("isNotification", conv.notificationEnabled ? 1 : 0);
            values.put("atStatus", conv.hasUnreadAtMe ? 1 : 0);
            values.put("desc", conv.description);
            values.put("top", conv.top);
        }
        return values;
    }

    /**
     * Writes "cid IN (?,...)" into whereBuilder and returns the ids to bind; the list must be
     * non-empty, which both callers check. The first id is always bound without the emptiness
     * test. A later null or empty id is skipped together with its placeholder. Example: ["a", "",
     * "b"] gives "cid IN (?,?)" with arguments {"a", "b"}.
     */
    private String[] buildCidSelection(List<String> cidList, StringBuilder whereBuilder) {
        // only ids that got a placeholder are bound, so empty ids are left out of both
        List<String> whereArgs = new ArrayList<String>();
        whereBuilder.append("cid").append(" IN (");
        whereBuilder.append("?");
        whereArgs.add(cidList.get(0));
        for (int i = 1, size = cidList.size(); i < size; i++) {
            String tid = cidList.get(i);
            if (!TextUtils.isEmpty(tid)) {
                whereArgs.add(tid);
                whereBuilder.append(",");
                whereBuilder.append("?");
            }
        }
        whereBuilder.append(")");
        return whereArgs.toArray(new String[whereArgs.size()]);
    }
}
