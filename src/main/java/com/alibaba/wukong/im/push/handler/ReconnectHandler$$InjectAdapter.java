/*
 * Wires a ReconnectHandler into the Dagger 1 object graph. attach looks up one binding for each
 * injected field, plus a members binding for the ReceiverMessageHandler superclass.
 * getDependencies reports all of them as member-injection dependencies. get builds an instance
 * with the no-argument constructor and passes it to injectMembers, which fills each field from its
 * binding and then lets the superclass binding inject inherited members. attach has to run before
 * get or injectMembers, because until then every binding field is null and the first get() call
 * would throw a NullPointerException.
 */
package com.alibaba.wukong.im.push.handler;

import com.alibaba.wukong.im.conversation.ConversationCache;
import com.alibaba.wukong.im.conversation.ConversationEventPoster;
import com.alibaba.wukong.im.conversation.ConversationRpc;
import com.alibaba.wukong.im.message.MessageCache;
import com.alibaba.wukong.im.message.MessageEventPoster;
import com.alibaba.wukong.im.user.UserConverter;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import com.alibaba.wukong.im.context.IMContext;

import java.util.Set;

import javax.inject.Provider;

/**
 * Acts both as a Provider that creates new handlers and as a MembersInjector for handlers created
 * elsewhere; both paths end in the same injectMembers.
 */
public final class ReconnectHandler$$InjectAdapter
  extends Binding<ReconnectHandler> implements MembersInjector<ReconnectHandler>, Provider<ReconnectHandler> {
  /**
   * The binding fields are the adapter's only state; attach assigns them once and injectMembers
   * reads them for every instance.
   */
  private Binding<ConversationCache> conversationCacheBinding;

  private Binding<MessageCache> messageCacheBinding;

  private Binding<IMContext> imContextBinding;

  private Binding<UserConverter> userConverterBinding;

  private Binding<ConversationInfoUpdater> conversationInfoUpdaterBinding;

  private Binding<MessagePrivateTagUpdater> messagePrivateTagUpdaterBinding;

  private Binding<MessageSenderStatusUpdater> messageSenderStatusUpdaterBinding;

  private Binding<MessageReceiverStatusUpdater> messageReceiverStatusUpdaterBinding;

  private Binding<ConversationRpc> conversationRpcBinding;

  private Binding<ConversationPrivateUpdater> conversationPrivateUpdaterBinding;

  private Binding<ConversationEventPoster> conversationEventPosterBinding;

  private Binding<MessageEventPoster> messageEventPosterBinding;

  private Binding<ReceiverMessageHandler> receiverMessageHandlerBinding;

  public ReconnectHandler$$InjectAdapter() {
    // The first key provides new instances and the second injects members into existing ones;
    // false marks the binding as not a singleton, so each get call builds a new handler.
    super("com.alibaba.wukong.im.push.handler.ReconnectHandler", "members/com.alibaba.wukong.im.push.handler.ReconnectHandler", false, ReconnectHandler.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is the fully qualified type name, and ReconnectHandler.class is passed as the class
    // that needs it, so a missing binding is reported against the handler.
    conversationCacheBinding = (Binding<ConversationCache>) linker.requestBinding("com.alibaba.wukong.im.conversation.ConversationCache", ReconnectHandler.class, getClass().getClassLoader());
    messageCacheBinding = (Binding<MessageCache>) linker.requestBinding("com.alibaba.wukong.im.message.MessageCache", ReconnectHandler.class, getClass().getClassLoader());
    // The key names IMContext while the field is a IMContext. Whatever is bound under that key
    // must be assignable to IMContext, or the unchecked cast fails with ClassCastException when
    // injectMembers assigns the field.
    imContextBinding = (Binding<IMContext>) linker.requestBinding("com.alibaba.wukong.im.context.IMContext", ReconnectHandler.class, getClass().getClassLoader());
    userConverterBinding = (Binding<UserConverter>) linker.requestBinding("com.alibaba.wukong.im.user.UserConverter", ReconnectHandler.class, getClass().getClassLoader());
    conversationInfoUpdaterBinding = (Binding<ConversationInfoUpdater>) linker.requestBinding("com.alibaba.wukong.im.push.handler.ConversationInfoUpdater", ReconnectHandler.class, getClass().getClassLoader());
    messagePrivateTagUpdaterBinding = (Binding<MessagePrivateTagUpdater>) linker.requestBinding("com.alibaba.wukong.im.push.handler.MessagePrivateTagUpdater", ReconnectHandler.class, getClass().getClassLoader());
    messageSenderStatusUpdaterBinding = (Binding<MessageSenderStatusUpdater>) linker.requestBinding("com.alibaba.wukong.im.push.handler.MessageSenderStatusUpdater", ReconnectHandler.class, getClass().getClassLoader());
    messageReceiverStatusUpdaterBinding = (Binding<MessageReceiverStatusUpdater>) linker.requestBinding("com.alibaba.wukong.im.push.handler.MessageReceiverStatusUpdater", ReconnectHandler.class, getClass().getClassLoader());
    conversationRpcBinding = (Binding<ConversationRpc>) linker.requestBinding("com.alibaba.wukong.im.conversation.ConversationRpc", ReconnectHandler.class, getClass().getClassLoader());
    conversationPrivateUpdaterBinding = (Binding<ConversationPrivateUpdater>) linker.requestBinding("com.alibaba.wukong.im.push.handler.ConversationPrivateUpdater", ReconnectHandler.class, getClass().getClassLoader());
    conversationEventPosterBinding = (Binding<ConversationEventPoster>) linker.requestBinding("com.alibaba.wukong.im.conversation.ConversationEventPoster", ReconnectHandler.class, getClass().getClassLoader());
    messageEventPosterBinding = (Binding<MessageEventPoster>) linker.requestBinding("com.alibaba.wukong.im.message.MessageEventPoster", ReconnectHandler.class, getClass().getClassLoader());
    // The members/ key asks for the superclass's field injector instead of a provider; the
    // trailing false and true are the mustHaveInjections and library flags, so the superclass may
    // have no injectable fields of its own.
    receiverMessageHandlerBinding = (Binding<ReceiverMessageHandler>) linker.requestBinding(
        "members/com.selrovel.idl.client.push.ReceiverMessageHandler", ReconnectHandler.class,
        getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // getBindings stays empty because the handler's constructor takes no arguments; every
    // dependency, the superclass one included, is a field injection.
    injectMembersBindings.add(conversationCacheBinding);
    injectMembersBindings.add(messageCacheBinding);
    injectMembersBindings.add(imContextBinding);
    injectMembersBindings.add(userConverterBinding);
    injectMembersBindings.add(conversationInfoUpdaterBinding);
    injectMembersBindings.add(messagePrivateTagUpdaterBinding);
    injectMembersBindings.add(messageSenderStatusUpdaterBinding);
    injectMembersBindings.add(messageReceiverStatusUpdaterBinding);
    injectMembersBindings.add(conversationRpcBinding);
    injectMembersBindings.add(conversationPrivateUpdaterBinding);
    injectMembersBindings.add(conversationEventPosterBinding);
    injectMembersBindings.add(messageEventPosterBinding);
    injectMembersBindings.add(receiverMessageHandlerBinding);
  }

  @Override
  public ReconnectHandler get() {
    // The protected constructor is reachable because the adapter is in the handler's package.
    ReconnectHandler result = new ReconnectHandler();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ReconnectHandler object) {
    // Fields are filled in the same order attach requested them; whether a call returns a shared
    // or a new object depends on how that dependency is bound.
    object.mConversationCache = conversationCacheBinding.get();
    object.mMessageCache = messageCacheBinding.get();
    object.mIMContext = imContextBinding.get();
    object.mUserConverter = userConverterBinding.get();
    object.mConversationInfoUpdater = conversationInfoUpdaterBinding.get();
    object.messagePrivateTagUpdater = messagePrivateTagUpdaterBinding.get();
    object.mMessageSenderStatusUpdater = messageSenderStatusUpdaterBinding.get();
    object.mMessageReceiverStatusUpdater = messageReceiverStatusUpdaterBinding.get();
    object.mConversationRpc = conversationRpcBinding.get();
    object.mConversationPrivateUpdater = conversationPrivateUpdaterBinding.get();
    object.mConversationEventPoster = conversationEventPosterBinding.get();
    object.mMessageEventPoster = messageEventPosterBinding.get();
    // Superclass injection runs last, after all of this class's own fields are set.
    receiverMessageHandlerBinding.injectMembers(object);
  }

}
