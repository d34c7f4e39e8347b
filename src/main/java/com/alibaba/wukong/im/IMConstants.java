/*
 * Gathers the IM SDK's shared constants: its version, error codes with matching descriptions,
 * event action names, map keys, and one mutable flag that IMEngine.setUserAvailable writes.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.AuthConstants;

/**
 * 常量
 */
public class IMConstants
{
    public static class VERSION
    {
        public static final String SDK = "1.1.1";
        /**
         * IMEngine.launch registers this integer, not the SDK string, with WKManager under the
         * name im.
         */
        public static final int SDK_INT = 7;
    }

    /**
     * ERROR CODES
     */
    public class ErrorCode
        extends AuthConstants.ErrorCode
    {

        /**
         * These codes add to the set inherited from AuthConstants.ErrorCode. Each ERR_CODE_
         * constant pairs with the ERR_DESC_ constant of the same suffix below, for example 101008
         * with CANCELED_ERR.
         */
        public static final String ERR_CODE_UNKNOWN            = "101001";
        public static final String ERR_CODE_UPLOADFAILED       = "101005";
        public static final String ERR_CODE_NOT_ENOUGH_SPACE   = "101006";
        public static final String ERR_CODE_DATABASE           = "101007";
        public static final String ERR_CODE_CANCELED           = "101008";

        public static final String ERR_DESC_UNKNOWN            = "UNKNOWN_ERR";
        public static final String ERR_DESC_UPLOADFAILED       = "UPLOAD_ERR";
        public static final String ERR_DESC_NOT_ENOUGH_SPACE   = "NOT_ENOUGH_SPACE_ERR";
        public static final String ERR_DESC_DATABASE           = "DATABASE_ERR";
        public static final String ERR_DESC_CANCELED           = "CANCELED_ERR";
    }

    /**
     * IM事件
     */
    public class Event
    {
        @Deprecated
        public static final String EVENT_IM_CONVERSATION_ADDED = "com.alibaba.wukong.CONVERSATION_ADDED";
        @Deprecated
        public static final String EVENT_IM_CONVERSATION_UPDATED = "com.alibaba.wukong.CONVERSATION_UPDATED";
        @Deprecated
        public static final String EVENT_IM_CONVERSATION_DELETED = "com.alibaba.wukong.CONVERSATION_DELETED";
        @Deprecated
        public static final String EVENT_IM_MESSAGE_ADDED = "com.alibaba.wukong.MESSAGE_ADD";
        @Deprecated
        public static final String EVENT_IM_MESSAGE_UPDATED = "com.alibaba.wukong.MESSAGE_UPDATED";
        @Deprecated
        public static final String EVENT_IM_MESSAGE_DELETED = "com.alibaba.wukong.MESSAGE_DELETED";
        @Deprecated
        public static final String EVENT_IM_USER_ADDED = "com.alibaba.wukong.USER_ADD";
        @Deprecated
        public static final String EVENT_IM_USER_UPDATED = "com.alibaba.wukong.USER_UPDATED";
        @Deprecated
        public static final String EVENT_IM_USER_DELETED = "com.alibaba.wukong.USER_DELETED";
        @Deprecated
        public static final String EVENT_IM_CUSTOM_DATA = "com.alibaba.wukong.CUSTOM_DATA";
        /**
         * Unlike the entries above, these two action names are not deprecated.
         */
        public static final String EVENT_IM_DISABLED = "com.alibaba.wukong.IM_DISABLED";
        public static final String EVENT_IM_DEVICE_STATUS = "com.alibaba.wukong.DEVICE_STATUS";
    }

    /**
     * 事件触发来源
     */
    @Deprecated
    public class EventTrigger
    {
        /**
         * Values for the TRIGGER key declared below, marking the source of an event.
         */
        public static final String SYSTEM = "system";
        public static final String APP = "app";
        public static final String PUSH = "push";
    }

    /**
     * Key = "trigger"
     */
    @Deprecated
    public static final String TRIGGER = "trigger";

    /**
     * Key="data"
     */
    public static final String DATA = "data";

    /**
     * Starts false, and IMEngine.setUserAvailable assigns it directly, so every reader sees one
     * process-wide value.
     */
    public static boolean USER_AVAILABLE = false;
}
