/*
 * Holds shared constants for the wukong auth layer: an environment enum with a stable integer
 * value, error code strings paired with description strings, and auth event names. WKManager uses
 * Environment, with ONLINE as its default.
 */
package com.alibaba.wukong;

public class AuthConstants {

    /**
     *
     * wukong系统环境
     */
    public enum Environment {

        /**
         * 线上环境
         */
        ONLINE(0),

        /**
         * 测试环境
         */
        SANDBOX(1);

        /**
         * The number returned by getValue is ONLINE 0 and SANDBOX 1. It is set explicitly rather
         * than taken from the ordinal, so reordering the constants keeps these numbers.
         */
        private final int value;

        Environment(final int newValue) {
            value = newValue;
        }

        public int getValue() {
            return value;
        }
    }
    
    /**
     * Codes are strings, so compare them with equals, not ==. The three-digit codes and the
     * six-digit 101xxx codes share one namespace. Each ERR_CODE_X has an ERR_DESC_X with the same
     * suffix.
     */
    public static class ErrorCode {
        public static final String ERR_CODE_OK = "200";
        public static final String ERR_CODE_TRYING = "100";
        public static final String ERR_CODE_BAD_REQUEST = "400";
        public static final String ERR_CODE_UNAUTHORIZED = "401";
        public static final String ERR_CODE_NOT_FOUND = "404";
        public static final String ERR_CODE_REQUEST_TIMEOUT = "408";
        public static final String ERR_CODE_REQUEST_CANCELLED = "422";
        public static final String ERR_CODE_INTERNAL_SERVER_ERROR = "500";
        public static final String ERR_CODE_SERVICE_UNAVAILABLE = "505";
        public static final String ERR_CODE_NETWORK_BROKEN = "600";
        public static final String ERR_CODE_UNKNOWN = "101001";
        public static final String ERR_CODE_PARAMS = "101002";
        public static final String ERR_CODE_BUSY = "101003";
        public static final String ERR_CODE_NOT_LOGIN = "101004";
        
        // ===================================================================================================
        
        public static final String ERR_DESC_OK = "OK";
        public static final String ERR_DESC_TRYING = "TRYING_ERR";
        public static final String ERR_DESC_BAD_REQUEST = "BAD_REQUEST_ERR";
        public static final String ERR_DESC_UNAUTHORIZED = "UNAUTHORIZED_ERR";
        public static final String ERR_DESC_NOT_FOUND = "NOT_FOUND_ERR";
        public static final String ERR_DESC_REQUEST_TIMEOUT = "REQUEST_TIMEOUT_ERR";
        public static final String ERR_DESC_REQUEST_CANCELLED = "REQUEST_CANCELLED_ERR";
        public static final String ERR_DESC_INTERNAL_SERVER_ERROR = "INTERNAL_SERVER_ERR";
        public static final String ERR_DESC_SERVICE_UNAVAILABLE = "SERVICE_UNAVAILABLE_ERR";
        public static final String ERR_DESC_NETWORK_BROKEN = "NETWORK_BROKEN_ERR";
        public static final String ERR_DESC_UNKNOWN = "UNKNOWN_ERR";
        /**
         * Unlike the other descriptions, this one ends in a colon and a space, so it reads as a
         * prefix for appended parameter detail.
         */
        public static final String ERR_DESC_PARAMS = "PARAMETER_ERR: ";
        public static final String ERR_DESC_BUSY = "SYSTEM_BUSY_ERR";
        public static final String ERR_DESC_NOT_LOGIN = "NOT_LOGIN_ERR";
    }

    /**
     * Login, logout and kickout event strings, each namespaced under com.alibaba.wukong.auth.
     */
    public static class Event {
        public static final String EVENT_AUTH_LOGIN = "com.alibaba.wukong.auth.LOGIN";

        public static final String EVENT_AUTH_LOGOUT = "com.alibaba.wukong.auth.LOGOUT";

        public static final String EVENT_AUTH_KICKOUT = "com.alibaba.wukong.auth.KICKOUT";
    }
}
