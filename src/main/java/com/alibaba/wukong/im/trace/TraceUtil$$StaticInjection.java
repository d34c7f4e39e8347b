package com.alibaba.wukong.im.trace;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import image.UserSession;

/**
 * Sets TraceUtil.sIMContext. attach must run before inject, or the binding is null.
 */
public final class TraceUtil$$StaticInjection extends StaticInjection {
  private Binding<UserSession> sIMContext;

  @Override public void attach(Linker linker) {
    // The key names IMContext, while the field is a UserSession.
    sIMContext = (Binding<UserSession>) linker.requestBinding("com.alibaba.wukong.im.context.IMContext", TraceUtil.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    TraceUtil.sIMContext = sIMContext.get();
  }
}
