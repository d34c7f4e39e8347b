/*
 * Declares the public view of a chat message: its identity, sender, timing, content, status and
 * tags. It also declares asynchronous operations such as listing receivers, deleting, finding
 * offsets and sending, all of which report through a Callback. The nested enums store each state
 * as an integer code, and each enum's fromValue maps a stored code back to a constant. Codes with
 * no matching constant fall back to a fixed default rather than failing.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 消息
 */
public interface Message extends Serializable, Comparable {

    /**
     * 消息状态
     */
    enum MessageStatus {
        OFFLINE(0),
        SENDING(1),
        SENT(2),
        DELETED(3);

        private final int value;

        MessageStatus(int value) {
            this.value = value;
        }

        public int typeValue() {
            return value;
        }

        /**
         * An unmatched code falls back to OFFLINE, so 9 reads as OFFLINE, just as 0 does.
         */
        public static MessageStatus fromValue(int value) {
            for (MessageStatus s : values()) {
                if (s.value == value) return s;
            }
            return OFFLINE;
        }
    }

    /**
     * 接收者的阅读状态
     */
    enum ReadStatus {
        /**
         * The constants are not declared in numeric order, so ordinal() differs from typeValue();
         * UNDELIVERED has ordinal 0 but value 2. Persist and compare typeValue(), never the
         * ordinal.
         */
        UNDELIVERED(2),
        UNREAD(0),
        READ(1);

        private final int value;

        ReadStatus(int value) {
            this.value = value;
        }

        public int typeValue() {
            return value;
        }

        /**
         * An unknown code maps to UNDELIVERED, the same constant as code 2.
         */
        public static ReadStatus fromValue(int value) {
            for (ReadStatus s : values()) {
                if (s.value == value) return s;
            }
            return UNDELIVERED;
        }
    }

    /**
     * 消息创建者类型
     */
    enum CreatorType {
        SELF(1),
        SYSTEM(2);

        private final int value;

        CreatorType(int value) {
            this.value = value;
        }

        public int typeValue() {
            return value;
        }

        /**
         * An unknown code such as 0 reads as SELF, the same as code 1.
         */
        public static CreatorType fromValue(int value) {
            for (CreatorType s : values()) {
                if (s.value == value) return s;
            }
            return SELF;
        }
    }

    /**
     * 消息类型
     */
    enum MessageType {
        COMMON(1);

        private final int value;

        MessageType(int value) {
            this.value = value;
        }

        public int typeValue() {
            return value;
        }

        /**
         * The argument is ignored, and every input, matching or not, returns COMMON.
         */
        public static MessageType fromValue(int value) {
            return COMMON;
        }
    }

    Conversation conversation();

    long messageId();

    String localId();

    int sendProgress();

    long senderId();

    MessageType messageType();

    CreatorType creatorType();

    long createdAt();

    int unReadCount();

    int receiverCount();

    MessageContent messageContent();

    MessageStatus status();

    long tag();

    String extension(String key);

    long privateTag();

    String privateExtension(String key);

    void updatePrivateTag(long tag);

    void updatePrivateExtension(String key, String value);

    boolean allReceiversRead();

    /**
     * 标记为已读
     */
    void read();

    boolean iHaveRead();

    void messageReceivers(Callback<List<MessageReceiver>> callback);

    void unreadMembers(Callback<List<UnreadMember>> callback);

    void delete(Callback<Void> callback);

    void compareOffset(Message message, Callback<Integer> callback);

    void getOffsetMessage(int offset, boolean isContinued, Callback<Message> callback);

    /**
     * 发送到会话
     */
    void sendTo(Conversation conversation, Callback<Message> callback);

    boolean isAt();

    Map<Long, String> atOpenIds();

    AudioStreamController getAudioStreamController();
}
