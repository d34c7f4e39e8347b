package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;

import java.io.Serializable;
import java.util.List;

/**
 * 会话
 *
 * <p>
 * 会话针对单聊和群聊进行抽象，提供了一些基本的接口：<br />
 * - Unread<br />
 * - DraftMessage<br />
 * - Tag<br />
 * - AtMe标识<br />
 * - Sync<br />
 * - LatestMessage<br />
 * - Notification开关<br />
 * - 最近的消息<br />
 * - 历史消息<br />
 * - 获取指定消息<br />
 * - Delete<br />
 *
 * 会话状态：<br />
 * {@link ConversationStatus}
 */
public interface Conversation extends Serializable, Comparable<Conversation> {
    /**
     * 会话类型
     */
    static class ConversationType {
        /**
         * 未知类型
         */
        public static final int UNKNOWN = 0;

        /**
         * 单聊
         */
        public static final int CHAT = 1;

        /**
         * 群聊
         */
        public static final int GROUP = 2;

        /**
         * 特殊会话
         */
        @Deprecated
        public static final int SPECIAL = -1;
    }

    /**
     * 会话状态
     * <p>
     * 会话状态包括：正常，退出，被踢，解散，隐藏。
     */
    enum ConversationStatus {
        /**
         * 会话正常，可用
         */
        NORMAL(0),

        /**
         * 已从会话中退出
         */
        QUIT(1),

        /**
         * 已从会话中被踢出
         */
        KICKOUT(2),

        /**
         * 会话已被解散
         */
        OFFLINE(3),

        /**
         * 会话被隐藏
         */
        HIDE(4);

        /**
         * Maps by the value field, not the ordinal, so constants may be reordered as long as their
         * numbers stay unique.
         */
        public static ConversationStatus fromValue(int type) {
            for (ConversationStatus status : ConversationStatus.values()) {
                if (status.typeValue() == type) return status;
            }
            // An unmatched number, such as 9, falls back to NORMAL, not to an error. An unknown
            // server status therefore reads as a usable conversation.
            return NORMAL;
        }

        /**
         * Each constant's number is fixed here and read back by typeValue and fromValue. Two
         * constants with the same number would make fromValue return only the first declared.
         */
        private ConversationStatus(int value) {
            this.value = value;
        }

        public int typeValue() {
            return this.value;
        }

        /**
         * Same number that typeValue returns, also readable directly as a public field.
         */
        public final int value;
    }

    /**
     * 更新会话@我的状态
     *
     * @param atme          是否被@
     */
    void updateAtMeStatus(boolean atme);

    /**
     * 查询会话是否存在有未读@me 消息
     *
     * @return true - 有@me消息；<br />
     *         false - 无@me消息；
     */
    boolean hasUnreadAtMeMessage();

    /**
     * 更新会话草稿内容
     *
     * @param draftMessage  草稿内容
     */
    void updateDraftMessage(String draftMessage);

    /**
     * 草稿内容
     *
     * @return 当前草稿的值
     */
    String draftMessage();

    /**
     * 更新会话标签
     *
     * @param tag   会话标签
     */
    void updateTag(long tag);

    /**
     * 会话标签
     *
     * @return 当前会话标签
     */
    long tag();

    /**
     * sync conversation info with server.
     */
    void sync();

    /**
     * 会话Id
     *
     * @return 会话Id
     */
    String conversationId();

    /**
     * 会话头像
     *
     * @return 会话头像
     */
    String icon();

    /**
     * 会话标题
     *
     * @return 会话标题
     */
    String title();

    /**
     * 会话描述
     *
     * @return 会话描述
     */
    String description();

    /**
     * 扩展自定义信息
     *
     * @param key 索引
     *
     * @return 对应的信息
     */
    String extension(String key);

    /**
     * 对于单聊，获取对方Id
     *
     * @return 对方的OpenId
     */
    long getOtherOpenId();

    /**
     * 会话类型
     *
     * @return 会话类型，参考<code> ConversationType </code>
     * @see ConversationType
     */
    int type();

    /**
     * 未读消息数目
     *
     * @return 未读消息数目
     */
    int unreadMessageCount();

    /**
     * 会话创建时间
     *
     * @return 会话创建时间
     */
    long createdAt();

    /**
     * 总成员数
     *
     * @return 会话成员总数目
     */
    int totalMembers();

    /**
     * 会话最新一条消息
     *
     * @return 最新消息
     *
     * @see #sync()
     */
    Message latestMessage();

    /**
     * 拉取本地消息，时间顺序从新到旧
     *
     * @param message     从该消息位置开始查找消息
     * @param offset      偏移量
     * @param limit       每次返回的消息数上限
     * @param callback    返回最终查找到的消息
     */
    void listPreviousLocalMessages(Message message, int offset, int limit, Callback<List<Message>> callback);

    /**
     * 拉取本地消息，时间顺序从新到旧
     *
     * @param message    从该消息位置开始查找消息
     * @param offset     偏移量
     * @param limit      每次返回的消息数上限
     * @param skipHidden 是否跳过隐藏消息
     * @param callback   返回最终查找到的消息
     */
    void listPreviousLocalMessages(Message message, int offset, int limit, boolean skipHidden, Callback<List<Message>> callback);

    /**
     * 拉取消息，时间顺序从新到旧
     *
     * @param message    从该消息位置开始查找消息
     * @param limit      每次返回的消息数上限
     * @param callback   返回最终查询到的消息
     */
    void listPreviousMessages(Message message, int limit, Callback<List<Message>> callback);

    /**
     * 拉取本地消息，时间顺序从旧到新
     *
     * @param message    从该消息位置开始查找消息
     * @param offset     偏移量
     * @param limit      每次返回的消息数上限
     * @param callback   返回最终查询到的消息
     */
    void listNextLocalMessages(Message message, int offset, int limit, Callback<List<Message>> callback);

    /**
     * 拉取本地消息，时间顺序从旧到新
     *
     * @param message    从该消息位置开始查找消息
     * @param offset     偏移量
     * @param limit      每次返回的消息数上限
     * @param skipHidden 是否跳过隐藏消息
     * @param callback   返回最终查询到的消息
     */
    void listNextLocalMessages(Message message, int offset, int limit, boolean skipHidden, Callback<List<Message>> callback);

    /**
     * 拉取消息，时间顺序从旧到新
     *
     * @param message    从该消息位置开始查找消息
     * @param limit      每次返回的消息数上限
     * @param callback   返回最终查询到的消息
     */
    void listNextMessages(Message message, int limit, Callback<List<Message>> callback);

    /**
     * 取消息
     *
     * @param id       消息的Id
     * @param callback 消息的副本
     */
    void getMessage(long id, Callback<Message> callback);

    /**
     * 会话状态
     *
     * @return 当前会话状态
     * @see ConversationStatus
     */
    ConversationStatus status();

    /**
     * 会话是否有效
     *
     * @return 有效为true，否则为false
     */
    boolean isValid();

    /**
     * 会话消息提醒开关状态
     *
     * @return 消息提醒标志
     */
    boolean isNotificationEnabled();

    /**
     * 更新会话消息提醒开关
     *
     * @param enabled  消息提醒开关
     * @param callback 回调结果
     */
    void updateNotification(boolean enabled, Callback<Void> callback);

    /**
     * 新增 unread message count
     *
     * @param count 新增的未读数
     */
    void addUnreadCount(int count);

    /**
     * Reset 本地 unread message count
     */
    void resetUnreadCount();

    /**
     * 更新会话标题
     *
     * @param title    会话标题
     * @param lastRead update before this message's createTime.
     * @param callback 回调结果
     */
    void updateTitle(String title, Message lastRead, Callback<Void> callback);

    /**
     * 更新会话头像的URL
     *
     * @param icon     头像URL
     * @param lastRead update before this message's createTime.
     * @param callback 回调结果
     */
    void updateIcon(String icon, Message lastRead, Callback<Void> callback);

    /**
     * 更新扩展信息
     *
     * @param key   索引
     * @param value 信息
     *
     * <p>请使用 <code>extension</code> 获取相应的值
     */
    void updateExtension(String key, String value);

    /**
     * 更新会话描述
     *
     * @param description 会话描述
     */
    void updateDescription(String description);

    /**
     * 该会话的置顶时间
     *
     * @return 置顶时间；当值为0的时候，不置顶
     */
    long getTop();

    /**
     * 是否置顶
     *
     * @param top true-置顶，false-反置顶
     * @param callback 回调结果
     */
    void stayOnTop(boolean top, Callback<Long> callback);

    /**
     * 退出群组
     *
     * @param lastRead update before this message's createTime.
     * @param callback 回调结果
     */
    void quit(Message lastRead, Callback<Void> callback);

    /**
     * 删除该会话
     */
    void remove();

    /**
     * 会话私有扩展属性
     *
     * @param key 索引
     *
     * @return 对应的信息
     */
    String privateExtension(String key);
}
