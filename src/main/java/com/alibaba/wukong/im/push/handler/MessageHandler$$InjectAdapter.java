/*
 * Supplies Dagger with MessageHandler instances. attach resolves seven collaborator bindings plus
 * a members injector for the ReceiverMessageHandler base class, and getDependencies reports all
 * eight as members-injection dependencies. get builds a handler and fills it through
 * injectMembers. The binding fields hold null until attach runs, so the Linker must call attach
 * before get or injectMembers.
 */
package com.alibaba.wukong.im.push.handler;

import com.alibaba.wukong.im.conversation.ConversationCache;
import com.alibaba.wukong.im.conversation.ConversationEventPoster;
import com.alibaba.wukong.im.conversation.ConversationRpc;
import com.alibaba.wukong.im.message.MessageCache;
import com.alibaba.wukong.im.message.MessageEventPoster;
import com.alibaba.wukong.im.user.UserConverter;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import com.alibaba.wukong.im.context.IMContext;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injection Adapter for MessageHandler.
 */
public final class MessageHandler$$InjectAdapter extends Binding<MessageHandler> implements Provider<MessageHandler>,
        MembersInjector<MessageHandler> {
    private Binding<IMContext> imContextBinding;
    private Binding<UserConverter> userConverterBinding;
    private Binding<ConversationRpc> conversationRpcBinding;
    private Binding<ConversationCache> conversationCacheBinding;
    private Binding<MessageCache> messageCacheBinding;
    private Binding<ConversationEventPoster> conversationEventPosterBinding;
    private Binding<MessageEventPoster> messageEventPosterBinding;
    private Binding<ReceiverMessageHandler> receiverMessageHandlerBinding;

    /**
     * The false flag leaves this binding unscoped, so each get call constructs and injects a new
     * handler.
     */
    public MessageHandler$$InjectAdapter() {
        super("com.alibaba.wukong.im.push.handler.MessageHandler",
                "members/com.alibaba.wukong.im.push.handler.MessageHandler", false,
                MessageHandler.class);
    }

    /**
     * Used internally to link bindings/providers together.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Keys are fully qualified class names; the request order here differs from the field
        // declaration order, but only the key identifies each binding.
        conversationCacheBinding = (Binding<ConversationCache>) linker.requestBinding(
                "com.alibaba.wukong.im.conversation.ConversationCache",
                MessageHandler.class, getClass().getClassLoader());
        messageCacheBinding = (Binding<MessageCache>) linker.requestBinding(
                "com.alibaba.wukong.im.message.MessageCache", MessageHandler.class,
                getClass().getClassLoader());
        // The session field is resolved under the IMContext key, so whatever is bound there must
        // be a IMContext or injectMembers throws ClassCastException.
        imContextBinding = (Binding<IMContext>) linker.requestBinding(
                "com.alibaba.wukong.im.context.IMContext", MessageHandler.class,
                getClass().getClassLoader());
        conversationRpcBinding = (Binding<ConversationRpc>) linker.requestBinding(
                "com.alibaba.wukong.im.conversation.ConversationRpc", MessageHandler.class,
                getClass().getClassLoader());
        userConverterBinding = (Binding<UserConverter>) linker.requestBinding(
                "com.alibaba.wukong.im.user.UserConverter", MessageHandler.class, getClass()
                        .getClassLoader());
        conversationEventPosterBinding = (Binding<ConversationEventPoster>) linker.requestBinding(
                "com.alibaba.wukong.im.conversation.ConversationEventPoster",
                MessageHandler.class,
                getClass().getClassLoader());
        messageEventPosterBinding = (Binding<MessageEventPoster>) linker.requestBinding(
                "com.alibaba.wukong.im.message.MessageEventPoster", MessageHandler.class,
                getClass().getClassLoader());
        // The members/ key, together with the trailing flags, asks for an injector of the base
        // class's fields rather than a provider of a ReceiverMessageHandler instance;
        // injectMembers applies it to the same object.
        receiverMessageHandlerBinding = (Binding<ReceiverMessageHandler>) linker.requestBinding(
                "members/com.selrovel.idl.client.push.ReceiverMessageHandler",
                MessageHandler.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Used internally retrieve dependencies.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
            Set<Binding<?>> injectMembersBindings) {
        // getBindings is left empty because the constructor takes no parameters; every dependency,
        // the base-class injector included, is a field dependency.
        injectMembersBindings.add(conversationCacheBinding);
        injectMembersBindings.add(messageCacheBinding);
        injectMembersBindings.add(imContextBinding);
        injectMembersBindings.add(conversationRpcBinding);
        injectMembersBindings.add(userConverterBinding);
        injectMembersBindings.add(conversationEventPosterBinding);
        injectMembersBindings.add(messageEventPosterBinding);
        injectMembersBindings.add(receiverMessageHandlerBinding);
    }

    /**
     * Returns the fully provisioned instance.
     */
    @Override
    public MessageHandler get() {
        // The protected constructor is reachable because this adapter shares the handler's
        // package.
        MessageHandler result = new MessageHandler();
        injectMembers(result);
        return result;
    }

    /**
     * Injects any member fields on the given instance.
     */
    @Override
    public void injectMembers(MessageHandler object) {
        // All seven fields are set before the base-class injector runs. handleMessage reads
        // mConversationCache and mIMContext directly, and the caches, posters and user converter
        // inside its task, so none may be left unset.
        object.mConversationCache = conversationCacheBinding.get();
        object.mMessageCache = messageCacheBinding.get();
        object.mIMContext = imContextBinding.get();
        object.mConversationRpc = conversationRpcBinding.get();
        object.mUserConverter = userConverterBinding.get();
        object.mConversationEventPoster = conversationEventPosterBinding.get();
        object.mMessageEventPoster = messageEventPosterBinding.get();
        // Base-class fields are injected last, onto this same handler object.
        receiverMessageHandlerBinding.injectMembers(object);
    }
}
