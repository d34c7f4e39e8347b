/*
 * Turns notice-list pushes into CustomData events. handleNoticeList drops a null model or a null
 * notice list without acknowledging it. Otherwise, on the IMContext executor, it copies each
 * notice's type and content into a CustomData, posts the whole list as one event and then
 * acknowledges the push.
 */
package com.alibaba.wukong.im.push.handler;

import android.util.Log;

import com.alibaba.wukong.idl.im.models.NoticeListModel;
import com.alibaba.wukong.idl.im.models.NoticeModel;
import com.alibaba.wukong.im.CustomData;
import com.alibaba.wukong.im.trace.TraceUtil;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

import com.alibaba.wukong.im.base.EventPoster;
import com.alibaba.wukong.im.context.IMContext;

import java.util.ArrayList;

import javax.inject.Inject;

public class CommonNotifyHandler extends ReceiverMessageHandler<NoticeListModel> {
    @Inject
    protected EventPoster mEventPoster;
    @Inject
    protected IMContext mIMContext;

    @Override
    public void onReceived(NoticeListModel model, AckCallback ack) {
        handleNoticeList((NoticeListModel) model, ack);
    }

    protected CommonNotifyHandler() {
        // Registers under the "biz/n" key passed to the base class.
        super("biz/n");
    }

    public void handleNoticeList(final NoticeListModel t,
                                 final AckCallback ack) {
        Log.v("CommonNotifyHandler", "receive NoticeListModel");

        if (t == null || t.noticeModels == null) {
            Log.v("CommonNotifyHandler", "received model is invalid");
            TraceUtil.logError("[TAG] CommonNotify", "[Push] comm mod null");
            // Never ack
            return;
        }
        mIMContext.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // An empty notice list still produces an event carrying an empty list, and the
                // push is still acknowledged.
                ArrayList<CustomData> customDataList = new ArrayList<CustomData>();
                for (NoticeModel model : t.noticeModels) {
                    CustomData customData = new CustomData();
                    customData.type = model.type;
                    customData.content = model.content;
                    customDataList.add(customData);
                }
                // One event carries all notices of the push in the order received; the ack follows
                // the post, so a failure while posting leaves the push unacknowledged.
                mEventPoster.post("com.alibaba.wukong.CUSTOM_DATA", customDataList);
                if (ack != null) {
                    ack.success();
                }
            }
        });
    }
}
