/*
 * Builds outgoing messages and their contents for the current user. The text, image, audio and
 * custom content builders return null on empty text, path or url, and createMessage turns null
 * content into a null message, so those build calls yield null on empty input. createMessage fills
 * the common fields: the temporary and local ids, the sender from the injected IMContext, the
 * timestamps, and an optional audio stream controller. The buildMessage overloads that take an
 * existing message mutate it in place instead.
 */
package com.alibaba.wukong.im.message;

import android.text.TextUtils;

import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageBuilder;
import com.alibaba.wukong.im.MessageContent;

import image.BaseContent;
import image.RequestValidator;
import com.alibaba.wukong.im.context.IMContext;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MessageBuilderImpl implements MessageBuilder {

    @Inject protected IMContext mIMContext;
    
	@Inject protected MessageBuilderImpl() {
	}

	@Override
	public Message buildTextMessage(String text) {
	    return buildTextMessage(text, null);
	}
	
	@Override
    public Message buildTextMessage(String text, Map<Long, String> atOpenIds) {
	    MessageContent content = buildTextMessageContent(text);
        return createMessage(content, atOpenIds, false);
    }

	@Override
	public Message buildImageMessage(String picPath) {
	    return buildImageMessage(picPath, 0, 0);
	}
	
	@Override
	public Message buildImageMessage(String picPath, long picSize, int picType) {
	    MessageContent content = buildImageMessageContent(picPath, picSize, picType);
        return buildMessage(content);
	}

	@Override
	public Message buildAudioMessage(String audioPath) {
        return buildAudioMessage(audioPath, 0L, null);
    }

	@Override
    public Message buildAudioMessage(String audioPath, boolean isStreamFile) {
        MessageContent content = buildAudioMessageContent(audioPath, 0L, null);
        return createMessage(content, null, isStreamFile);
    }

    @Override
    public Message buildAudioMessage(String audioPath, long duration, List<Integer> volumns) {
        MessageContent content = buildAudioMessageContent(audioPath, duration, volumns);
        return buildMessage(content);
    }

	@Override
	public Message buildLinkedMessage(String url, String title, String text, String picUrl) {
	    MessageContent mc = buildLinkedMessageContent(url, title, text, picUrl);
        return createMessage(mc, null, false);
	}
	
	@Override
	public Message buildMessage(MessageContent content) {
	    return createMessage(content, null, false);
	}

    private Message createMessage(MessageContent content, Map<Long, String> atOpenIds, boolean isStreamFile) {
        // Returned as null when content is null.
        MessageImpl message = null;

        if (content != null) {
            message = new MessageImpl();

            // custom content is wrapped into a multi content of the same type
            if (content instanceof MessageContent.CustomMessageContent) {
                // The wrapper keeps the custom content's own type, so a type of 201 stays 201.
                BaseContent.MultiContent multiContent = new BaseContent.MultiContent(content.type());
                multiContent.add(content);
                message.content = multiContent;
            } else {
                message.content = content;
            }

            message.messageType = Message.MessageType.COMMON;
            message.creatorType = Message.CreatorType.SELF;
            message.messageId = RequestValidator.generateTempId();
            message.localId = RequestValidator.generateMessageId();
            message.senderId = mIMContext.getUid();
            message.createdAt = System.currentTimeMillis();
            // The sequence starts equal to the creation time, so a createdAt of 1000 gives a
            // sequence of 1000.
            message.sequence = message.createdAt;
            // A message built here is marked as read from the start.
            message.haveRead = true;

            message.atOpenIds = atOpenIds;

            if (isStreamFile) {
                // The controller holds this message so that finish can later update its audio
                // content and the caches. It has no committer until setController is called.
                message.audioStreamController = new AudioStreamControllerImpl(message);
            }
        }

        return message;
    }
	
	@Override
	public MessageContent.TextContent buildTextMessageContent(String text) {
	    // Null or empty text gives null, which createMessage turns into a null message, so
	    // buildTextMessage("") returns null.
	    return TextUtils.isEmpty(text) ? null : new BaseContent.TextContent(text);
	}
	
	@Override
    public MessageContent.ImageContent buildImageMessageContent(String picPath, long picSize, int picType) {
	    return TextUtils.isEmpty(picPath) ? null : new BaseContent.ImageContent(picPath, picSize, picType);
    }
	
	@Override
    public MessageContent.AudioContent buildAudioMessageContent(String audioPath, long duration, List<Integer> volumns) {
        return TextUtils.isEmpty(audioPath) ? null : new BaseContent.AudioContent(audioPath, duration, volumns);
    }
	
	@Override
    public MessageContent.LinkedContent buildLinkedMessageContent(String url, String title, String text, String picUrl) {
	    // There is no empty check here, so buildLinkedMessage always produces a message.
	    return new BaseContent.LinkContent(url, title, text, picUrl);
    }
	
	@Override
    public MessageContent.CustomMessageContent buildCustomMessageContent(int type, String url, long size, Map<String, String> extension) {
	    // Types up to 200 are rejected, so 200 throws and 201 passes. This check runs before the
	    // url check, so a bad type throws even when the url is empty.
	    if (type <= 200) {
	        throw new RuntimeException("Invalid customType, must greater than 200");
	    }

        return TextUtils.isEmpty(url) ? null : new BaseContent.CustomContent(type, url, size, extension);
    }
	
	@Override
    public MessageContent.MultiMessageContent buildMultiMessageContent(int contentType, List<MessageContent> messageContents) {
	    if (contentType <= 200) {
            throw new RuntimeException("Invalid contentType, must greater than 200");
        }

        return new BaseContent.MultiContent(contentType, messageContents);
    }
	
	@Override
    public Message buildMessage(Message message, long tag, Map<String, String> extension) {
	    MessageImpl msg = null;
	    
	    if (message != null) {
	        msg = (MessageImpl) message;
    	    msg.tag = tag;
    	    msg.extension = extension;
	    }
	    
	    return msg;
    }
	
	@Override
	public Message buildMessage(Message message, int templateId) {
	    MessageImpl msg = null;
	    
	    if (message != null) {
	        msg = (MessageImpl) message;
	        msg.extraFlag = templateId;
	    }
	    
	    return msg;
	}
}
