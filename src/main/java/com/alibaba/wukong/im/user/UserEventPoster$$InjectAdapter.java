/*
 * Dagger binding that creates UserEventPoster and sets its EventPoster field. attach resolves the
 * EventPoster binding through the linker. get builds the object with its no-argument constructor
 * and then calls injectMembers, which reads that binding, so attach must come first.
 * getDependencies lists the binding under members injection.
 */
package com.alibaba.wukong.im.user;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import com.alibaba.wukong.im.base.EventPoster;

import java.util.Set;

import javax.inject.Provider;

@SuppressWarnings("all")
public final class UserEventPoster$$InjectAdapter extends Binding<UserEventPoster> implements MembersInjector<UserEventPoster>, Provider<UserEventPoster> {
  private Binding<EventPoster> eventPosterBinding;

  public UserEventPoster$$InjectAdapter() {
    // Passes the provide key, the members key, the singleton flag set to true, and UserEventPoster
    // as the requiring class.
    super("com.alibaba.wukong.im.user.UserEventPoster", "members/com.alibaba.wukong.im.user.UserEventPoster", true, UserEventPoster.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    eventPosterBinding = (Binding<EventPoster>) linker.requestBinding("com.alibaba.wukong.im.base.EventPoster", UserEventPoster.class, getClass().getClassLoader());
  }

  /**
   * Used internally to gather dependencies at run time.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(eventPosterBinding);
  }

  @Override
  public UserEventPoster get() {
    UserEventPoster result = new UserEventPoster();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(UserEventPoster object) {
    object.mEventPoster = eventPosterBinding.get();
  }

}
