/*
 * Fills AppStatusTracker's static IMContext field: attach resolves the IMContext binding from the
 * linker, and inject, which needs attach to have run first, copies that binding's instance into
 * the static field.
 */
package com.alibaba.wukong.im.base;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import com.alibaba.wukong.im.context.IMContext;

public final class AppStatusTracker$$StaticInjection extends StaticInjection {
  private Binding<IMContext> sIMContext;

  @Override
  public void attach(Linker linker) {
    sIMContext = (Binding<IMContext>) linker.requestBinding("com.alibaba.wukong.im.context.IMContext", com.alibaba.wukong.im.base.AppStatusTracker.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    com.alibaba.wukong.im.base.AppStatusTracker.sIMContext = sIMContext.get();
  }
}
