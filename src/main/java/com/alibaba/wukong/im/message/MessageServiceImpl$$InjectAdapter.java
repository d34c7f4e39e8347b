/*
 * Supplies MessageServiceImpl to a Dagger 1 graph and sets its five instance fields. attach looks
 * up one binding per injected instance field by fully qualified type name. getDependencies reports
 * these bindings as members-injection dependencies. get creates the service through its implicit
 * no-argument constructor and fills the fields through injectMembers. The static
 * ConversationEventPoster field is not set here; MessageServiceImpl$$StaticInjection handles it.
 */
package com.alibaba.wukong.im.message;

import com.alibaba.wukong.im.conversation.ConversationCache;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import com.alibaba.wukong.im.context.IMContext;

import java.util.Set;

import javax.inject.Provider;

public final class MessageServiceImpl$$InjectAdapter extends Binding<MessageServiceImpl> implements MembersInjector<MessageServiceImpl>, Provider<MessageServiceImpl> {
  private Binding<IMContext> imContextBinding;
  private Binding<MessageCache> messageCacheBinding;
  private Binding<ConversationCache> conversationCacheBinding;
  private Binding<MessageRpc> messageRpcBinding;
  private Binding<MessageEventPoster> messageEventPosterBinding;

  public MessageServiceImpl$$InjectAdapter() {
    // The singleton flag is true, matching the class's @Singleton annotation.
    super("com.alibaba.wukong.im.message.MessageServiceImpl", "members/com.alibaba.wukong.im.message.MessageServiceImpl", true, MessageServiceImpl.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // IMContext is bound under the IMContext key, the same key MessageRpc's adapter uses, so
    // both share one provider.
    imContextBinding = (Binding<IMContext>) linker.requestBinding("com.alibaba.wukong.im.context.IMContext", MessageServiceImpl.class, getClass().getClassLoader());
    messageCacheBinding = (Binding<MessageCache>) linker.requestBinding("com.alibaba.wukong.im.message.MessageCache", MessageServiceImpl.class, getClass().getClassLoader());
    conversationCacheBinding = (Binding<ConversationCache>) linker.requestBinding("com.alibaba.wukong.im.conversation.ConversationCache", MessageServiceImpl.class, getClass().getClassLoader());
    // MessageRpc is obtained through its own binding, whose adapter creates it and fills its three
    // fields.
    messageRpcBinding = (Binding<MessageRpc>) linker.requestBinding("com.alibaba.wukong.im.message.MessageRpc", MessageServiceImpl.class, getClass().getClassLoader());
    messageEventPosterBinding = (Binding<MessageEventPoster>) linker.requestBinding("com.alibaba.wukong.im.message.MessageEventPoster", MessageServiceImpl.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(imContextBinding);
    injectMembersBindings.add(messageCacheBinding);
    injectMembersBindings.add(conversationCacheBinding);
    injectMembersBindings.add(messageRpcBinding);
    injectMembersBindings.add(messageEventPosterBinding);
  }

  @Override
  public MessageServiceImpl get() {
    MessageServiceImpl result = new MessageServiceImpl();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MessageServiceImpl object) {
    // Fields are filled in the same order attach requested them. Any binding left unattached
    // throws a NullPointerException here.
    object.mIMContext = imContextBinding.get();
    object.mMessageCache = messageCacheBinding.get();
    object.mConversationCache = conversationCacheBinding.get();
    object.mMessageRpc = messageRpcBinding.get();
    object.mMessageEventPoster = messageEventPosterBinding.get();
  }

}
