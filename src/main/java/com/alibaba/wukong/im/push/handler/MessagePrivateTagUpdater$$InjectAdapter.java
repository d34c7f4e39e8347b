/*
 * Dagger 1 binding that creates MessagePrivateTagUpdater and fills it with its six collaborators.
 * attach resolves one binding per dependency by string key, and getDependencies reports all six as
 * members-injection dependencies so the linker can link them. get builds the updater through its
 * no-arg constructor and immediately calls injectMembers, which pulls a value from each binding
 * into the matching protected field. Unlike the handler adapters, it requests no supertype members
 * binding, since the updater declares no superclass.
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

public final class MessagePrivateTagUpdater$$InjectAdapter extends Binding<MessagePrivateTagUpdater>
        implements Provider<MessagePrivateTagUpdater>, MembersInjector<MessagePrivateTagUpdater> {
    private Binding<IMContext> imContextBinding;
    private Binding<ConversationRpc> conversationRpcBinding;
    private Binding<ConversationCache> conversationCacheBinding;
    private Binding<MessageCache> messageCacheBinding;
    private Binding<ConversationEventPoster> conversationEventPosterBinding;
    private Binding<MessageEventPoster> messageEventPosterBinding;

    public MessagePrivateTagUpdater$$InjectAdapter() {
        // The true flag marks the binding as singleton, matching @Singleton on the class, so the
        // graph hands out one shared updater to every handler that asks for it.
        super("com.alibaba.wukong.im.push.handler.MessagePrivateTagUpdater", "members/com.alibaba.wukong.im.push.handler.MessagePrivateTagUpdater", true, MessagePrivateTagUpdater.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // Keys are plain strings and must match what the module provides exactly. The session is
        // requested under the IMContext key rather than the IMContext type name, and the cast
        // assumes that binding yields a IMContext.
        imContextBinding = (Binding<IMContext>)linker.requestBinding("com.alibaba.wukong.im.context.IMContext", MessagePrivateTagUpdater.class, getClass().getClassLoader());
        // The updater class is passed as the requirer of each dependency; the linker names it when
        // a binding cannot be satisfied.
        messageCacheBinding = (Binding<MessageCache>)linker.requestBinding("com.alibaba.wukong.im.message.MessageCache", MessagePrivateTagUpdater.class, getClass().getClassLoader());
        conversationCacheBinding = (Binding<ConversationCache>)linker.requestBinding("com.alibaba.wukong.im.conversation.ConversationCache", MessagePrivateTagUpdater.class, getClass().getClassLoader());
        conversationRpcBinding = (Binding<ConversationRpc>)linker.requestBinding("com.alibaba.wukong.im.conversation.ConversationRpc", MessagePrivateTagUpdater.class, getClass().getClassLoader());
        conversationEventPosterBinding = (Binding<ConversationEventPoster>)linker.requestBinding("com.alibaba.wukong.im.conversation.ConversationEventPoster", MessagePrivateTagUpdater.class, getClass().getClassLoader());
        messageEventPosterBinding = (Binding<MessageEventPoster>)linker.requestBinding("com.alibaba.wukong.im.message.MessageEventPoster", MessagePrivateTagUpdater.class, getClass().getClassLoader());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void getDependencies(Set getBindings, Set injectMembersBindings) {
        // Every dependency goes into the members set rather than getBindings, because all six are
        // delivered through field injection and the constructor takes no arguments.
        injectMembersBindings.add(imContextBinding);
        injectMembersBindings.add(messageCacheBinding);
        injectMembersBindings.add(conversationCacheBinding);
        injectMembersBindings.add(conversationRpcBinding);
        injectMembersBindings.add(conversationEventPosterBinding);
        injectMembersBindings.add(messageEventPosterBinding);
    }

    @Override
    public MessagePrivateTagUpdater get() {
        MessagePrivateTagUpdater result = new MessagePrivateTagUpdater();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(MessagePrivateTagUpdater object) {
        // The fields are protected rather than private so that this adapter, in the same package,
        // can assign them directly; each value comes from a binding linked in attach.
        object.mIMContext = imContextBinding.get();
        object.mMessageCache = messageCacheBinding.get();
        object.mConversationCache = conversationCacheBinding.get();
        object.mConversationRpc = conversationRpcBinding.get();
        object.mConversationEventPoster = conversationEventPosterBinding.get();
        object.mMessageEventPoster = messageEventPosterBinding.get();
    }
}
