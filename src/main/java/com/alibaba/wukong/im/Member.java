/*
 * A conversation member, given as a user plus a role; RoleType maps stored integer codes to roles.
 */
package com.alibaba.wukong.im;

/**
 * 会话成员
 */
public interface Member {

    enum RoleType {
        UNKNOWN(0),
        MASTER(1),
        MEMBER(2);

        private final int value;

        RoleType(int value) {
            this.value = value;
        }

        public int typeValue() {
            return value;
        }

        /**
         * A null value or any code without a matching constant returns UNKNOWN; for example 2
         * gives MEMBER and 7 gives UNKNOWN.
         */
        public static RoleType fromValue(Integer value) {
            for (RoleType r : values()) {
                if (value != null && r.value == value) return r;
            }
            return UNKNOWN;
        }
    }

    User user();

    RoleType roleType();
}
