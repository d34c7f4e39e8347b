/*
 * Describes a member who has not read a message, with their openId and read status.
 */
package com.alibaba.wukong.im;

/**
 * 未读成员
 */
public interface UnreadMember {

    long openId();

    User user();

    Message.ReadStatus readStatus();
}
