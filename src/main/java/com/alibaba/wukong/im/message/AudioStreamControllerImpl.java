/*
 * Tracks the end of a streamed audio message and publishes the message once the stream is done.
 * finish stores the final duration and volume list on audio content, returns an offline or hidden
 * conversation to normal, inserts the message into the message cache and makes it the
 * conversation's latest message. An event is posted after each cache step, but only when the cache
 * reports a change. cancel skips all of that, and both then record the outcome in state and commit
 * the upload committer if one was set.
 */
package com.alibaba.wukong.im.message;

import android.text.TextUtils;

import com.alibaba.wukong.im.AudioStreamController;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.conversation.ConversationCache;
import com.alibaba.wukong.im.conversation.ConversationEventPoster;

import image.BaseContent;
import image.UploadCommitter;

import java.util.List;

import javax.inject.Inject;

public class AudioStreamControllerImpl implements AudioStreamController {

    /**
     * finish dereferences these fields, so injection must happen before finish runs on a message
     * whose conversation has an id.
     */
    @Inject protected static MessageCache sMessageCache;
    @Inject protected static ConversationCache sConversationCache;
    @Inject protected static ConversationEventPoster sConversationEventPoster;
    @Inject protected static MessageEventPoster sMessageEventPoster;
    
    private UploadCommitter controller;
    private MessageImpl message;
    /**
     * Stays 0 until finish sets it to 1 or cancel sets it to 2, and each later call overwrites it.
     */
    private int state = 0;
    
    AudioStreamControllerImpl(MessageImpl message) {
        this.message = message;
    }

    void setController(UploadCommitter controller) {
        this.controller = controller;
    }
    
    @Override
    public void finish() {
        // Overwrites any audio content with duration 0 and a null volume list.
        finish(0, null);
    }
    
    @Override
    public void finish(long duration, List<Integer> volumns) {
        if (message != null && message.content != null) {
            if (message.content instanceof BaseContent.AudioContent) {
                BaseContent.AudioContent c = (BaseContent.AudioContent) message.content;
                c.duration = duration;
                c.volumns = volumns;
            }
            
            Conversation conversation = message.conversation;
            // Without a conversation id no cache is touched, but the state still changes and the
            // commit still runs.
            if (conversation != null && !TextUtils.isEmpty(conversation.conversationId())) {
                String cid = conversation.conversationId();
    
                // 1. 切换为正常
                if ((conversation.status() == Conversation.ConversationStatus.OFFLINE
                        || conversation.status() == Conversation.ConversationStatus.HIDE)
                        && sConversationCache.updateStatus(cid, Conversation.ConversationStatus.NORMAL)) {
                    sConversationEventPoster.notifyAdded(conversation);
                }
    
                // 2. 加入到消息缓存
                if (sMessageCache.insertMessage(cid, message, true)) {
                    sMessageEventPoster.notifyMessageAdded(message);
                }
    
                // 3. 更新最近一条消息
                if (sConversationCache.updateLastMessage(cid, message)) {
                    sConversationEventPoster.notifyLatestMessageChanged(conversation);
                }
            }
        }
        
        state = 1;
        commit();
    }

    @Override
    public void cancel() {
        state = 2;
        commit();
    }
    
    /**
     * Does nothing while setController has not been called.
     */
    private void commit() {
        // stream buffer finished/cancel, commit stream controller
        if (controller != null) {
            controller.commit();
        }
    }
    
    public int getState() {
        return state;
    }
}
