package com.alibaba.wukong.im.push.handler;

import android.util.Log;

import com.alibaba.wukong.idl.im.models.DeliveryMessageStatusModel;
import com.alibaba.wukong.im.trace.TraceUtil;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

import javax.inject.Inject;

/**
 * Push receiver for "msgstatus" payloads: the read counts of a message the current user sent,
 * after one of its receivers read it. It hands each non-null model to MessageSenderStatusUpdater.
 */
public class MessageSenderStatusHandler extends ReceiverMessageHandler<DeliveryMessageStatusModel> {
    @Inject
    protected MessageSenderStatusUpdater mMessageSenderStatusUpdater;

    protected MessageSenderStatusHandler() {
        super("msgstatus");
    }

    @Override
    public void onReceived(DeliveryMessageStatusModel model, AckCallback ackCallback) {
        Log.v("MessageSenderStatusHandler", "receive DeliveryMessageStatusModel");
        if (model == null) {
            TraceUtil.logError("[TAG] MsgSendSts", "[Push] msg send sts model null");
            ackCallback.failed("model null");
        } else {
            mMessageSenderStatusUpdater.updateMessageStatus(ackCallback, model);
        }
    }
}
