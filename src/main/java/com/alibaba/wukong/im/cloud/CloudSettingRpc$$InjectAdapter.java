package com.alibaba.wukong.im.cloud;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<CloudSettingRpc>} implementation which satisfies injections.
 */
public final class CloudSettingRpc$$InjectAdapter extends Binding implements Provider {
  @SuppressWarnings("unchecked")
  public CloudSettingRpc$$InjectAdapter() {
    // Bound under the CloudSettingRpc key but supplies a CloudSettingRpc. true marks it a
    // singleton, so the graph shares one instance.
    super("com.alibaba.wukong.im.cloud.CloudSettingRpc", "members/com.alibaba.wukong.im.cloud.CloudSettingRpc", true, CloudSettingRpc.class);
  }

  @Override
  public Object get() {
    return createInstance();
  }

  /**
   * Returns a new {@code CloudSettingRpc} injecting its dependencies.
   */
  public CloudSettingRpc createInstance() {
    CloudSettingRpc result = new CloudSettingRpc();
    return result;
  }
}
