/*
 * Builds CloudSettingHandler instances and injects them for a Dagger graph. attach resolves the
 * named Context, the IMContext and the members binding of the ReceiverMessageHandler superclass.
 * injectMembers first sets the two subclass fields and then lets the superclass binding inject its
 * own fields into the same object. The binding is not a singleton, so each get returns a new
 * handler.
 */
package com.alibaba.wukong.im.push.handler;

import android.content.Context;

import com.selrovel.idl.client.push.ReceiverMessageHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import com.alibaba.wukong.im.context.IMContext;

import java.util.Set;

import javax.inject.Provider;

public  final class CloudSettingHandler$$InjectAdapter extends Binding<CloudSettingHandler> implements MembersInjector<CloudSettingHandler>, Provider<CloudSettingHandler> {
  private Binding<Context> contextBinding;
  private Binding<IMContext> imContextBinding;
  private Binding<ReceiverMessageHandler> receiverMessageHandlerBinding;

  public CloudSettingHandler$$InjectAdapter() {
    super("com.alibaba.wukong.im.push.handler.CloudSettingHandler", "members/com.alibaba.wukong.im.push.handler.CloudSettingHandler", false, CloudSettingHandler.class);
  }
  
  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The key carries the @Named("wukongim") qualifier from the field, so only a Context bound
    // under that name satisfies it.
    contextBinding = (Binding<Context>) linker.requestBinding("@javax.inject.Named(value=wukongim)/android.content.Context", CloudSettingHandler.class, getClass().getClassLoader());
    // The IMContext field is requested under this key string. The key must match what its
    // provider is bound under, not the Java type name.
    imContextBinding = (Binding<IMContext>) linker.requestBinding("com.alibaba.wukong.im.context.IMContext", CloudSettingHandler.class, getClass().getClassLoader());
    // The members/ key asks for the superclass's field injector, not a provider; the false flag
    // lets linking succeed even if the superclass declares no injectable members.
    receiverMessageHandlerBinding = (Binding<ReceiverMessageHandler>) linker.requestBinding("members/com.selrovel.idl.client.push.ReceiverMessageHandler", CloudSettingHandler.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(contextBinding);
    injectMembersBindings.add(imContextBinding);
    injectMembersBindings.add(receiverMessageHandlerBinding);
  }

  @Override
  public CloudSettingHandler get() {
    CloudSettingHandler result = new CloudSettingHandler();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CloudSettingHandler object) {
    object.mContext = contextBinding.get();
    object.mIMContext = imContextBinding.get();
    // Runs after the subclass fields are set and injects the fields that ReceiverMessageHandler
    // declares into this same object rather than a new one.
    receiverMessageHandlerBinding.injectMembers(object);
  }

}
