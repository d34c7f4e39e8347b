package com.alibaba.wukong.im.cloud;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import com.alibaba.wukong.im.context.IMContext;

/**
 * The {@code StaticInjection} implementation which satisfies injections.
 */
public final class CloudSettingImpl$$StaticInjection extends StaticInjection {
  private Binding<IMContext> sIMContext;

  public CloudSettingImpl$$StaticInjection() {
  }

  @Override
  public void attach(Linker linker) {
    // Looks up the IMContext under the IMContext key. inject then copies it into the static
    // field, which toModel reads.
    sIMContext = (Binding<IMContext>) linker.requestBinding("com.alibaba.wukong.im.context.IMContext", CloudSettingImpl.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    CloudSettingImpl.sIMContext = sIMContext.get();
  }
}
