/*
 * Maps one row of the tbconversation table, with one public field per column in the declared
 * column order, for the table layer behind BaseTableEntry. clear resets every field to the value a
 * fresh row holds, letting one instance be refilled for another row.
 */
package image;

import com.alibaba.bee.impl.table.BaseTableEntry;

@Table(name = "tbconversation")
public class ConversationEntry extends BaseTableEntry {
    /**
     * The conversation id may not be null and is indexed under idx_convertab_cid.
     */
    @Column(nullable = false, name = "cid", order = 1, index = "idx_convertab_cid:1")
    public String conversationId;

    @Column(name = "tag", order = 2)
    public long tag;

    @Column(name = "type", order = 3)
    public int type;

    @Column(name = "title", order = 4)
    public String title;

    @Column(name = "lastMid", order = 5)
    public long lastMessageId;

    @Column(name = "icon", order = 6)
    public String icon;

    @Column(name = "unreadCount", order = 7)
    public int unreadCount;

    @Column(name = "draftContent", order = 8)
    public String draftContent;

    @Column(name = "status", order = 9)
    public int status;

    @Column(name = "memberCount", order = 10)
    public int memberCount;

    @Column(name = "ext", order = 11)
    public String extension;

    @Column(name = "memberExt", order = 12)
    public String memberExt;

    @Column(name = "createAt", order = 13)
    public long createdAt;

    @Column(name = "isNotification", order = 14, defaultValue = "1")
    public int notificationFlag;

    @Column(name = "atStatus", order = 15)
    public int atStatus;

    @Column(name = "desc", order = 16)
    public String desc;

    @Column(name = "top", order = 17, defaultValue = "0")
    public long topTime;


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
        // Reset to 1 rather than 0 to match the column's defaultValue, just as topTime is reset to
        // its default of 0.
        this.notificationFlag = 1;
        this.atStatus = 0;
        this.desc = null;
        this.topTime = 0;
    }
}
