/*
 * Defines the message content types as interfaces that share type(). MediaContent adds a url and
 * size for the kinds backed by a resource: image, audio, file, link and custom. Text content and
 * multi-part content extend the base interface directly, and a multi-part content is an ordered,
 * editable list of other contents.
 */
package com.alibaba.wukong.im;

import java.util.List;
import java.util.Map;

/**
 * 消息内容：1 文本，2 图片，3 语音，4 文件，0 自定义，102 链接，大于200 组合
 */
public interface MessageContent {

    int type();

    /**
     * Base for every content that refers to a resource, giving its url and its size.
     */
    interface MediaContent extends MessageContent {
        String url();

        long size();
    }

    interface TextContent extends MessageContent {
        String text();
    }

    interface ImageContent extends MediaContent {
        int picType();

        int getWidth();

        int getHeight();

        int fileType();

        byte[] getData();
    }

    interface AudioContent extends MediaContent {
        long duration();

        List<Integer> volumns();

        byte[] getData();
    }

    interface FileContent extends MediaContent {
        String fileName();

        String fileType();
    }

    interface LinkedContent extends MediaContent {
        String title();

        String text();

        String picUrl();
    }

    interface CustomMessageContent extends MediaContent {
        int customType();

        Map<String, String> extension();
    }

    /**
     * Holds nested contents; size() and contents() describe the list that add and remove change.
     */
    interface MultiMessageContent extends MessageContent {
        void add(MessageContent content);

        void remove(MessageContent content);

        List<MessageContent> contents();

        int size();
    }
}
