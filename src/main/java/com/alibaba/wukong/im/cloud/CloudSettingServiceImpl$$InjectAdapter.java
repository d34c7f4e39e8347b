/*
 * Builds and fills CloudSettingServiceImpl instances for the dependency graph. attach must run
 * first to resolve the IMContext binding, the CloudSettingRpc binding and the Named("wukongim")
 * Context binding. createInstance then calls the no-argument constructor, and injectFields copies
 * each binding's value into the matching protected field. getDependencies reports the three
 * bindings as member-injection dependencies so the linker prepares them, and injectMembers applies
 * the same field copying to an object that already exists.
 */
package com.alibaba.wukong.im.cloud;

import android.content.Context;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import com.alibaba.wukong.im.context.IMContext;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<CloudSettingServiceImpl>} implementation which satisfies injections.
 */
public final class CloudSettingServiceImpl$$InjectAdapter extends Binding implements MembersInjector, Provider {
  private Binding<IMContext> imContextBinding;
  private Binding<CloudSettingRpc> rpcBinding;
  private Binding<Context> contextBinding;

  @SuppressWarnings("unchecked")
  public CloudSettingServiceImpl$$InjectAdapter() {
    // true marks the binding as a singleton, matching the @Singleton annotation on the class.
    super("com.alibaba.wukong.im.cloud.CloudSettingServiceImpl", "members/com.alibaba.wukong.im.cloud.CloudSettingServiceImpl", true, CloudSettingServiceImpl.class);
  }

  @Override
  public Object get() {

    return createInstance();
  }

  /**
   * Returns a new {@code CloudSettingServiceImpl} injecting its dependencies.
   */
  public CloudSettingServiceImpl createInstance() {
    CloudSettingServiceImpl result = new CloudSettingServiceImpl();
    injectFields(result);
    return result;
  }

  @SuppressWarnings("unchecked")
  public void injectFields(CloudSettingServiceImpl object) {
    // Requires attach to have run, since the three binding fields stay null until then.
    object.mIMContext = imContextBinding.get();
    object.mCloudSettingRpc = rpcBinding.get();
    object.mContext = contextBinding.get();
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    imContextBinding = (Binding<IMContext>) linker.requestBinding("com.alibaba.wukong.im.context.IMContext", CloudSettingServiceImpl.class, getClass().getClassLoader());
    rpcBinding = (Binding<CloudSettingRpc>) linker.requestBinding("com.alibaba.wukong.im.cloud.CloudSettingRpc", CloudSettingServiceImpl.class, getClass().getClassLoader());
    // The key carries the Named qualifier, so only a Context bound under that name satisfies it,
    // not an unqualified Context.
    contextBinding = (Binding<Context>) linker.requestBinding("@javax.inject.Named(value=wukongim)/android.content.Context", CloudSettingServiceImpl.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set getBindings, Set injectMembersBindings) {
    injectMembersBindings.add(imContextBinding);
    injectMembersBindings.add(rpcBinding);
    injectMembersBindings.add(contextBinding);
  }

  @Override
  public void injectMembers(Object object) {
    injectFields((CloudSettingServiceImpl) object);
  }
}
