package com.alibaba.wukong.im.user;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Provides the key "com.alibaba.wukong.im.user.UserRpc" as a UserRpc with no members
 * injected.
 */
@SuppressWarnings("all")
public final class UserRpc$$InjectAdapter extends Binding<UserRpc> implements Provider<UserRpc> {

  public UserRpc$$InjectAdapter() {
    super("com.alibaba.wukong.im.user.UserRpc", "members/com.alibaba.wukong.im.user.UserRpc", true, UserRpc.class);
  }

  @Override
  public UserRpc get() {
    UserRpc result = new UserRpc();
    return result;
  }

}
