/*
 * Dagger 1 binding that creates MessageReceiverStatusUpdater and fills it with six collaborators.
 * attach must run before get or injectMembers, since it fills the binding fields they read.
 * getDependencies lists all six as members-injection dependencies, and get constructs the updater
 * through its no-arg constructor and calls injectMembers to set each protected field from its
 * binding. No supertype binding is requested, because the updater declares no superclass.
 */
package com.alibaba.wukong.im.push.handler;

import com.alibaba.wukong.im.conversation.ConversationCache;
import com.alibaba.wukong.im.conversation.ConversationEventPoster;
import com.alibaba.wukong.im.conversation.ConversationRpc;
import com.alibaba.wukong.im.message.MessageCache;
import com.alibaba.wukong.im.message.MessageEventPoster;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import com.alibaba.wukong.im.context.IMContext;

import java.util.Set;

import javax.inject.Provider;

public final class MessageReceiverStatusUpdater$$InjectAdapter extends Binding<MessageReceiverStatusUpdater>
        implements Provider<MessageReceiverStatusUpdater>, MembersInjector<MessageReceiverStatusUpdater> {
    private Binding<IMContext> imContextBinding;
    private Binding<ConversationRpc> conversationRpcBinding;
    private Binding<ConversationCache> conversationCacheBinding;
    private Binding<MessageCache> messageCacheBinding;
    private Binding<ConversationEventPoster> conversationEventPosterBinding;
    private Binding<MessageEventPoster> messageEventPosterBinding;

    public MessageReceiverStatusUpdater$$InjectAdapter() {
        // The true flag marks the binding singleton, matching @Singleton on the class, so every
        // handler that requests the updater shares one instance.
        super("com.alibaba.wukong.im.push.handler.MessageReceiverStatusUpdater", "members/com.alibaba.wukong.im.push.handler.MessageReceiverStatusUpdater", true, MessageReceiverStatusUpdater.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // The request order differs from the tag updater's adapter, which has no effect because
        // each binding is stored in its own field.
        messageCacheBinding = (Binding<MessageCache>)linker.requestBinding("com.alibaba.wukong.im.message.MessageCache", MessageReceiverStatusUpdater.class, getClass().getClassLoader());
        // The session is requested under the IMContext key rather than the IMContext type name,
        // and the cast assumes that binding yields a IMContext. Every key string must match the
        // module's exactly.
        imContextBinding = (Binding<IMContext>)linker.requestBinding("com.alibaba.wukong.im.context.IMContext", MessageReceiverStatusUpdater.class, getClass().getClassLoader());
        conversationCacheBinding = (Binding<ConversationCache>)linker.requestBinding("com.alibaba.wukong.im.conversation.ConversationCache", MessageReceiverStatusUpdater.class, getClass().getClassLoader());
        conversationRpcBinding = (Binding<ConversationRpc>)linker.requestBinding("com.alibaba.wukong.im.conversation.ConversationRpc", MessageReceiverStatusUpdater.class, getClass().getClassLoader());
        conversationEventPosterBinding = (Binding<ConversationEventPoster>)linker.requestBinding("com.alibaba.wukong.im.conversation.ConversationEventPoster", MessageReceiverStatusUpdater.class, getClass().getClassLoader());
        messageEventPosterBinding = (Binding<MessageEventPoster>)linker.requestBinding("com.alibaba.wukong.im.message.MessageEventPoster", MessageReceiverStatusUpdater.class, getClass().getClassLoader());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void getDependencies(Set getBindings, Set injectMembersBindings) {
        // All six go into the members set because they arrive by field injection; nothing is added
        // to getBindings, since the constructor takes no arguments.
        injectMembersBindings.add(messageCacheBinding);
        injectMembersBindings.add(imContextBinding);
        injectMembersBindings.add(conversationCacheBinding);
        injectMembersBindings.add(conversationRpcBinding);
        injectMembersBindings.add(conversationEventPosterBinding);
        injectMembersBindings.add(messageEventPosterBinding);
    }

    @Override
    public MessageReceiverStatusUpdater get() {
        MessageReceiverStatusUpdater result = new MessageReceiverStatusUpdater();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(MessageReceiverStatusUpdater object) {
        // The fields are protected, not private, so this adapter in the same package can assign
        // them directly; each get reads from a binding linked in attach.
        object.mMessageCache = messageCacheBinding.get();
        object.mIMContext = imContextBinding.get();
        object.mConversationCache = conversationCacheBinding.get();
        object.mConversationRpc = conversationRpcBinding.get();
        object.mConversationEventPoster = conversationEventPosterBinding.get();
        object.mMessageEventPoster = messageEventPosterBinding.get();
    }
}
