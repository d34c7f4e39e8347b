/*
 * Builds the singleton ConversationInfoUpdater for a Dagger graph and injects its five
 * collaborators. attach resolves the IMContext, conversation cache, message cache, conversation
 * RPC and conversation event poster by key, and getDependencies reports them as members-injection
 * dependencies. get constructs the updater and hands it to injectMembers, which assigns each field
 * from its binding. Unlike the handler adapters, no superclass members binding is requested,
 * because ConversationInfoUpdater declares no superclass. attach must be called before get, since
 * the binding fields are null until then.
 */
package com.alibaba.wukong.im.push.handler;

import com.alibaba.wukong.im.conversation.ConversationCache;
import com.alibaba.wukong.im.conversation.ConversationEventPoster;
import com.alibaba.wukong.im.conversation.ConversationRpc;
import com.alibaba.wukong.im.message.MessageCache;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import com.alibaba.wukong.im.context.IMContext;

import java.util.Set;

import javax.inject.Provider;

public  final class ConversationInfoUpdater$$InjectAdapter extends Binding<ConversationInfoUpdater> implements MembersInjector<ConversationInfoUpdater>, Provider<ConversationInfoUpdater> {
  private Binding<IMContext> imContextBinding;
  private Binding<ConversationRpc> conversationRpcBinding;
  private Binding<ConversationCache> conversationCacheBinding;
  private Binding<MessageCache> messageCacheBinding;
  private Binding<ConversationEventPoster> conversationEventPosterBinding;

  public ConversationInfoUpdater$$InjectAdapter() {
    // The true flag makes this a singleton binding, in line with @Singleton on the class, so users
    // of the graph share one updater.
    super("com.alibaba.wukong.im.push.handler.ConversationInfoUpdater", "members/com.alibaba.wukong.im.push.handler.ConversationInfoUpdater", true, ConversationInfoUpdater.class);
  }
  
  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // These requests follow a different order from the field declarations, which is fine because
    // each key resolves on its own. IMContext is requested under this key string, which must
    // match its provider's key.
    imContextBinding = (Binding<IMContext>) linker.requestBinding("com.alibaba.wukong.im.context.IMContext", ConversationInfoUpdater.class, getClass().getClassLoader());
    conversationCacheBinding = (Binding<ConversationCache>) linker.requestBinding("com.alibaba.wukong.im.conversation.ConversationCache", ConversationInfoUpdater.class, getClass().getClassLoader());
    messageCacheBinding = (Binding<MessageCache>) linker.requestBinding("com.alibaba.wukong.im.message.MessageCache", ConversationInfoUpdater.class, getClass().getClassLoader());
    conversationRpcBinding = (Binding<ConversationRpc>) linker.requestBinding("com.alibaba.wukong.im.conversation.ConversationRpc", ConversationInfoUpdater.class, getClass().getClassLoader());
    conversationEventPosterBinding = (Binding<ConversationEventPoster>) linker.requestBinding("com.alibaba.wukong.im.conversation.ConversationEventPoster", ConversationInfoUpdater.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(imContextBinding);
    injectMembersBindings.add(conversationCacheBinding);
    injectMembersBindings.add(messageCacheBinding);
    injectMembersBindings.add(conversationRpcBinding);
    injectMembersBindings.add(conversationEventPosterBinding);
  }

  @Override
  public ConversationInfoUpdater get() {
    ConversationInfoUpdater result = new ConversationInfoUpdater();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ConversationInfoUpdater object) {
    // Each get is called at injection time, so the collaborators' bindings must already be linked;
    // fields are assigned in the same order as in attach.
    object.mIMContext = imContextBinding.get();
    object.mConversationCache = conversationCacheBinding.get();
    object.mMessageCache = messageCacheBinding.get();
    object.mConversationRpc = conversationRpcBinding.get();
    object.mConversationEventPoster = conversationEventPosterBinding.get();
  }

}
