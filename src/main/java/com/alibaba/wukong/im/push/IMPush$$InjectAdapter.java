/*
 * Builds the singleton IMPush for a Dagger object graph and fills its ten handler fields. attach
 * asks the Linker for one binding per handler type by its key. getDependencies reports all ten as
 * members-injection dependencies, so the graph links them before use. get creates an IMPush and
 * passes it to injectMembers, which assigns each field from its binding. attach must run before
 * get or injectMembers, because every binding field stays null until then and those calls would
 * throw a NullPointerException.
 */
package com.alibaba.wukong.im.push;

import com.alibaba.wukong.im.push.handler.CloudSettingHandler;
import com.alibaba.wukong.im.push.handler.CommonNotifyHandler;
import com.alibaba.wukong.im.push.handler.ConversationNotifyHandler;
import com.alibaba.wukong.im.push.handler.ConversationPrivateHandler;
import com.alibaba.wukong.im.push.handler.MessageHandler;
import com.alibaba.wukong.im.push.handler.MessagePrivateTagHandler;
import com.alibaba.wukong.im.push.handler.MessageReceiverStatusHandler;
import com.alibaba.wukong.im.push.handler.MessageSenderStatusHandler;
import com.alibaba.wukong.im.push.handler.ReconnectHandler;
import com.alibaba.wukong.im.push.handler.TraceHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Acts as binding, members injector and provider at once, so the graph can both construct IMPush
 * and inject an instance created elsewhere.
 */
public  final class IMPush$$InjectAdapter extends Binding<IMPush> implements MembersInjector<IMPush>, Provider<IMPush> {
  /**
   * One binding per handler field of IMPush; each is set once in attach and read in injectMembers.
   */
  private Binding<CommonNotifyHandler> commonNotifyHandlerBinding;
  private Binding<MessageHandler> messageHandlerBinding;
  private Binding<ReconnectHandler> reconnectHandlerBinding;
  private Binding<MessageSenderStatusHandler> messageSenderStatusHandlerBinding;
  private Binding<ConversationNotifyHandler> conversationNotifyHandlerBinding;
  private Binding<MessagePrivateTagHandler> messagePrivateTagHandlerBinding;
  private Binding<CloudSettingHandler> cloudSettingHandlerBinding;
  private Binding<MessageReceiverStatusHandler> messageReceiverStatusHandlerBinding;
  private Binding<ConversationPrivateHandler> conversationPrivateHandlerBinding;
  private Binding<TraceHandler> traceHandlerBinding;

  public IMPush$$InjectAdapter() {
    // The first key is the provide key and the second the members-injection key; the true flag
    // marks the binding as a singleton, matching the @Singleton on IMPush.
    super("com.alibaba.wukong.im.push.IMPush", "members/com.alibaba.wukong.im.push.IMPush", true, IMPush.class);
  }
  
  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request names the handler's key and IMPush.class as the requester, and uses this
    // adapter's class loader to find the handler's binding.
    commonNotifyHandlerBinding = (Binding<CommonNotifyHandler>) linker.requestBinding("com.alibaba.wukong.im.push.handler.CommonNotifyHandler", IMPush.class, getClass().getClassLoader());
    messageHandlerBinding = (Binding<MessageHandler>) linker.requestBinding("com.alibaba.wukong.im.push.handler.MessageHandler", IMPush.class, getClass().getClassLoader());
    reconnectHandlerBinding = (Binding<ReconnectHandler>) linker.requestBinding("com.alibaba.wukong.im.push.handler.ReconnectHandler", IMPush.class, getClass().getClassLoader());
    messageSenderStatusHandlerBinding = (Binding<MessageSenderStatusHandler>) linker.requestBinding("com.alibaba.wukong.im.push.handler.MessageSenderStatusHandler", IMPush.class, getClass().getClassLoader());
    conversationNotifyHandlerBinding = (Binding<ConversationNotifyHandler>) linker.requestBinding("com.alibaba.wukong.im.push.handler.ConversationNotifyHandler", IMPush.class, getClass().getClassLoader());
    messagePrivateTagHandlerBinding = (Binding<MessagePrivateTagHandler>) linker.requestBinding("com.alibaba.wukong.im.push.handler.MessagePrivateTagHandler", IMPush.class, getClass().getClassLoader());
    cloudSettingHandlerBinding = (Binding<CloudSettingHandler>) linker.requestBinding("com.alibaba.wukong.im.push.handler.CloudSettingHandler", IMPush.class, getClass().getClassLoader());
    messageReceiverStatusHandlerBinding = (Binding<MessageReceiverStatusHandler>) linker.requestBinding("com.alibaba.wukong.im.push.handler.MessageReceiverStatusHandler", IMPush.class, getClass().getClassLoader());
    conversationPrivateHandlerBinding = (Binding<ConversationPrivateHandler>) linker.requestBinding("com.alibaba.wukong.im.push.handler.ConversationPrivateHandler", IMPush.class, getClass().getClassLoader());
    traceHandlerBinding = (Binding<TraceHandler>) linker.requestBinding("com.alibaba.wukong.im.push.handler.TraceHandler", IMPush.class, getClass().getClassLoader());
  }

  /**
   * getBindings is left empty because IMPush is built through its no-argument constructor; all ten
   * handlers are injected as fields, so they go into injectMembersBindings.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(commonNotifyHandlerBinding);
    injectMembersBindings.add(messageHandlerBinding);
    injectMembersBindings.add(reconnectHandlerBinding);
    injectMembersBindings.add(messageSenderStatusHandlerBinding);
    injectMembersBindings.add(conversationNotifyHandlerBinding);
    injectMembersBindings.add(messagePrivateTagHandlerBinding);
    injectMembersBindings.add(cloudSettingHandlerBinding);
    injectMembersBindings.add(messageReceiverStatusHandlerBinding);
    injectMembersBindings.add(conversationPrivateHandlerBinding);
    injectMembersBindings.add(traceHandlerBinding);
  }

  /**
   * Constructs and then injects, in that order, so the returned object has every handler field
   * assigned; each call of this method by itself makes a new IMPush.
   */
  @Override
  public IMPush get() {
    IMPush result = new IMPush();
    injectMembers(result);
    return result;
  }

  /**
   * Fields are assigned in the order the bindings were requested. Each get returns whatever that
   * handler's binding provides; for a handler whose adapter is not a singleton, such as
   * CloudSettingHandler, that is a new instance.
   */
  @Override
  public void injectMembers(IMPush object) {
    object.mCommonNotifyHandler = commonNotifyHandlerBinding.get();
    object.mMessageHandler = messageHandlerBinding.get();
    object.mReconnectHandler = reconnectHandlerBinding.get();
    object.mMessageSenderStatusHandler = messageSenderStatusHandlerBinding.get();
    object.mConversationNotifyHandler = conversationNotifyHandlerBinding.get();
    object.messagePrivateTagHandler = messagePrivateTagHandlerBinding.get();
    object.mCloudSettingHandler = cloudSettingHandlerBinding.get();
    object.mMessageReceiverStatusHandler = messageReceiverStatusHandlerBinding.get();
    object.mConversationPrivateHandler = conversationPrivateHandlerBinding.get();
    object.mTraceHandler = traceHandlerBinding.get();
  }

}
