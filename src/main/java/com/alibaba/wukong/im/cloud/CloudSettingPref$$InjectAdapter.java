package com.alibaba.wukong.im.cloud;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<CloudSettingPref>} implementation which satisfies injections.
 */
public final class CloudSettingPref$$InjectAdapter extends Binding implements Provider {
  @SuppressWarnings("unchecked")
  public CloudSettingPref$$InjectAdapter() {
    // Not a singleton. CloudSettingPref has only static members, so instances carry no injected
    // state.
    super("com.alibaba.wukong.im.cloud.CloudSettingPref", "members/com.alibaba.wukong.im.cloud.CloudSettingPref", false, CloudSettingPref.class);
  }

  @Override
  public Object get() {
    return createInstance();
  }

  /**
   * Returns a new {@code CloudSettingPref} injecting its dependencies.
   */
  public CloudSettingPref createInstance() {
    CloudSettingPref result = new CloudSettingPref();
    return result;
  }
}
