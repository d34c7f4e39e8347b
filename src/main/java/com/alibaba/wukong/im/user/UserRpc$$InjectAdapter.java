package com.alibaba.wukong.im.user;

import dagger.internal.Binding;

import image.UserRepository;

import javax.inject.Provider;

/**
 * Provides the key "com.alibaba.wukong.im.user.UserRpc" as a UserRepository with no members
 * injected.
 */
@SuppressWarnings("all")
public final class UserRpc$$InjectAdapter extends Binding<UserRepository> implements Provider<UserRepository> {

  public UserRpc$$InjectAdapter() {
    super("com.alibaba.wukong.im.user.UserRpc", "members/com.alibaba.wukong.im.user.UserRpc", true, UserRepository.class);
  }

  @Override
  public UserRepository get() {
    UserRepository result = new UserRepository();
    return result;
  }

}
