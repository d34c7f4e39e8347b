/*
 * Dagger 1 binding that constructs MessageReceiverStatusHandler and injects it. After attach links
 * both bindings, get creates a handler and calls injectMembers. That method sets the status
 * updater field, then delegates to the ReceiverMessageHandler members binding so that fields
 * declared in the superclass are filled as well.
 */
package com.alibaba.wukong.im.push.handler;

import com.selrovel.idl.client.push.ReceiverMessageHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class MessageReceiverStatusHandler$$InjectAdapter extends Binding<MessageReceiverStatusHandler>
        implements Provider<MessageReceiverStatusHandler>, MembersInjector<MessageReceiverStatusHandler> {
    private Binding<MessageReceiverStatusUpdater> messageReceiverStatusUpdaterBinding;
    private Binding<ReceiverMessageHandler> receiverMessageHandlerBinding;

    public MessageReceiverStatusHandler$$InjectAdapter() {
        // The false flag keeps the binding unscoped, so each get call returns a new handler.
        super("com.alibaba.wukong.im.push.handler.MessageReceiverStatusHandler", "members/com.alibaba.wukong.im.push.handler.MessageReceiverStatusHandler", false, MessageReceiverStatusHandler.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        messageReceiverStatusUpdaterBinding = (Binding<MessageReceiverStatusUpdater>)linker.requestBinding("com.alibaba.wukong.im.push.handler.MessageReceiverStatusUpdater", MessageReceiverStatusHandler.class, getClass().getClassLoader());
        // The members/ key requests the superclass's field injector rather than a provider for it.
        receiverMessageHandlerBinding = (Binding<ReceiverMessageHandler>)linker.requestBinding("members/com.selrovel.idl.client.push.ReceiverMessageHandler", MessageReceiverStatusHandler.class, getClass().getClassLoader(), false, true);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void getDependencies(Set getBindings, Set injectMembersBindings) {
        // Both are members-injection dependencies, since the handler gets them through fields, not
        // through its constructor.
        injectMembersBindings.add(messageReceiverStatusUpdaterBinding);
        injectMembersBindings.add(receiverMessageHandlerBinding);
    }

    @Override
    public MessageReceiverStatusHandler get() {
        MessageReceiverStatusHandler result = new MessageReceiverStatusHandler();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(MessageReceiverStatusHandler object) {
        object.mMessageReceiverStatusUpdater = messageReceiverStatusUpdaterBinding.get();
        receiverMessageHandlerBinding.injectMembers(object);
    }
}
