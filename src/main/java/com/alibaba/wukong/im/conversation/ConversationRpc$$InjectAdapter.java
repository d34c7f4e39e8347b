package com.alibaba.wukong.im.conversation;

import com.alibaba.wukong.im.user.UserConverter;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import com.alibaba.wukong.im.context.IMContext;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ConversationRpc>} implementation which satisfies
 * dependencies using an injectable constructor.
 */
public final class ConversationRpc$$InjectAdapter extends Binding<ConversationRpc>
		implements
			MembersInjector<ConversationRpc>,
			Provider<ConversationRpc> {
	/**
	 * Set by attach. Null until the linker has called it.
	 */
	private Binding<UserConverter> userConverterBinding;
	private Binding<IMContext> imContextBinding;

	/**
	 * Creates a new binding to an {@code @Inject} constructor.
	 */
	public ConversationRpc$$InjectAdapter() {
		// The arguments are the provide key, the members-injection key, true to mark a singleton
		// binding, and the class that needs it.
		super("com.alibaba.wukong.im.conversation.ConversationRpc", "members/com.alibaba.wukong.im.conversation.ConversationRpc", true,
				ConversationRpc.class);
	}

	/**
	 * Links this binding to its dependencies.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		userConverterBinding = (Binding<UserConverter>) linker.requestBinding("com.alibaba.wukong.im.user.UserConverter",
				ConversationRpc.class, getClass().getClassLoader());
		// The IMContext field is looked up under the IMContext key, so it receives whatever is
		// bound to that key.
		imContextBinding = (Binding<IMContext>) linker.requestBinding("com.alibaba.wukong.im.context.IMContext",
				ConversationRpc.class, getClass().getClassLoader());
	}

	/**
	 * Creates a ConversationRpc through its {@code @Inject} constructor and
	 * injects its members.
	 */
	@Override
	public ConversationRpc get() {
		ConversationRpc result = new ConversationRpc();
		// Fields are set only after construction, so the constructor cannot use them.
		injectMembers(result);
		return result;
	}

	/**
	 * For each field or method with a binding, inject the requested value.
	 */
	@Override
	public void injectMembers(ConversationRpc object) {
		object.mUserConverter = userConverterBinding.get();
		object.mIMContext = imContextBinding.get();
	}

	/**
	 * Reports the bindings needed to inject the members.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Both bindings are added to injectMembersBindings because the constructor takes no
		// arguments.
		injectMembersBindings.add(userConverterBinding);
		injectMembersBindings.add(imContextBinding);
	}
}
