package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;

import java.util.List;
import java.util.Map;

/**
 * The member openIds are varargs, so they must remain the last parameter. Passing none sends an
 * empty array, not null.
 */
public interface ConversationService {
    /**
     * 创建会话
     *
     * @param callback       回调结果，成功时返回新建的会话
     * @param title          聊天会话title
     * @param icon           icon url
     * @param lastRead       update before this message's createTime.
     * @param type           聊天会话类型
     * @param member         会话成员 openId
     */
    void createConversation(Callback<Conversation> callback, String title, String icon, Message lastRead, int type, Long... member);

    /**
     * 创建会话
     *
     * @param callback       回调结果，成功时返回新建的会话
     * @param title          聊天会话title
     * @param icon           icon url
     * @param lastRead       update before this message's createTime.
     * @param type           聊天会话类型
     * @param tag            会话标签
     * @param extension      扩展内容
     * @param member         会话成员 openId
     */
    void createConversation(Callback<Conversation> callback, String title, String icon, Message lastRead, int type, long tag, Map<String, String> extension, Long... member);

    /**
     * 获取会话
     *
     * @param callback       回调结果，成功时返回对应的会话
     * @param conversationId 会话id
     */
    void getConversation(Callback<Conversation> callback, String conversationId);

    /**
     * 批量删除会话
     *
     * @param callback        回调结果
     * @param conversationIds 会话id列表
     */
    void removeConversations(Callback<Void> callback, String... conversationIds);

    /**
     * 添加会话成员
     *
     * @param callback       回调结果
     * @param conversationId 会话id
     * @param lastRead       update before this message's createTime.
     * @param members        参与者openId
     */
    void addMembers(Callback<List<Long>> callback, String conversationId, Message lastRead, Long... members);

    /**
     * 移除会话成员
     *
     * @param callback       回调结果
     * @param conversationId 会话id
     * @param lastRead       update before this message's createTime.
     * @param members        参与者openId
     */
    void removeMembers(Callback<List<Long>> callback, String conversationId, Message lastRead, Long... members);

    /**
     * 获取会话成员列表
     *
     * @param callback       回调结果
     * @param conversationId 会话id
     * @param offset         开始的位置
     * @param count          拉取的数量
     */
    void listMembers(Callback<List<Member>> callback, String conversationId, int offset, int count);

    /**
     * 获取会话列表
     *
     * @param callback       回调结果
     * @param count          拉取的数量
     * @param type           会话类型
     */
    void listConversations(Callback<List<Conversation>> callback, int count, int type);

    /**
     * Get total unread message count.
     *
     * @param callback 返回总未读消息数
     * @param containNotOff <br />
     *                      true: 包括关闭提醒的会话 <br />
     *                      false: 不包括关闭提醒的会话
     */
    void getTotalUnreadCount(Callback<Integer> callback, boolean containNotOff);

    /**
     * 添加会话属性变化监听器
     *
     * @param listener 监听器
     */
    void addConversationChangeListener(ConversationChangeListener listener);

    /**
     * 移除会话属性变化监听器
     *
     * @param listener 监听器
     */
    void removeConversationChangeListener(ConversationChangeListener listener);

    /**
     * 添加会话监听器
     *
     * @param listener 监听器
     */
    void addConversationListener(ConversationListener listener);

    /**
     * 移除会话监听器
     *
     * @param listener 监听器
     */
    void removeConversationListener(ConversationListener listener);
}
