/*
 * Dagger 1 binding that builds MessagePrivateTagHandler and fills its injected fields. attach must
 * run first to link the two bindings. get then constructs the handler and calls injectMembers,
 * which sets the updater field and hands the object to the ReceiverMessageHandler members binding,
 * so the superclass's own fields are injected too.
 */
package com.alibaba.wukong.im.push.handler;

import com.selrovel.idl.client.push.ReceiverMessageHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class MessagePrivateTagHandler$$InjectAdapter extends Binding<MessagePrivateTagHandler>
        implements Provider<MessagePrivateTagHandler>, MembersInjector<MessagePrivateTagHandler> {
    private Binding<MessagePrivateTagUpdater> messagePrivateTagUpdaterBinding;
    private Binding<ReceiverMessageHandler> receiverMessageHandlerBinding;

    public MessagePrivateTagHandler$$InjectAdapter() {
        // The false flag leaves this binding unscoped, so every get call builds a fresh handler.
        super("com.alibaba.wukong.im.push.handler.MessagePrivateTagHandler", "members/com.alibaba.wukong.im.push.handler.MessagePrivateTagHandler", false, MessagePrivateTagHandler.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        messagePrivateTagUpdaterBinding = (Binding<MessagePrivateTagUpdater>)linker.requestBinding("com.alibaba.wukong.im.push.handler.MessagePrivateTagUpdater", MessagePrivateTagHandler.class, getClass().getClassLoader());
        // The members/ prefix requests the superclass's field injector, not a provider of a
        // ReceiverMessageHandler.
        receiverMessageHandlerBinding = (Binding<ReceiverMessageHandler>)linker.requestBinding("members/com.selrovel.idl.client.push.ReceiverMessageHandler", MessagePrivateTagHandler.class, getClass().getClassLoader(), false, true);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void getDependencies(Set getBindings, Set injectMembersBindings) {
        // Both bindings go in the members set because the handler receives them through fields
        // rather than constructor arguments.
        injectMembersBindings.add(messagePrivateTagUpdaterBinding);
        injectMembersBindings.add(receiverMessageHandlerBinding);
    }

    @Override
    public MessagePrivateTagHandler get() {
        MessagePrivateTagHandler result = new MessagePrivateTagHandler();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(MessagePrivateTagHandler object) {
        object.messagePrivateTagUpdater = messagePrivateTagUpdaterBinding.get();
        receiverMessageHandlerBinding.injectMembers(object);
    }
}
