package image;

import com.alibaba.bee.impl.table.BaseTableEntry;

@Table(name = "tbconversation")
public class ConversationEntry extends BaseTableEntry {
    /**
     * The conversation id is required and is the only indexed column.
     */
    @Column(nullable = false, name = "cid", index = 1, indexSpec = "idx_convertab_cid:1")
    public String conversationId;

    @Column(name = "tag", index = 2)
    public long tag;

    @Column(name = "type", index = 3)
    public int type;

    @Column(name = "title", index = 4)
    public String title;

    @Column(name = "lastMid", index = 5)
    public long lastMessageId;

    @Column(name = "icon", index = 6)
    public String icon;

    @Column(name = "unreadCount", index = 7)
    public int unreadCount;

    @Column(name = "draftContent", index = 8)
    public String draftContent;

    @Column(name = "status", index = 9)
    public int status;

    @Column(name = "memberCount", index = 10)
    public int memberCount;

    @Column(name = "ext", index = 11)
    public String extension;

    @Column(name = "memberExt", index = 12)
    public String memberExt;

    @Column(name = "createAt", index = 13)
    public long createdAt;

    /**
     * Defaults to 1, not 0. clear() must keep resetting it to 1 to match the column default.
     */
    @Column(name = "isNotification", index = 14, defaultValue = "1")
    public int notificationFlag;

    @Column(name = "atStatus", index = 15)
    public int atStatus;

    @Column(name = "desc", index = 16)
    public String desc;

    @Column(name = "top", index = 17, defaultValue = "0")
    public long topTime;


    /**
     * Resets every field to its column default so the instance can be reused for another row.
     * Every default is zero or null except notificationFlag, which is 1.
     */
    public void clear() {
        this.conversationId = null;
        this.tag = 0;
        this.type = 0;
        this.title = null;
        this.lastMessageId = 0;
        this.icon = null;
        this.unreadCount = 0;
        this.draftContent = null;
        this.status = 0;
        this.memberCount = 0;
        this.extension = null;
        this.memberExt = null;
        this.createdAt = 0;
        this.notificationFlag = 1;
        this.atStatus = 0;
        this.desc = null;
        this.topTime = 0;
    }
}
