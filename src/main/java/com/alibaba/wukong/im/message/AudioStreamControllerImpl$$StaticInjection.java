/*
 * Fills the four static collaborator fields of AudioStreamControllerImpl through Dagger's static
 * injection. attach resolves one binding per dependency by its fully qualified key, and inject
 * then copies each binding's value into the matching static field. attach must therefore run
 * before inject, or inject would dereference null bindings.
 */
package com.alibaba.wukong.im.message;

import com.alibaba.wukong.im.conversation.ConversationCache;
import com.alibaba.wukong.im.conversation.ConversationEventPoster;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class AudioStreamControllerImpl$$StaticInjection extends StaticInjection {

	private Binding<ConversationCache> conversationCache;
	private Binding<MessageCache> messageCache;
	private Binding<ConversationEventPoster> conversationEventPoster;
	private Binding<MessageEventPoster> messageEventPoster;

	@Override
	public void attach(Linker linker) {
		// Each request is keyed by the dependency's class name, names AudioStreamControllerImpl as
		// the requester, and uses this class's loader to locate the binding.
		messageCache = (Binding<MessageCache>) linker.requestBinding("com.alibaba.wukong.im.message.MessageCache", AudioStreamControllerImpl.class, getClass().getClassLoader());
		conversationCache = (Binding<ConversationCache>) linker.requestBinding("com.alibaba.wukong.im.conversation.ConversationCache", AudioStreamControllerImpl.class, getClass().getClassLoader());
		conversationEventPoster = (Binding<ConversationEventPoster>) linker.requestBinding("com.alibaba.wukong.im.conversation.ConversationEventPoster", AudioStreamControllerImpl.class, getClass().getClassLoader());
		messageEventPoster = (Binding<MessageEventPoster>) linker.requestBinding("com.alibaba.wukong.im.message.MessageEventPoster", AudioStreamControllerImpl.class, getClass().getClassLoader());
	}

	@Override
	public void inject() {
		// These are static fields, so after this runs every controller instance shares the same
		// caches and posters.
		AudioStreamControllerImpl.sMessageCache = messageCache.get();
		AudioStreamControllerImpl.sConversationCache = conversationCache.get();
		AudioStreamControllerImpl.sConversationEventPoster = conversationEventPoster.get();
		AudioStreamControllerImpl.sMessageEventPoster = messageEventPoster.get();
	}
}
