/*
 * Builds and injects CommonNotifyHandler instances for a Dagger graph. attach looks up the
 * IMContext and EventPoster bindings plus the members binding of the ReceiverMessageHandler
 * superclass, and getDependencies reports all three as members-injection dependencies. get creates
 * a new handler each time, since the binding is not a singleton. injectMembers fills the two
 * subclass fields before handing the same object to the superclass injector.
 */
package com.alibaba.wukong.im.push.handler;

import com.selrovel.idl.client.push.ReceiverMessageHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import com.alibaba.wukong.im.base.EventPoster;
import com.alibaba.wukong.im.context.IMContext;

import java.util.Set;

import javax.inject.Provider;

public  final class CommonNotifyHandler$$InjectAdapter extends Binding<CommonNotifyHandler> implements MembersInjector<CommonNotifyHandler>, Provider<CommonNotifyHandler> {
  private Binding<IMContext> imContextBinding;
  private Binding<EventPoster> eventPosterBinding;
  private Binding<ReceiverMessageHandler> receiverMessageHandlerBinding;

  public CommonNotifyHandler$$InjectAdapter() {
    super("com.alibaba.wukong.im.push.handler.CommonNotifyHandler", "members/com.alibaba.wukong.im.push.handler.CommonNotifyHandler", false, CommonNotifyHandler.class);
  }
  
  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // IMContext and EventPoster are requested under these key strings. Each key must match the
    // key its provider is bound with.
    imContextBinding = (Binding<IMContext>) linker.requestBinding("com.alibaba.wukong.im.context.IMContext", CommonNotifyHandler.class, getClass().getClassLoader());
    eventPosterBinding = (Binding<EventPoster>) linker.requestBinding("com.alibaba.wukong.im.base.EventPoster", CommonNotifyHandler.class, getClass().getClassLoader());
    // The members/ key returns the superclass's field injector rather than a provider; the false
    // flag lets linking proceed even when the superclass has no injectable fields.
    receiverMessageHandlerBinding = (Binding<ReceiverMessageHandler>) linker.requestBinding("members/com.selrovel.idl.client.push.ReceiverMessageHandler", CommonNotifyHandler.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(imContextBinding);
    injectMembersBindings.add(eventPosterBinding);
    injectMembersBindings.add(receiverMessageHandlerBinding);
  }

  @Override
  public CommonNotifyHandler get() {
    CommonNotifyHandler result = new CommonNotifyHandler();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CommonNotifyHandler object) {
    // Subclass fields are set first, then the superclass injector runs; both steps write into this
    // one object, and neither creates a second handler.
    object.mIMContext = imContextBinding.get();
    object.mEventPoster = eventPosterBinding.get();
    receiverMessageHandlerBinding.injectMembers(object);
  }

}
