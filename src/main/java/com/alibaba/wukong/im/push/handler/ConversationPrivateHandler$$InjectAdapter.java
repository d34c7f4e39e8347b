/*
 * Supplies Dagger with ConversationPrivateHandler instances. attach resolves the
 * ConversationPrivateUpdater binding and a members injector for the ReceiverMessageHandler base
 * class, and getDependencies reports both. get builds a handler and fills it through
 * injectMembers. attach has to run first, because both binding fields start null.
 */
package com.alibaba.wukong.im.push.handler;

import com.selrovel.idl.client.push.ReceiverMessageHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injection Adapter for ConversationPrivateHandler.
 */
public final class ConversationPrivateHandler$$InjectAdapter extends Binding<ConversationPrivateHandler>
        implements Provider<ConversationPrivateHandler>, MembersInjector<ConversationPrivateHandler> {
    private Binding<ConversationPrivateUpdater> conversationPrivateUpdaterBinding;
    private Binding<ReceiverMessageHandler> receiverMessageHandlerBinding;

    /**
     * The false flag makes this a non-singleton binding, so every get call returns a freshly
     * constructed handler.
     */
    public ConversationPrivateHandler$$InjectAdapter() {
        super("com.alibaba.wukong.im.push.handler.ConversationPrivateHandler",
              "members/com.alibaba.wukong.im.push.handler.ConversationPrivateHandler", false,
              ConversationPrivateHandler.class);
    }

    /**
     * Used internally to link bindings/providers together.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        conversationPrivateUpdaterBinding = (Binding<ConversationPrivateUpdater>) linker.requestBinding(
                "com.alibaba.wukong.im.push.handler.ConversationPrivateUpdater",
                ConversationPrivateHandler.class, getClass().getClassLoader());
        // The members/ key yields an injector for the base class's @Inject fields, which
        // injectMembers applies to this same handler object.
        receiverMessageHandlerBinding = (Binding<ReceiverMessageHandler>) linker.requestBinding(
                "members/com.selrovel.idl.client.push.ReceiverMessageHandler",
                ConversationPrivateHandler.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Used internally retrieve dependencies.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
            Set<Binding<?>> injectMembersBindings) {
        // Both bindings go into injectMembersBindings and none into getBindings, because
        // construction takes no arguments and every dependency arrives by field injection.
        injectMembersBindings.add(conversationPrivateUpdaterBinding);
        injectMembersBindings.add(receiverMessageHandlerBinding);
    }

    /**
     * Returns the fully provisioned instance.
     */
    @Override
    public ConversationPrivateHandler get() {
        ConversationPrivateHandler result = new ConversationPrivateHandler();
        injectMembers(result);
        return result;
    }

    /**
     * Injects any member fields on the given instance.
     */
    @Override
    public void injectMembers(ConversationPrivateHandler object) {
        // The subclass field is set first, then the base-class members; each call pulls the
        // updater anew from its binding.
        object.mConversationPrivateUpdater = conversationPrivateUpdaterBinding.get();
        receiverMessageHandlerBinding.injectMembers(object);
    }
}
