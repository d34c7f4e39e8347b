package com.alibaba.wukong.im;

import java.io.Serializable;
import java.util.Map;

/**
 * User
 */
public interface User extends Serializable {
    /**
     * The int codes match what gender() returns: 0 unknown, 1 male, 2 female. Lookups go through
     * the int, not the ordinal, so changing a number changes how existing values map back through
     * fromValue.
     */
    public enum Gender {
        UNKNOWN(0),
        MALE(1),
        FEMALE(2);

        private int type;

        private Gender(int type) {
            this.type = type;
        }

        public int typeValue() {
            return this.type;
        }

        /**
         * convert Gender from int
         *
         * @param type int value of gender
         * @return Gender object, UNKNOWN if no gender matches
         */
        public static Gender fromValue(int type) {
            // Linear scan over the three constants. Any unmatched int, such as -1 or 3, falls
            // through to UNKNOWN rather than throwing, so after conversion it looks the same as 0.
            for (Gender g : values()) {
                if (g.typeValue() == type) {
                    return g;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * the open id for user
     *
     * @return open id
     */
    public long openId();

    /**
     * the nick for user
     */
    public String nickname();

    /**
     * pinyin of the nick for user
     */
    public String nicknamePinyin();

    /**
     * the mobile for user
     */
    public String mobile();

    /**
     * the avatar for user
     */
    public String avatar();

    /**
     * whether the user is active
     *
     * @return true if active
     */
    public boolean isActive();

    /**
     * the country code for user
     */
    public String countryCode();

    /**
     * get user gender, 1:man,2:women
     *
     * @return gender type (0:unknown, 1:man, 2:women)
     */
    public int gender();

    /**
     * get user birthday
     *
     * @return long value of birthday
     */
    public long birthday();

    /**
     * get city
     *
     * @return string of user's city
     */
    public String city();

    /**
     * get user remark(alias name)
     *
     * @return string of user's remark
     */
    public String remark();

    /**
     * version of user
     *
     * @return user version
     */
    public long version();

    /**
     * get value for key from user extension
     *
     * @param key single extension key
     *
     * @return value for the key
     */
    public String extension(String key);

    /**
     * get user extension map
     *
     * @return user extension map
     */
    public Map<String, String> extension();
}
