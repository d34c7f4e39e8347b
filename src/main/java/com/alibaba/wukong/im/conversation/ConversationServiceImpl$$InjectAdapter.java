/*
 * Makes ConversationServiceImpl available through Dagger's binding API and fills its six injected
 * fields. attach asks the Linker for one binding per dependency, each looked up by a type-name
 * key. getDependencies reports those bindings as members-injection dependencies. get creates the
 * service with its no-argument constructor and then calls injectMembers, which copies each
 * binding's value into the matching field. attach must run before get or injectMembers, because
 * until then every binding field is null.
 */
package com.alibaba.wukong.im.conversation;

import com.alibaba.wukong.im.message.MessageCache;
import com.alibaba.wukong.im.utils.PrefsTools;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import com.alibaba.wukong.im.context.IMContext;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Dagger Injector for the ConversationServiceImpl.
 */
public final class ConversationServiceImpl$$InjectAdapter extends Binding<ConversationServiceImpl>
    implements MembersInjector<ConversationServiceImpl>, Provider<ConversationServiceImpl> {

    /**
     * Each binding stays null until attach assigns it, and injectMembers reads all six.
     */
    private Binding<ConversationRpc> conversationRpcBinding;
    private Binding<MessageCache> messageCacheBinding;
    private Binding<PrefsTools> prefsToolsBinding;
    private Binding<IMContext> imContextBinding;
    private Binding<ConversationCache> conversationCacheBinding;
    private Binding<ConversationEventPoster> conversationEventPosterBinding;

    public ConversationServiceImpl$$InjectAdapter() {
        // The first key provides the service and the second injects its members; true marks the
        // binding as a singleton, matching the @Singleton annotation on the service.
        super("com.alibaba.wukong.im.conversation.ConversationServiceImpl", "members/com.alibaba.wukong.im.conversation.ConversationServiceImpl", true, ConversationServiceImpl.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Each lookup names ConversationServiceImpl as the requester, and the class loader lets
        // the linker resolve the key.
        conversationRpcBinding = (Binding<ConversationRpc>) linker.requestBinding("com.alibaba.wukong.im.conversation.ConversationRpc", ConversationServiceImpl.class, getClass().getClassLoader());
        messageCacheBinding = (Binding<MessageCache>) linker.requestBinding("com.alibaba.wukong.im.message.MessageCache", ConversationServiceImpl.class, getClass().getClassLoader());
        prefsToolsBinding = (Binding<PrefsTools>) linker.requestBinding("com.alibaba.wukong.im.utils.PrefsTools", ConversationServiceImpl.class, getClass().getClassLoader());
        // The IMContext field is bound under the key "com.alibaba.wukong.im.context.IMContext",
        // so a provider must exist under that name, not under IMContext's own.
        imContextBinding = (Binding<IMContext>) linker.requestBinding("com.alibaba.wukong.im.context.IMContext", ConversationServiceImpl.class, getClass().getClassLoader());
        conversationCacheBinding = (Binding<ConversationCache>) linker.requestBinding("com.alibaba.wukong.im.conversation.ConversationCache", ConversationServiceImpl.class, getClass().getClassLoader());
        conversationEventPosterBinding = (Binding<ConversationEventPoster>) linker.requestBinding("com.alibaba.wukong.im.conversation.ConversationEventPoster", ConversationServiceImpl.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // None of the bindings is added to getBindings, because the service is built with a
        // no-argument constructor and all six are field dependencies.
        injectMembersBindings.add(conversationRpcBinding);
        injectMembersBindings.add(messageCacheBinding);
        injectMembersBindings.add(prefsToolsBinding);
        injectMembersBindings.add(imContextBinding);
        injectMembersBindings.add(conversationCacheBinding);
        injectMembersBindings.add(conversationEventPosterBinding);
    }

    @Override
    public ConversationServiceImpl get() {
        // Construction and injection happen together, so get never returns an instance whose
        // fields are still unset.
        ConversationServiceImpl result = new ConversationServiceImpl();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(ConversationServiceImpl object) {
        // The field order does not matter; each field comes only from its own binding.
        object.mConversationRpc = conversationRpcBinding.get();
        object.mMessageCache = messageCacheBinding.get();
        object.mPrefsTools = prefsToolsBinding.get();
        object.mIMContext = imContextBinding.get();
        object.mConversationCache = conversationCacheBinding.get();
        object.mConversationEventPoster = conversationEventPosterBinding.get();
    }

}
