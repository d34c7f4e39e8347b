package com.alibaba.wukong.im;

import java.util.List;

/**
 * 会话属性变化监听器
 *
 */
public interface ConversationChangeListener {
    /**
     * 会话未读数目发生变化
     * @param cvs 发生变化的会话列表
     */
    void onUnreadCountChanged(List<Conversation> cvs);

    /**
     * 会话被@我的状态发生变化
     * @param cvs 发生变化的会话列表
     */
    void onAtMeStatusChanged(List<Conversation> cvs);

    /**
     * 会话最新一条消息发生变化
     * @param cvs 发生变化的会话列表
     */
    void onLatestMessageChanged(List<Conversation> cvs);

    /**
     * 会话草稿发生变化
     * @param cvs 发生变化的会话列表
     */
    void onDraftChanged(List<Conversation> cvs);

    /**
     * 会话icon发生变化
     * @param cvs 发生变化的会话列表
     */
    void onIconChanged(List<Conversation> cvs);

    /**
     * 会话title发生变化
     * @param cvs 发生变化的会话列表
     */
    void onTitleChanged(List<Conversation> cvs);

    /**
     * 会话成员变化
     * @param cvs 发生变化的会话列表
     */
    void onMemberCountChanged(List<Conversation> cvs);

    /**
     * 会话置顶变化
     * @param cvs 发生变化的会话列表
     */
    void onTopChanged(List<Conversation> cvs);

    /**
     * 会话的通知提醒变化
     * @param cvs 发生变化的会话列表
     */
    void onNotificationChanged(List<Conversation> cvs);

    /**
     * 会话对象内部拓展变化
     * @param cvs 发生变化的会话列表
     */
    void onExtensionChanged(List<Conversation> cvs);

    /**
     * 会话的描述发生变化
     * @param cvs 发生变化的会话列表
     */
    void onDescriptionChanged(List<Conversation> cvs);

    /**
     * 会话状态发生变化
     * @param cvs 发生变化的会话列表
     */
    void onStatusChanged(List<Conversation> cvs);

    /**
     * 会话的标签属性发生变化
     * @param cvs 标签属性发生变化的会话列表
     */
    void onTagChanged(List<Conversation> cvs);
}
