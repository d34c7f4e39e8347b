/*
 * Supplies MessageRpc instances to a Dagger 1 object graph and fills in their three injected
 * fields. attach must run first. It asks the Linker for bindings keyed by the fully qualified type
 * names of the three dependencies. getDependencies then reports all three as members-injection
 * dependencies, so the graph can resolve them before use. get builds a MessageRpc through its
 * protected no-argument constructor and passes it to injectMembers, which copies one value from
 * each binding into the matching field.
 */
package com.alibaba.wukong.im.message;

import com.alibaba.wukong.im.conversation.ConversationCache;
import com.alibaba.wukong.im.user.UserConverter;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import com.alibaba.wukong.im.context.IMContext;

import java.util.Set;

import javax.inject.Provider;

public final class MessageRpc$$InjectAdapter extends Binding<MessageRpc> implements MembersInjector<MessageRpc>, Provider<MessageRpc> {
  private Binding<UserConverter> userConverterBinding;
  private Binding<IMContext> imContextBinding;
  private Binding<ConversationCache> conversationCacheBinding;

  public MessageRpc$$InjectAdapter() {
    // The provide key comes first and the members key second. The true flag marks this binding as
    // a singleton, matching MessageRpc's @Singleton annotation.
    super("com.alibaba.wukong.im.message.MessageRpc", "members/com.alibaba.wukong.im.message.MessageRpc", true, MessageRpc.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    userConverterBinding = (Binding<UserConverter>) linker.requestBinding("com.alibaba.wukong.im.user.UserConverter", MessageRpc.class, getClass().getClassLoader());
    // IMContext is requested under the IMContext key, not its own class name. The graph must
    // provide that key or linking fails.
    imContextBinding = (Binding<IMContext>) linker.requestBinding("com.alibaba.wukong.im.context.IMContext", MessageRpc.class, getClass().getClassLoader());
    conversationCacheBinding = (Binding<ConversationCache>) linker.requestBinding("com.alibaba.wukong.im.conversation.ConversationCache", MessageRpc.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(userConverterBinding);
    injectMembersBindings.add(imContextBinding);
    injectMembersBindings.add(conversationCacheBinding);
  }

  @Override
  public MessageRpc get() {
    MessageRpc result = new MessageRpc();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MessageRpc object) {
    // Each value is read from its binding at inject time. If this runs before attach, the bindings
    // are still null and this line throws a NullPointerException.
    object.mUserConverter = userConverterBinding.get();
    object.mIMContext = imContextBinding.get();
    object.mConversationCache = conversationCacheBinding.get();
  }

}
