/*
 * Push handler built with the msgTag key passed to ReceiverMessageHandler. It receives message tag
 * notices and forwards each non-null one, with its ack callback, to the injected
 * MessagePrivateTagUpdater; a null notice is only logged and traced.
 */
package com.alibaba.wukong.im.push.handler;

import android.util.Log;

import com.alibaba.wukong.idl.im.models.MessageTagNoticeModel;
import com.alibaba.wukong.im.trace.TraceUtil;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

import javax.inject.Inject;

public class MessagePrivateTagHandler extends ReceiverMessageHandler<MessageTagNoticeModel> {
    @Inject
    protected MessagePrivateTagUpdater messagePrivateTagUpdater;

    protected MessagePrivateTagHandler() {
        super("msgTag");
    }

    @Override
    public void onReceived(MessageTagNoticeModel data, AckCallback ackCallback) {
        handlePrivateTag((MessageTagNoticeModel) data, ackCallback);
    }

    public void handlePrivateTag(MessageTagNoticeModel model, AckCallback ackCallback) {
        Log.v("MessagePrivateTagHandler", "receive MessageTagNoticeModel");
        // On a null model the ack callback is never invoked, so the push is neither acknowledged
        // nor failed here.
        if (model == null) {
            Log.v("MessagePrivateTagHandler", "received model is null");
            TraceUtil.logError("[TAG] MsgPriTag", "[Push] msg pri mod null");
        } else {
            messagePrivateTagUpdater.updatePrivateTag(ackCallback, model);
        }
    }
}
