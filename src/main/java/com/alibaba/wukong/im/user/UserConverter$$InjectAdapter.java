/*
 * Dagger members-injection binding that builds and fills in the single shared UserConverter. The
 * linker first calls attach to look up bindings for UserRpc, UserCache, UserEventPoster and
 * IMContext by key. getDependencies then reports them for graph checks. get creates a
 * UserConverter with its no-argument constructor and hands it to injectMembers, which copies one
 * instance from each binding into the matching field. attach must run before get or injectMembers,
 * because the four binding fields stay null until then.
 */
package com.alibaba.wukong.im.user;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import com.alibaba.wukong.im.context.IMContext;

import java.util.Set;

import javax.inject.Provider;

/**
 * A manager for injecting members into the fields of a {link java.lang.Class}.
 */
public final class UserConverter$$InjectAdapter extends Binding<UserConverter> implements MembersInjector<UserConverter>, Provider<UserConverter> {
  private Binding<UserRpc> userRpcBinding;
  private Binding<UserCache> userCacheBinding;
  private Binding<UserEventPoster> userEventPosterBinding;
  private Binding<IMContext> imContextBinding;

  public UserConverter$$InjectAdapter() {
    // The arguments are the provider key, the members-injection key, a singleton flag set to true
    // (matching UserConverter's @Singleton) and the class that requires the binding.
    super("com.alibaba.wukong.im.user.UserConverter", "members/com.alibaba.wukong.im.user.UserConverter", true, UserConverter.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    userRpcBinding = (Binding<UserRpc>) linker.requestBinding("com.alibaba.wukong.im.user.UserRpc", UserConverter.class, getClass().getClassLoader());
    userCacheBinding = (Binding<UserCache>) linker.requestBinding("com.alibaba.wukong.im.user.UserCache", UserConverter.class, getClass().getClassLoader());
    userEventPosterBinding = (Binding<UserEventPoster>) linker.requestBinding("com.alibaba.wukong.im.user.UserEventPoster", UserConverter.class, getClass().getClassLoader());
    imContextBinding = (Binding<IMContext>) linker.requestBinding("com.alibaba.wukong.im.context.IMContext", UserConverter.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four go into the members-injection set and none into getBindings, because UserConverter
    // receives them through fields, not constructor parameters.
    injectMembersBindings.add(userRpcBinding);
    injectMembersBindings.add(userCacheBinding);
    injectMembersBindings.add(userEventPosterBinding);
    injectMembersBindings.add(imContextBinding);
  }

  @Override
  public UserConverter get() {
    UserConverter result = new UserConverter();
    // Construction and field filling share one path, so a provided instance and a members-only
    // injection get the same four assignments.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(UserConverter object) {
    // Each get() resolves through the binding that attach obtained from the linker.
    object.mUserRpc = userRpcBinding.get();
    object.mUserCache = userCacheBinding.get();
    object.mUserEventPoster = userEventPosterBinding.get();
    object.mIMContext = imContextBinding.get();
  }

}
