/*
 * Sets MessageServiceImpl's static ConversationEventPoster field from the graph. attach looks up
 * the binding by type name, and inject, which must run after attach, assigns the value once for
 * the whole class.
 */
package com.alibaba.wukong.im.message;

import com.alibaba.wukong.im.conversation.ConversationEventPoster;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class MessageServiceImpl$$StaticInjection extends StaticInjection {
  private Binding<ConversationEventPoster> conversationEventPosterBinding;

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    conversationEventPosterBinding = (Binding<ConversationEventPoster>) linker.requestBinding("com.alibaba.wukong.im.conversation.ConversationEventPoster", MessageServiceImpl.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    MessageServiceImpl.mConversationEventPoster = conversationEventPosterBinding.get();
  }
}
