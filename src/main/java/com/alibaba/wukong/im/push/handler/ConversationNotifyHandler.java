/*
 * Receives conversation notification pushes and hands each non-null model, with its ack callback,
 * to the injected ConversationInfoUpdater; a null model is only logged and traced.
 */
package com.alibaba.wukong.im.push.handler;

import android.util.Log;

import com.alibaba.wukong.idl.im.models.ConversationNotificationModel;
import com.alibaba.wukong.im.trace.TraceUtil;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

import javax.inject.Inject;

/**
 * @see #onReceived
 */
public class ConversationNotifyHandler extends ReceiverMessageHandler<ConversationNotificationModel> {

    @Inject
    protected ConversationInfoUpdater mConversationInfoUpdater;

    @Override
    public void onReceived(ConversationNotificationModel object, AckCallback ack) {
        ConversationNotificationModel model = (ConversationNotificationModel) object;
        handleNotification(model, ack);
    }

    /**
     * The constructor is protected, yet the injection adapter in the same package can still
     * construct it.
     */
    protected ConversationNotifyHandler() {
        super("convex");
    }

    public void handleNotification(ConversationNotificationModel model, AckCallback ack) {
        Log.v("ConversationNotifyHandler", "receive ConversationNotificationModel");
        // A null model returns before the updater is touched, so ack is not invoked on this path.
        if (model == null) {
            Log.v("ConversationNotifyHandler", "received model is null");
            TraceUtil.logError("[TAG] ConvNotify", "[Push] conv info mod null");
            return;
        }
        mConversationInfoUpdater.handleConversationInfo(ack, model);
    }
}
