/*
 * Receives conversation private pushes and passes each non-null ConversationPrivateModel, with its
 * ack callback, to the injected ConversationPrivateUpdater; a null model is logged, traced and
 * dropped.
 */
package com.alibaba.wukong.im.push.handler;

import android.util.Log;

import com.alibaba.wukong.idl.im.models.ConversationPrivateModel;
import com.alibaba.wukong.im.trace.TraceUtil;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

import javax.inject.Inject;

/**
 * @see #onReceived(ConversationPrivateModel, AckCallback)
 */
public class ConversationPrivateHandler extends ReceiverMessageHandler<ConversationPrivateModel> {

    @Inject
    protected ConversationPrivateUpdater mConversationPrivateUpdater;

    @Override
    public void onReceived(ConversationPrivateModel object, AckCallback ack) {
        ConversationPrivateModel model = (ConversationPrivateModel) object;
        handlePrivate(model, ack);
    }

    /**
     * The constructor is protected, yet the adapter in this package constructs it.
     */
    protected ConversationPrivateHandler() {
        super("conp");
    }

    public void handlePrivate(ConversationPrivateModel model, AckCallback ack) {
        Log.v("ConversationPrivateHandler", "receive ConversationSortModel");
        // On a null model the method returns without calling ack, and mConversationPrivateUpdater
        // is never dereferenced, so a handler whose updater was not injected fails only on
        // non-null input.
        if (model == null) {
            Log.v("ConversationPrivateHandler", "received model is null");
            TraceUtil.logError("[TAG] ConvPri", "[Push] conv pri mod null");
            return;
        }
        mConversationPrivateUpdater.handleUpdate(ack, model);
    }
}
