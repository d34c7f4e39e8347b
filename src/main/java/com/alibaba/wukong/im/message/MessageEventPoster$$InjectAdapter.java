/*
 * Builds and fills MessageEventPoster instances for the Dagger 1 object graph. attach must run
 * first so the linker can supply the EventPoster binding. After that, get, createInstance and
 * injectMembers each create or fill an instance by setting its mEventPoster field from that
 * binding.
 */
package com.alibaba.wukong.im.message;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import com.alibaba.wukong.im.base.EventPoster;

import java.util.Set;

import javax.inject.Provider;

/**
 * Members injection adapter of MessageEventPoster
 */
public final class MessageEventPoster$$InjectAdapter extends Binding<MessageEventPoster> implements MembersInjector<MessageEventPoster>, Provider<MessageEventPoster> {
  private Binding<EventPoster> eventPosterBinding;

  @Override
  public MessageEventPoster get() {
    MessageEventPoster result = new MessageEventPoster();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MessageEventPoster object) {
    injectFields(object);
  }

  public MessageEventPoster$$InjectAdapter() {
    // The true flag registers this binding as a singleton, in line with the class's @Singleton
    // annotation.
    super("com.alibaba.wukong.im.message.MessageEventPoster", "members/com.alibaba.wukong.im.message.MessageEventPoster", true, MessageEventPoster.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    eventPosterBinding = (Binding<EventPoster>) linker.requestBinding("com.alibaba.wukong.im.base.EventPoster", MessageEventPoster.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed only as a members-injection dependency, because the constructor takes no arguments.
    injectMembersBindings.add(eventPosterBinding);
  }

  public MessageEventPoster createInstance() {
    MessageEventPoster result = new MessageEventPoster();
    injectFields(result);
    return result;
  }

  public void injectFields(MessageEventPoster injectMembers) {
    // Throws NullPointerException if attach has not run yet.
    injectMembers.mEventPoster = eventPosterBinding.get();
  }
}
