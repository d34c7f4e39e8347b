/*
 * Push handler built with the readstatus key passed to ReceiverMessageHandler. It receives batches
 * of read receipts and hands each non-null batch's readStatusList, with the ack callback, to the
 * injected MessageReceiverStatusUpdater; a null batch is only logged and traced.
 */
package com.alibaba.wukong.im.push.handler;

import android.util.Log;

import com.alibaba.wukong.idl.im.models.MessageReadStatusListModel;
import com.alibaba.wukong.im.trace.TraceUtil;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

import javax.inject.Inject;

public class MessageReceiverStatusHandler extends ReceiverMessageHandler<MessageReadStatusListModel> {
    @Inject
    protected MessageReceiverStatusUpdater mMessageReceiverStatusUpdater;

    protected MessageReceiverStatusHandler() {
        super("readstatus");
    }

    @Override
    public void onReceived(MessageReadStatusListModel data, AckCallback ackCallback) {
        handleReadStatus((MessageReadStatusListModel) data, ackCallback);
    }

    public void handleReadStatus(MessageReadStatusListModel model, AckCallback ackCallback) {
        Log.v("MessageReceiverStatusHandler", "receive MessageReadStatusListModel");
        // A null model leaves the ack callback uninvoked.
        if (model == null) {
            Log.v("MessageReceiverStatusHandler", "received model is null");
            TraceUtil.logError("[TAG] MsgReceSts", "[Push] msg read sts model null");
        } else {
            // The true argument also clears unread counts for the conversations the receipts
            // touch.
            mMessageReceiverStatusUpdater.updateReadStatus(ackCallback, model.readStatusList, true);
        }
    }

}
