package com.alibaba.wukong.im;

import java.util.List;
import java.util.Map;

/**
 * Build some message for user
 */
public interface MessageBuilder {
    /**
     * Build a text message with the input text
     *
     * @param text the input message text
     * @return a text message
     */
    public Message buildTextMessage(String text);

    /**
     * Build an image message with the input image media Id
     *
     * @param imageId the image media Id
     * @return an image message
     */
    public Message buildImageMessage(String imageId);

    /**
     * Build an image message with the input image info
     *
     * @param imageId the image media Id
     * @param imageSize the image size
     * @param imageFormat the image format
     * @return an image message
     */
    public Message buildImageMessage(String imageId, long imageSize, int imageFormat);

    /**
     * Build a link message with the input link info
     *
     * @param url the link url
     * @param picUrl the link show image
     * @param title the link show title
     * @param summary the link show text
     * @return a link message
     */
    public Message buildLinkedMessage(String url, String picUrl, String title, String summary);

    /**
     * Build audio message with the input info
     *
     * @param mediaId the audio media Id
     * @return an audio message
     */
    public Message buildAudioMessage(String mediaId);

    /**
     * Build an audio message with the input audio info
     *
     * @param mediaId the audio media Id
     * @param playLong the play length
     * @param waveHeightList the wave form height info
     * @return an audio message
     */
    public Message buildAudioMessage(String mediaId, long playLong, List<Integer> waveHeightList);

    /**
     * Builds an audio message from a media Id and whether it has already been played. No play
     * length or wave form heights are passed. Callers that need them should use the three-argument
     * overload.
     */
    public Message buildAudioMessage(String mediaId, boolean isPlayed);
    
    /**
     * Build a message with the input message and a new status
     *
     * @param msg the input message
     * @param status the new status
     * @return the new message
     */
    public Message buildMessage(Message msg, int status);

    /**
     * Build a message with the input message and a new time
     *
     * @param msg the input message
     * @param time the new time
     * @return the new message
     */
    public Message buildMessage(Message msg, long time, Map<String, String> extension);

    /**
     * Wraps content that already exists, such as the result of one of the build...MessageContent
     * methods below, which all return MessageContent subtypes. This is the only way here to turn
     * custom or multi content into a message, since neither has a build...Message method of its
     * own.
     */
    public Message buildMessage(MessageContent messageContent);
    /**
     * Build custom message content with the given info
     *
     * @param type custom message type
     * @param data custom message data
     * @param extension custom extension info
     * @return custom message content
     */
    public MessageContent.CustomMessageContent buildCustomMessageContent(int type, String data, long version, Map<String, String> extension);

    /**
     * Build image message content with the given info
     *
     * @param imageId media Id of the image
     * @param imageSize size of the image
     * @param imageFormat format of the image
     * @return image message content
     */
    public MessageContent.ImageContent buildImageMessageContent(String imageId, long imageSize, int imageFormat);

    /**
     * Build text message content with the given info
     *
     * @return text message content
     */
    public MessageContent.TextContent buildTextMessageContent(String text);

    /**
     * Build linked message content with the given info
     *
     * @return linked message content
     */
    public MessageContent.LinkedContent buildLinkedMessageContent(String url, String picUrl, String title, String summary);

    /**
     * Build audio message content with the given info
     *
     * @return audio message content
     */
    public MessageContent.AudioContent buildAudioMessageContent(String mediaId, long playLong, List<Integer> waveHeightList);

    /**
     * Build multi message content with the given info
     */
    public MessageContent.MultiMessageContent buildMultiMessageContent(int size, List<MessageContent> messageContentList);

    /**
     * Build the message with the text and the at list
     *
     * @param text the text of message
     * @param atList user Id -> user nick
     * @return a text message
     */
    public Message buildTextMessage(String text, Map<Long, String> atList);
}
