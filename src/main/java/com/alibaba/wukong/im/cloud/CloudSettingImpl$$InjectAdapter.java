package com.alibaba.wukong.im.cloud;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<CloudSettingImpl>} implementation which satisfies injections.
 */
public final class CloudSettingImpl$$InjectAdapter extends Binding implements Provider {
  @SuppressWarnings("unchecked")
  public CloudSettingImpl$$InjectAdapter() {
    // Provider and members keys for CloudSettingImpl. false means not a singleton, so each get
    // returns a new instance.
    super("com.alibaba.wukong.im.cloud.CloudSettingImpl", "members/com.alibaba.wukong.im.cloud.CloudSettingImpl", false, CloudSettingImpl.class);
  }

  @Override
  public Object get() {
    return createInstance();
  }

  /**
   * Returns a new {@code CloudSettingImpl} injecting its dependencies.
   */
  public CloudSettingImpl createInstance() {
    CloudSettingImpl result = new CloudSettingImpl();
    return result;
  }
}
