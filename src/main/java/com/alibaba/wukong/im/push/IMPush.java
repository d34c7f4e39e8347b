/*
 * Holds the set of push handlers as one singleton object, so the graph keeps every handler
 * referenced through it. The fields carry no logic; they are filled by field injection after the
 * protected no-argument constructor runs.
 */
package com.alibaba.wukong.im.push;

import com.alibaba.wukong.im.push.handler.CloudSettingHandler;
import com.alibaba.wukong.im.push.handler.CommonNotifyHandler;
import com.alibaba.wukong.im.push.handler.ConversationNotifyHandler;
import com.alibaba.wukong.im.push.handler.ConversationPrivateHandler;
import com.alibaba.wukong.im.push.handler.MessageHandler;
import com.alibaba.wukong.im.push.handler.MessagePrivateTagHandler;
import com.alibaba.wukong.im.push.handler.MessageReceiverStatusHandler;
import com.alibaba.wukong.im.push.handler.MessageSenderStatusHandler;
import com.alibaba.wukong.im.push.handler.ReconnectHandler;
import com.alibaba.wukong.im.push.handler.TraceHandler;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * 消息绑定
 */
@Singleton
public class IMPush {
    /**
     * Fields are protected rather than private so the injection adapter in the same package can
     * assign them directly.
     */
    @Inject
    protected CloudSettingHandler mCloudSettingHandler;
    @Inject
    protected CommonNotifyHandler mCommonNotifyHandler;
    @Inject
    protected ConversationNotifyHandler mConversationNotifyHandler;
    @Inject
    protected ConversationPrivateHandler mConversationPrivateHandler;
    @Inject
    protected MessageHandler mMessageHandler;
    @Inject
    protected MessageReceiverStatusHandler mMessageReceiverStatusHandler;
    @Inject
    protected MessageSenderStatusHandler mMessageSenderStatusHandler;
    @Inject
    protected ReconnectHandler mReconnectHandler;
    @Inject
    protected TraceHandler mTraceHandler;
    @Inject
    protected MessagePrivateTagHandler messagePrivateTagHandler;

    /**
     * Left empty because every dependency arrives through the fields after construction, so none
     * can be used here.
     */
    protected IMPush() {
    }
}
