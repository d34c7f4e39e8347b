/*
 * Fills TraceUtil's static IMContext field from the Dagger graph. attach must run first to look up
 * the IMContext binding; inject then reads that binding's value into the static field.
 */
package com.alibaba.wukong.im.trace;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import com.alibaba.wukong.im.context.IMContext;

public final class TraceUtil$$StaticInjection extends StaticInjection {
  private Binding<IMContext> sIMContext;

  @Override public void attach(Linker linker) {
    // The key names IMContext, while the field is a IMContext.
    sIMContext = (Binding<IMContext>) linker.requestBinding("com.alibaba.wukong.im.context.IMContext", TraceUtil.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    // Calling this before attach would dereference the still-null binding field.
    TraceUtil.sIMContext = sIMContext.get();
  }
}
