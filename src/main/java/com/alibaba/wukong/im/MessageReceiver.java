/*
 * Pairs a message receiver with that receiver's read status.
 */
package com.alibaba.wukong.im;

/**
 * 消息接收者及其阅读状态
 */
public interface MessageReceiver {

    User user();

    Message.ReadStatus readStatus();
}
