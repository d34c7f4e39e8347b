/*
 * Maps one stored message to a row of table tbmsg. Each public field is a column, placed by its
 * order value, and the column annotations also declare the table's indexes and default values.
 * clear() returns every field to the value its column declares as default, or to 0 or null where
 * none is declared.
 */
package image;

import com.alibaba.bee.impl.table.BaseTableEntry;

@Table(name = "tbmsg")
public class MessageRecord extends BaseTableEntry {
    /**
     * conversationId is the first key of the composite index idx_msg_cid_mid and messageId is the
     * second, so queries that filter on cid, or on cid and mid together, can use this index.
     */
    @Column(order = 1, index = "idx_msg_cid_mid:1", name = "cid", nullable = false)
    public String conversationId; // 会话ID
    @Column(order = 2, name = "localId")
    public String localId; // 本地ID
    /**
     * mid is also indexed on its own, apart from the composite index, and unique: a message is
     * stored once (inserts that ignore conflicts skip one already there).
     */
    @Column(order = 3, uniqueIndex = "idx_message_mid:1", index = "idx_msg_cid_mid:2", name = "mid",  nullable = false)
    public long messageId; // 消息ID
    @Column(order = 4, name = "senderId",  nullable = false)
    public long senderId; // 发送者ID
    @Column(defaultValue = "1", order = 5, name = "type")
    public int type; // 消息类型
    @Column(defaultValue = "1", order = 6, name = "creatorType")
    public int creatorType; // 创建者类型
    /**
     * createdAt has its own single-column index, separate from the conversation index.
     */
    @Column(order = 7, index = "idx_msg_createdAt:1", name =  "createdAt",  nullable = false)
    public long createdAt; // 创建时间
    @Column(order = 8, name = "lastModify",  nullable = false)
    public long lastModify; // 最后修改时间
    @Column(defaultValue = "0", order = 9, name = "messageStatus")
    public int messageStatus; // 消息状态
    @Column(defaultValue = "0", order = 10, name = "unreadCount")
    public int unreadCount; // 未读数
    @Column(defaultValue = "0", order = 11, name = "totalCount") // 总数
    public int totalCount;
    @Column(defaultValue = "1", order = 12, name = "contentType")
    public int contentType; // 消息内容类型
    @Column(order = 13, name = "content")
    public String content; // 消息内容
    @Column(order = 14, name = "tag")
    public long tag; // 标记
    @Column(order = 15, name = "extension")
    public String extension; // 消息的扩展信息
    @Column(order = 16, name = "memberTag")
    public long memberTag; // 成员标签
    @Column(order = 17, name = "memberExtension")
    public String memberExtension; // 成员扩展信息
    @Column(defaultValue = "1", order = 18, name = "isRead")
    public int isRead; // 是否已读
    @Column(order = 19, name = "ext")
    public String extraData; // 额外数据

    /**
     * Resets every field in place: fields without a declared defaultValue become null or 0, and
     * the rest take their declared default.
     */
    public void clear() {
        this.conversationId = null;
        this.localId = null;
        this.messageId = 0;
        this.senderId = 0;
        // type, creatorType, contentType and isRead go back to 1 rather than 0, matching the
        // defaultValue on their columns, while messageStatus, unreadCount and totalCount match
        // their declared 0.
        this.type = 1;
        this.creatorType = 1;
        this.createdAt = 0;
        this.lastModify = 0;
        this.messageStatus = 0;
        this.unreadCount = 0;
        this.totalCount = 0;
        this.contentType = 1;
        this.content = null;
        this.tag = 0;
        this.extension = null;
        this.memberTag = 0;
        this.memberExtension = null;
        this.isRead = 1;
        this.extraData = null;
    }
}
