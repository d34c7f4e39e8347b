/*
 * Applies a read-count push to the cached copy of a sent message and posts the message as changed.
 * All the work, including the acknowledgement, runs later on the IM context's executor, not on the
 * caller's thread.
 */
package com.alibaba.wukong.im.push.handler;

import com.alibaba.wukong.idl.im.models.DeliveryMessageStatusModel;
import com.alibaba.wukong.im.context.IMContext;
import com.alibaba.wukong.im.message.MessageCache;
import com.alibaba.wukong.im.message.MessageEventPoster;
import com.alibaba.wukong.im.message.MessageImpl;
import com.alibaba.wukong.im.trace.TraceUtil;
import com.alibaba.wukong.im.utils.Utils;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton that applies the read counts of a message the current user sent to the stored
 * message, on the session executor, and posts it as changed.
 */
@Singleton
public class MessageSenderStatusUpdater {
    @Inject
    protected MessageCache mMessageCache;

    @Inject
    protected MessageEventPoster mMessageEventPoster;

    @Inject
    protected IMContext mIMContext;

    /**
     * callback may be null (models that came with a reconnect push).
     */
    public void updateMessageStatus(final ReceiverMessageHandler.AckCallback callback, final DeliveryMessageStatusModel model) {
        // The push is therefore acknowledged only after the cache work below has run.
        mIMContext.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                MessageImpl message = mMessageCache.getMessage(model.conversationId, Utils.longValue(model.messageId));
                if (message == null) {
                    TraceUtil.logError("[TAG] MsgSendSts", "[Push] msg not found " + model.messageId);
                } else {
                    // Null counts read as 0 through intValue, and a null messageId looks up id 0.
                    int unread = Utils.intValue(model.unReadCount);
                    int total = Utils.intValue(model.totalCount);
                    // The message fields and the change event follow the cache only when it
                    // reports a stored update; false leaves both untouched.
                    if (mMessageCache.updateUnreadCount(model.conversationId, message, unread, total)) {
                        message.unreadCount = unread;
                        message.receiverCount = total;
                        mMessageEventPoster.notifyMessageChanged(message);
                    }
                }
                // Success is sent even when the message is missing or unchanged; only the handler
                // fails a null model.
                if (callback != null) {
                    callback.success();
                }
            }
        });
    }
}
