/*
 * Fills MessageImpl's static collaborator fields from the Dagger object graph. attach asks the
 * linker for one binding per dependency, keyed by the fully qualified type name and recording
 * MessageImpl as the class that requires it. inject then reads each binding with get() and assigns
 * the result to the matching static field. attach must run before inject, because inject
 * dereferences every binding field. Because the targets are static, one injection serves every
 * MessageImpl instance.
 */
package com.alibaba.wukong.im.message;

import com.alibaba.wukong.im.conversation.ConversationCache;
import com.alibaba.wukong.im.conversation.ConversationEventPoster;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import com.alibaba.wukong.im.context.IMContext;

public final class MessageImpl$$StaticInjection extends StaticInjection {

	public MessageImpl$$StaticInjection() {
    }
    
    /**
     * One binding per static field of MessageImpl; all of them stay null until attach has run.
     */
    private Binding<ConversationCache> conversationCacheBinding;
    private Binding<MessageCache> messageCacheBinding;
    private Binding<MessageRpc> messageRpcBinding;
    private Binding<ConversationEventPoster> conversationEventPosterBinding;
    private Binding<MessageEventPoster> messageEventPosterBinding;
    private Binding<MessageMediaSender> messageMediaSenderBinding;
    private Binding<MessageReadTask> messageReadTaskBinding;
    private Binding<IMContext> sIMContext;

    @Override
    public void attach(Linker linker) {
    	// Each key string must match the binding name in the graph exactly, and the unchecked cast
    	// relies on the binding for that key producing the named type.
    	sIMContext = (Binding<IMContext>) linker.requestBinding("com.alibaba.wukong.im.context.IMContext", MessageImpl.class, getClass().getClassLoader());
        
        messageRpcBinding = (Binding<MessageRpc>) linker.requestBinding("com.alibaba.wukong.im.message.MessageRpc", MessageImpl.class, getClass().getClassLoader());
        messageCacheBinding = (Binding<MessageCache>) linker.requestBinding("com.alibaba.wukong.im.message.MessageCache", MessageImpl.class, getClass().getClassLoader());
        conversationCacheBinding = (Binding<ConversationCache>) linker.requestBinding("com.alibaba.wukong.im.conversation.ConversationCache", MessageImpl.class, getClass().getClassLoader());
        messageMediaSenderBinding = (Binding<MessageMediaSender>) linker.requestBinding("com.alibaba.wukong.im.message.MessageMediaSender", MessageImpl.class, getClass().getClassLoader());
        messageReadTaskBinding = (Binding<MessageReadTask>) linker.requestBinding("com.alibaba.wukong.im.message.MessageReadTask", MessageImpl.class, getClass().getClassLoader());
        conversationEventPosterBinding = (Binding<ConversationEventPoster>) linker.requestBinding("com.alibaba.wukong.im.conversation.ConversationEventPoster", MessageImpl.class, getClass().getClassLoader());
        messageEventPosterBinding = (Binding<MessageEventPoster>) linker.requestBinding("com.alibaba.wukong.im.message.MessageEventPoster", MessageImpl.class, getClass().getClassLoader());
    }

    @Override
    public void inject() {
    	// Overwrites the shared static fields each time it runs, so every existing and future
    	// MessageImpl sees the new collaborators at once.
    	MessageImpl.sIMContext = sIMContext.get();
        MessageImpl.sMessageRpc = messageRpcBinding.get();
        MessageImpl.sMessageCache = messageCacheBinding.get();
        MessageImpl.sConversationCache = conversationCacheBinding.get();
        MessageImpl.sMessageMediaSender = messageMediaSenderBinding.get();
        MessageImpl.sMessageReadTask = messageReadTaskBinding.get();
        MessageImpl.sConversationEventPoster = conversationEventPosterBinding.get();
        MessageImpl.sMessageEventPoster = messageEventPosterBinding.get();
    }
}
