/*
 * Supplies the IM layer's object graph: one Android Context given at construction and exposed
 * under the "wukongim" name, two singletons taken from their own static getInstance methods, and
 * five service interfaces each bound to a concrete implementation the graph builds. The annotation
 * lists the entry types and the classes whose static fields the graph fills. The generated module
 * adapter repeats both lists, so they must change together.
 */
package com.alibaba.wukong.im.context;

import android.content.Context;

import com.alibaba.bee.DBManager;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.im.CloudSettingService;
import com.alibaba.wukong.im.ConversationService;
import com.alibaba.wukong.im.IMEngine;
import com.alibaba.wukong.im.MessageBuilder;
import com.alibaba.wukong.im.MessageService;
import com.alibaba.wukong.im.UserService;
import com.alibaba.wukong.im.base.AppStatusTracker;
import com.alibaba.wukong.im.cloud.CloudSettingImpl;
import com.alibaba.wukong.im.cloud.CloudSettingServiceImpl;
import com.alibaba.wukong.im.cloud.CloudSettingPref;
import com.alibaba.wukong.im.conversation.ConversationImpl;
import com.alibaba.wukong.im.conversation.ConversationServiceImpl;
import com.alibaba.wukong.im.message.AudioStreamControllerImpl;
import com.alibaba.wukong.im.message.MessageBuilderImpl;
import com.alibaba.wukong.im.message.MessageImpl;
import com.alibaba.wukong.im.message.MessageServiceImpl;
import com.alibaba.wukong.im.trace.TraceUtil;
import com.alibaba.wukong.im.user.UserServiceImpl;

import dagger.Module;
import dagger.Provides;

import javax.inject.Named;
import javax.inject.Singleton;

@Module(
        injects = { AuthService.class, ConversationService.class, DBManager.class,
                MessageBuilder.class, UserService.class, MessageService.class,
                CloudSettingService.class },
        staticInjections = {
                IMEngine.class,
                CloudSettingPref.class,
                CloudSettingImpl.class,
                ConversationImpl.class,
                MessageImpl.class,
                MessageServiceImpl.class,
                AppStatusTracker.class,
                TraceUtil.class,
                AudioStreamControllerImpl.class
        })
public class IMModule {
    // Kept for the module's lifetime and returned on every request for the named Context.
    private Context mContext;

    public IMModule(Context context) {
        mContext = context;
    }

    // The qualifier keeps this Context apart from any unqualified Context binding; an injection
    // point needs @Named("wukongim") to receive it.
    @Provides
    @Named("wukongim")
    Context provideContext() {
        return mContext;
    }

    @Provides
    @Singleton
    AuthService provideAuth() {
        return AuthService.getInstance();
    }

    @Provides
    @Singleton
    DBManager provideDBManager() {
        return DBManager.getInstance();
    }

    // Returns the injected implementation as its interface; @Singleton makes every consumer share
    // one instance, and the same holds for the four providers below.
    @Provides
    @Singleton
    ConversationService provideConversationService(ConversationServiceImpl impl) {
        return impl;
    }

    @Provides
    @Singleton
    MessageBuilder provideMessageBuilder(MessageBuilderImpl impl) {
        return impl;
    }

    @Provides
    @Singleton
    UserService provideUserService(UserServiceImpl impl) {
        return impl;
    }

    @Provides
    @Singleton
    MessageService provideMessageService(MessageServiceImpl impl) {
        return impl;
    }

    @Provides
    @Singleton
    CloudSettingService provideCloudSettingService(CloudSettingServiceImpl impl) {
        return impl;
    }
}
