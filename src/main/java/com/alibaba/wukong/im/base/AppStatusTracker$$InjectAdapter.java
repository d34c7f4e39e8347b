/*
 * Provides AppStatusTracker instances through Dagger as a non-singleton binding, using the
 * package-private no-argument constructor; the static IMContext field is not set here but by the
 * companion static injection.
 */
package com.alibaba.wukong.im.base;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class AppStatusTracker$$InjectAdapter extends Binding<AppStatusTracker> implements Provider<AppStatusTracker> {

  public AppStatusTracker$$InjectAdapter() {
    super("com.alibaba.wukong.im.base.AppStatusTracker", "members/com.alibaba.wukong.im.base.AppStatusTracker", false, com.alibaba.wukong.im.base.AppStatusTracker.class);
  }

  @Override
  public AppStatusTracker get() {
    com.alibaba.wukong.im.base.AppStatusTracker result = new com.alibaba.wukong.im.base.AppStatusTracker();
    return result;
  }

}
