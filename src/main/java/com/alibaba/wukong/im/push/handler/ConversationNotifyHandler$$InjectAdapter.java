/*
 * Supplies Dagger with ConversationNotifyHandler instances. attach resolves two bindings through
 * the Linker, and getDependencies reports both as members-injection dependencies. get then
 * constructs a handler and fills it through injectMembers. attach must run before get or
 * injectMembers, because both binding fields hold null until then.
 */
package com.alibaba.wukong.im.push.handler;

import com.selrovel.idl.client.push.ReceiverMessageHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injection Adapter for ConversationNotifyHandler.
 */
public final class ConversationNotifyHandler$$InjectAdapter extends Binding<ConversationNotifyHandler>
        implements Provider<ConversationNotifyHandler>, MembersInjector<ConversationNotifyHandler> {
    private Binding<ConversationInfoUpdater> conversationInfoUpdaterBinding;
    private Binding<ReceiverMessageHandler> receiverMessageHandlerBinding;

    /**
     * Registers the provide key and the members key for ConversationNotifyHandler. The false
     * argument marks the binding as not singleton, so each get call builds a new handler.
     */
    public ConversationNotifyHandler$$InjectAdapter() {
        super("com.alibaba.wukong.im.push.handler.ConversationNotifyHandler",
              "members/com.alibaba.wukong.im.push.handler.ConversationNotifyHandler", false,
              ConversationNotifyHandler.class);
    }

    /**
     * Used internally to link bindings/providers together.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        conversationInfoUpdaterBinding = (Binding<ConversationInfoUpdater>) linker.requestBinding(
                "com.alibaba.wukong.im.push.handler.ConversationInfoUpdater",
                ConversationNotifyHandler.class, getClass().getClassLoader());
        // The members/ key asks for a members injector of the ReceiverMessageHandler base class
        // rather than an instance, so the base class's own @Inject fields are filled on this same
        // handler.
        receiverMessageHandlerBinding = (Binding<ReceiverMessageHandler>) linker.requestBinding(
                "members/com.selrovel.idl.client.push.ReceiverMessageHandler",
                ConversationNotifyHandler.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Used internally retrieve dependencies.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
            Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(conversationInfoUpdaterBinding);
        injectMembersBindings.add(receiverMessageHandlerBinding);
    }

    /**
     * Returns the fully provisioned instance.
     */
    @Override
    public ConversationNotifyHandler get() {
        ConversationNotifyHandler result = new ConversationNotifyHandler();
        injectMembers(result);
        return result;
    }

    /**
     * Injects any member fields on the given instance.
     */
    @Override
    public void injectMembers(ConversationNotifyHandler object) {
        // The updater is pulled from its binding on every injection; whether that yields a shared
        // object depends on how that binding is scoped.
        object.mConversationInfoUpdater = conversationInfoUpdaterBinding.get();
        receiverMessageHandlerBinding.injectMembers(object);
    }
}
