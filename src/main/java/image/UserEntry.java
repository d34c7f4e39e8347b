/*
 * Table row mapping for a user in tbuser. Each field is one column, ordered by the annotation's
 * order value; openId and tag are required, openId and mobile are indexed, and isActive defaults
 * to 0.
 */
package image;

import com.alibaba.bee.impl.table.BaseTableEntry;

@Table(name = "tbuser")
public class UserEntry extends BaseTableEntry {

    @Column(name = "openId", nullable = false, order = 1, index = "idx_user_id:1")
    public long openId;

    @Column(name = "tag", nullable = false, order = 2)
    public long tag;

    @Column(name = "nickname", order = 3)
    public String nickname;

    @Column(name = "nicknamePinyin", order = 4)
    public String nicknamePinyin;

    @Column(name = "gender", order = 5)
    public int gender;

    @Column(name = "avatar", order = 6)
    public String avatar;

    @Column(name = "remark", order = 7)
    public String remark;

    @Column(name = "birthday", order = 8)
    public long birthday;

    @Column(name = "city", order = 9)
    public String city;

    @Column(name = "countryCode", order = 10)
    public String countryCode;

    @Column(name = "mobile", order = 11, index = "idx_user_mobile:1")
    public String mobile;

    @Column(name = "isActive", defaultValue = "0", order = 12)
    public int isActive;

    @Column(name = "ext", order = 13)
    public String ext;

    /**
     * Resets every column field declared here to 0 or null, so an instance can be refilled without
     * stale values from an earlier row.
     */
    public void clear() {
        openId = 0L;
        tag = 0L;
        nickname = null;
        nicknamePinyin = null;
        gender = 0;
        avatar = null;
        remark = null;
        birthday = 0L;
        city = null;
        countryCode = null;
        mobile = null;
        isActive = 0;
        ext = null;
    }
}
