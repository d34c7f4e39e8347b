/*
 * Lets Dagger build EventPoster as a singleton through its constructor, which takes the Context
 * bound under the wukongim name; it implements no MembersInjector, so no fields are injected
 * afterwards.
 */
package com.alibaba.wukong.im.base;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import com.alibaba.wukong.im.base.EventPoster;

import java.util.Set;

import javax.inject.Provider;

public final class EventPoster$$InjectAdapter extends Binding<EventPoster> implements Provider<EventPoster> {
  private Binding<Context> context;

  public EventPoster$$InjectAdapter() {
    super("com.alibaba.wukong.im.base.EventPoster", "members/com.alibaba.wukong.im.base.EventPoster", true, EventPoster.class);
  }

  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("@javax.inject.Named(value=wukongim)/android.content.Context", EventPoster.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The named Context is needed only for construction, so injectMembersBindings is left empty.
    getBindings.add(context);
  }

  @Override
  public EventPoster get() {
    EventPoster result = new EventPoster(context.get());
    return result;
  }

}
