/*
 * Supplies ConversationCache objects to a Dagger 1 object graph and fills in their mConversationDB
 * field. The linker calls attach first to resolve the ConversationDB binding, and getDependencies
 * reports that binding as a members-injection dependency. get builds an instance with the
 * no-argument constructor and then runs injectMembers on it.
 */
package com.alibaba.wukong.im.conversation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ConversationCache$$InjectAdapter extends Binding<ConversationCache> implements MembersInjector<ConversationCache>, Provider<ConversationCache> {
  private Binding<ConversationDB> conversationDBBinding;

  public ConversationCache$$InjectAdapter() {
    // Registers both the provision key and the "members/" key, so one adapter serves direct
    // requests and member-only injection.
    super("com.alibaba.wukong.im.conversation.ConversationCache", "members/com.alibaba.wukong.im.conversation.ConversationCache", true, ConversationCache.class);
  }

  @Override
  public void attach(Linker linker) {
    conversationDBBinding = (Binding<ConversationDB>) linker.requestBinding("com.alibaba.wukong.im.conversation.ConversationDB", ConversationCache.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(conversationDBBinding);
  }

  @Override
  public ConversationCache get() {
    ConversationCache result = new ConversationCache();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ConversationCache object) {
    // Needs attach to have run first, because conversationDBBinding stays null until then.
    object.mConversationDB = conversationDBBinding.get();
  }

}
