/*
 * Lets Dagger create and inject MessageCache: attach asks the Linker for the MessageDs and
 * ConversationCache bindings, getDependencies reports them as member-injection dependencies, and
 * get builds an instance with the no-argument constructor and then fills both fields through
 * injectMembers. attach has to run before get or injectMembers, because both binding fields stay
 * null until then.
 */
package com.alibaba.wukong.im.message;

import com.alibaba.wukong.im.conversation.ConversationCache;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injection adapter for {@link MessageCache}.
 */
public final class MessageCache$$InjectAdapter
        extends Binding<MessageCache>
        implements MembersInjector<MessageCache>, Provider<MessageCache> {

    private Binding<MessageDs> messageDsBinding;
    private Binding<ConversationCache> conversationCacheBinding;

    public MessageCache$$InjectAdapter() {
        // The true argument marks the binding as a singleton, matching the @Singleton on
        // MessageCache.
        super("com.alibaba.wukong.im.message.MessageCache", "members/com.alibaba.wukong.im.message.MessageCache", true, MessageCache.class);
    }
    /**
     * Used internally to link bindings/providers together.
     */
    @Override
    public void attach(Linker linker) {
        messageDsBinding = (Binding<MessageDs>) linker.requestBinding("com.alibaba.wukong.im.message.MessageDs", MessageCache.class, getClass().getClassLoader());
        conversationCacheBinding = (Binding<ConversationCache>) linker.requestBinding("com.alibaba.wukong.im.conversation.ConversationCache", MessageCache.class, getClass().getClassLoader());
    }

    /**
     * Used internally to collect dependencies.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(messageDsBinding);
        injectMembersBindings.add(conversationCacheBinding);
    }

    @Override
    public MessageCache get() {
        MessageCache result = new MessageCache();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(MessageCache object) {
        // Every MessageCache method uses these two fields directly, so both must be set before any
        // cache method runs.
        object.mMessageDs = messageDsBinding.get();
        object.mConversationCache = conversationCacheBinding.get();
    }

}
