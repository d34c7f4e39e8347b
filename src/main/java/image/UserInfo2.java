/*
 * Holds one user's profile and implements the User interface over it, with conversions between the
 * UserEntry record, the remote ProfileModel and independent copies. Extensions are a JSON string
 * in both UserEntry and ProfileModel and a map here, converted through Utils. Identity is the
 * openId alone: equals and hashCode ignore every other field, so two snapshots of one user at
 * different versions are equal and collapse to one entry in hash-based collections.
 */
package image;

import com.alibaba.wukong.idl.user.models.ProfileModel;
import com.alibaba.wukong.im.User;
import com.alibaba.wukong.im.utils.Utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class UserInfo2 implements User, Serializable {
    /**
     * The public fields can be set directly; nicknamePinyin and active are private and are filled
     * only by the conversions and copy.
     */
    public long openId;
    public long version;

    public String nickname;
    private String nicknamePinyin;
    public int gender;
    public String avatar;
    public String remark;
    public long birthday;
    public String city;
    public String countryCode;
    public String mobile;
    private boolean active;

    public Map<String, String> extensions;

    @Override
    public long openId() {
        return openId;
    }

    @Override
    public long version() {
        return version;
    }

    @Override
    public String nickname() {
        return nickname;
    }

    @Override
    public String nicknamePinyin() {
        return nicknamePinyin;
    }

    @Override
    public int gender() {
        return gender;
    }

    @Override
    public String avatar() {
        return avatar;
    }

    @Override
    public String remark() {
        return remark;
    }

    @Override
    public long birthday() {
        return birthday;
    }

    @Override
    public String city() {
        return city;
    }

    @Override
    public String countryCode() {
        return countryCode;
    }

    @Override
    public String mobile() {
        return mobile;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public String extension(String key) {
        return extensions == null ? null : extensions.get(key);
    }

    @Override
    public Map<String, String> extension() {
        // Returns the stored map itself, so changes made by a caller change this user's
        // extensions.
        return extensions == null ? null : extensions;
    }

    public UserEntry toRecord() {
        UserEntry entry = new UserEntry();
        entry.openId = this.openId;
        // version is stored in the record's tag field, and fromRecord reads it back from tag, so
        // the two mappings must stay paired.
        entry.tag = this.version;
        entry.nickname = this.nickname;
        entry.nicknamePinyin = this.nicknamePinyin;
        entry.gender = this.gender;
        entry.avatar = this.avatar;
        entry.remark = this.remark;
        entry.birthday = this.birthday;
        entry.city = this.city;
        entry.countryCode = this.countryCode;
        entry.mobile = this.mobile;
        // active is stored as 1 or 0; fromRecord treats only 1 as active, so any other stored
        // value reads back as inactive.
        entry.isActive = this.active ? 1 : 0;
        entry.ext = Utils.toJson(this.extensions);
        return entry;
    }

    public static UserInfo2 fromRecord(UserEntry entry) {
        UserInfo2 user2 = null;
        if (entry != null) {
            user2 = new UserInfo2();
            user2.openId = entry.openId;
            user2.version = entry.tag;
            user2.nickname = entry.nickname;
            user2.nicknamePinyin = entry.nicknamePinyin;
            user2.gender = entry.gender;
            user2.avatar = entry.avatar;
            user2.remark = entry.remark;
            user2.birthday = entry.birthday;
            user2.city = entry.city;
            user2.countryCode = entry.countryCode;
            user2.mobile = entry.mobile;
            user2.active = entry.isActive == 1 ? true : false;
            user2.extensions = Utils.fromJson(entry.ext);
        }
        return user2;
    }

    public static UserInfo2 fromProfileModel(ProfileModel model) {
        UserInfo2 user2 = null;
        if (model != null) {
            user2 = new UserInfo2();
            // Remote names differ from local ones: ver becomes version, dob becomes birthday,
            // stateCode becomes countryCode and nick becomes nickname.
            user2.openId = Utils.longValue(model.openId);
            user2.version = Utils.longValue(model.ver);
            user2.nickname = model.nick;
            user2.nicknamePinyin = model.nickPinyin;
            user2.gender = Utils.intValue(model.gender);
            user2.avatar = model.avatar;
            user2.remark = model.remark;
            user2.birthday = Utils.longValue(model.dob);
            user2.city = model.city;
            user2.countryCode = model.stateCode;
            user2.mobile = model.mobile;
            user2.active = model.isActive;
            user2.extensions = Utils.fromJson(model.extension);
        }
        return user2;
    }

    public UserInfo2 copy() {
        UserInfo2 user2 = new UserInfo2();
        user2.openId = this.openId;
        user2.version = this.version;
        user2.nickname = this.nickname;
        user2.nicknamePinyin = this.nicknamePinyin;
        user2.gender = this.gender;
        user2.avatar = this.avatar;
        user2.remark = this.remark;
        user2.birthday = this.birthday;
        user2.city = this.city;
        user2.countryCode = this.countryCode;
        user2.mobile = this.mobile;
        user2.active = this.active;
        // The extensions map is copied into a new HashMap, so adding or removing keys on the copy
        // leaves this map alone; the String entries themselves are shared.
        user2.extensions = extensions == null ? null : new HashMap<>(extensions);
        return user2;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof UserInfo2)) {
            return false;
        }

        UserInfo2 o = (UserInfo2) obj;
        // Only openId is compared, so users with equal ids but different nicknames or versions
        // count as equal.
        return !(o.openId() != this.openId);
    }

    @Override
    public int hashCode() {
        int HASH_BASE = 17;
        int HASH_MULTIPLIER = 31;
        int result = HASH_BASE;
        // Folds the 64-bit openId into 32 bits by XORing its halves; openId 5 gives 31 * 17 + 5 =
        // 532.
        result = HASH_MULTIPLIER * result + (int) (openId ^ (openId >>> 32));
        return result;
    }
}
