/*
 * Supplies Dagger with the single ConversationPrivateUpdater. attach resolves its four
 * collaborators (context, cache, RPC client and event poster), and getDependencies reports them
 * for members injection. get constructs the updater and assigns each field from its binding.
 * Unlike the handler adapters, it requests no base-class members injector, because the updater
 * declares no superclass. attach must precede get.
 */
package com.alibaba.wukong.im.push.handler;

import com.alibaba.wukong.im.conversation.ConversationCache;
import com.alibaba.wukong.im.conversation.ConversationEventPoster;
import com.alibaba.wukong.im.conversation.ConversationRpc;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import com.alibaba.wukong.im.context.IMContext;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injection Adapter for ConversationPrivateUpdater.
 */
public final class ConversationPrivateUpdater$$InjectAdapter extends Binding<ConversationPrivateUpdater>
        implements Provider<ConversationPrivateUpdater>, MembersInjector<ConversationPrivateUpdater> {
    private Binding<IMContext> imContextBinding;
    private Binding<ConversationRpc> conversationRpcBinding;
    private Binding<ConversationCache> conversationCacheBinding;
    private Binding<ConversationEventPoster> conversationEventPosterBinding;

    public ConversationPrivateUpdater$$InjectAdapter() {
        super("com.alibaba.wukong.im.push.handler.ConversationPrivateUpdater",
              "members/com.alibaba.wukong.im.push.handler.ConversationPrivateUpdater", true,
              ConversationPrivateUpdater.class);
    }

    /**
     * Used internally to link bindings/providers together.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // The session field is resolved under the IMContext key. Whatever is bound there is
        // assigned to a IMContext field, so a different type throws ClassCastException in
        // injectMembers.
        imContextBinding = (Binding<IMContext>) linker.requestBinding(
                "com.alibaba.wukong.im.context.IMContext", ConversationPrivateUpdater.class,
                getClass().getClassLoader());
        // Each key is a fully qualified class name, so the module graph must provide these exact
        // types.
        conversationCacheBinding = (Binding<ConversationCache>) linker.requestBinding(
                "com.alibaba.wukong.im.conversation.ConversationCache",
                ConversationPrivateUpdater.class, getClass().getClassLoader());
        conversationRpcBinding = (Binding<ConversationRpc>) linker.requestBinding(
                "com.alibaba.wukong.im.conversation.ConversationRpc",
                ConversationPrivateUpdater.class, getClass().getClassLoader());
        conversationEventPosterBinding = (Binding<ConversationEventPoster>) linker
                .requestBinding(
                        "com.alibaba.wukong.im.conversation.ConversationEventPoster",
                        ConversationPrivateUpdater.class,
                        getClass().getClassLoader());
    }

    /**
     * Used internally retrieve dependencies.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
            Set<Binding<?>> injectMembersBindings) {
        // Every collaborator is a field dependency; getBindings stays empty because the
        // no-argument constructor needs nothing.
        injectMembersBindings.add(imContextBinding);
        injectMembersBindings.add(conversationCacheBinding);
        injectMembersBindings.add(conversationRpcBinding);
        injectMembersBindings.add(conversationEventPosterBinding);
    }

    /**
     * Returns the fully provisioned instance.
     */
    @Override
    public ConversationPrivateUpdater get() {
        // The updater is built with the implicit no-argument constructor, and all of its state
        // comes from injectMembers.
        ConversationPrivateUpdater result = new ConversationPrivateUpdater();
        injectMembers(result);
        return result;
    }

    /**
     * Injects any member fields on the given instance.
     */
    @Override
    public void injectMembers(ConversationPrivateUpdater object) {
        // All four fields are assigned before the updater is returned. handleUpdate dereferences
        // mIMContext at once and the other three inside the task, so each must be set.
        object.mIMContext = imContextBinding.get();
        object.mConversationCache = conversationCacheBinding.get();
        object.mConversationRpc = conversationRpcBinding.get();
        object.mConversationEventPoster = conversationEventPosterBinding.get();
    }
}
