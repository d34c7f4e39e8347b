/*
 * Handles a trace-upload push. handleTrace queues a task on the IM context executor that picks a
 * date from the push's day field, builds the user id as uid@domain and calls
 * TraceUtil.uploadTrace. It then acknowledges the push without waiting for that task.
 */
package com.alibaba.wukong.im.push.handler;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.wukong.idl.trace.models.PushTraceModel;
import com.alibaba.wukong.im.trace.TraceUtil;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

import com.alibaba.wukong.im.context.IMContext;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.inject.Inject;

/**
 * 日志类型推送
 */
public class TraceHandler extends ReceiverMessageHandler<PushTraceModel> {

    /**
     * Parses day strings of a four-digit year, two-digit month and two-digit day with no
     * separators; all handlers share this one instance.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

    // the context of ImContext
    @Inject
    protected IMContext mIMContext;

    protected TraceHandler() {
        super("logup");
    }

    @Override
    public void onReceived(PushTraceModel o, AckCallback ack) {
        handleTrace((PushTraceModel) o, ack);
    }

    public void handleTrace(final PushTraceModel model, AckCallback ack) {
        mIMContext.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Date date = null;
                // A null or empty day uses the current time; a day that fails to parse leaves date
                // null, and the upload is still called with it.
                if (TextUtils.isEmpty(model.day)) {
                    date = new Date();
                } else {
                    try {
                        date = dateFormat.parse(model.day);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                String uid = mIMContext.getUid() + "@" + mIMContext.getDomain();
                // A missing level defaults to 6; for uid 42 in domain "x" the id passed is "42@x".
                TraceUtil.uploadTrace(date, model.level == null ? 6 : model.level.intValue(),
                        uid);
            }
        });
        //ack message
        if (ack != null) {
            ack.success();
        }
        Log.d("TraceHandler", "Upload trace log success.");
    }
}
