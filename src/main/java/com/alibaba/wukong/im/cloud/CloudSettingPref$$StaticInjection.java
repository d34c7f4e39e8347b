package com.alibaba.wukong.im.cloud;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import com.alibaba.wukong.im.context.IMContext;

/**
 * The {@code StaticInjection} implementation which satisfies injections.
 */
public final class CloudSettingPref$$StaticInjection extends StaticInjection {
  private Binding<IMContext> sIMContext;

  public CloudSettingPref$$StaticInjection() {
  }

  @Override
  public void attach(Linker linker) {
    // Looks up the IMContext under the IMContext key. inject must run before openPrefs reads the
    // uid and domain.
    sIMContext = (Binding<IMContext>) linker.requestBinding("com.alibaba.wukong.im.context.IMContext", CloudSettingPref.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    CloudSettingPref.sIMContext = sIMContext.get();
  }
}
