/*
 * Fills IMEngine's static push, context and auth receiver fields through Dagger's static
 * injection. attach asks the linker for one binding per field, keyed by the fully qualified type
 * name and recorded as required by IMEngine. inject then copies each binding's instance into its
 * field. attach must run first, or inject dereferences null bindings.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.im.base.AuthStatusReceiver;
import com.alibaba.wukong.im.push.IMPush;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import com.alibaba.wukong.im.context.IMContext;

public final class IMEngine$$StaticInjection extends StaticInjection {
  private Binding<IMPush> sIMPush;

  private Binding<IMContext> sIMContext;

  private Binding<AuthStatusReceiver> sAuthReceiver;

  @Override
  public void attach(Linker linker) {
    sIMPush = (Binding<IMPush>) linker.requestBinding("com.alibaba.wukong.im.push.IMPush", IMEngine.class, getClass().getClassLoader());
    sIMContext = (Binding<IMContext>) linker.requestBinding("com.alibaba.wukong.im.context.IMContext", IMEngine.class, getClass().getClassLoader());
    sAuthReceiver = (Binding<AuthStatusReceiver>) linker.requestBinding("com.alibaba.wukong.im.base.AuthStatusReceiver", IMEngine.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    IMEngine.sIMPush = sIMPush.get();
    IMEngine.sIMContext = sIMContext.get();
    IMEngine.sAuthReceiver = sAuthReceiver.get();
  }
}
