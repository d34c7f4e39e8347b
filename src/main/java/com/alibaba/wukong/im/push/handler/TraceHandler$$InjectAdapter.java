/*
 * Wires a TraceHandler into the object graph. attach requests the IMContext binding and the
 * superclass members binding. get builds a handler, and injectMembers sets mIMContext before
 * running superclass injection. attach must run first, or both bindings are still null.
 */
package com.alibaba.wukong.im.push.handler;

import com.selrovel.idl.client.push.ReceiverMessageHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import com.alibaba.wukong.im.context.IMContext;

import java.util.Set;

import javax.inject.Provider;

public final class TraceHandler$$InjectAdapter
  extends Binding<TraceHandler> implements Provider<TraceHandler>, MembersInjector<TraceHandler> {
  private Binding<IMContext> imContextBinding;

  private Binding<ReceiverMessageHandler> receiverMessageHandlerBinding;

  /**
   * false marks the binding as not a singleton, so each get builds a new handler.
   */
  public TraceHandler$$InjectAdapter() {
    super("com.alibaba.wukong.im.push.handler.TraceHandler", "members/com.alibaba.wukong.im.push.handler.TraceHandler", false, TraceHandler.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    imContextBinding = (Binding<IMContext>) linker.requestBinding("com.alibaba.wukong.im.context.IMContext", TraceHandler.class, getClass().getClassLoader());
    receiverMessageHandlerBinding = (Binding<ReceiverMessageHandler>) linker.requestBinding(
        "members/com.selrovel.idl.client.push.ReceiverMessageHandler", TraceHandler.class,
        getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are member-injection dependencies; the no-argument constructor needs nothing in
    // getBindings.
    injectMembersBindings.add(imContextBinding);
    injectMembersBindings.add(receiverMessageHandlerBinding);
  }

  @Override
  public TraceHandler get() {
    TraceHandler result = new TraceHandler();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(TraceHandler object) {
    object.mIMContext = imContextBinding.get();
    receiverMessageHandlerBinding.injectMembers(object);
  }

}
