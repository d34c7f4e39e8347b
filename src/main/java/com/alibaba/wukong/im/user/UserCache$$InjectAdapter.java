/*
 * Supplies UserCache instances to a Dagger object graph. attach resolves the UserDB binding
 * through the linker, getDependencies reports it as a members-injection dependency, and get builds
 * a UserCache and then fills its mUserDB field. attach must run before get or injectMembers,
 * otherwise userDbBinding is still null when they read it.
 */
package com.alibaba.wukong.im.user;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<UserCache>} implementation which satisfies JIT bindings
 * generated via the constructor {@code Inject} annotations.
 */
public final class UserCache$$InjectAdapter extends Binding<UserCache>
		implements MembersInjector<UserCache>, Provider<UserCache> {
	private Binding<UserDB> userDbBinding;

	public UserCache$$InjectAdapter() {
		// The third argument marks this binding as a singleton, matching the @Singleton on
		// UserCache.
		super("com.alibaba.wukong.im.user.UserCache",
				"members/com.alibaba.wukong.im.user.UserCache", true,
				UserCache.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		userDbBinding = (Binding<UserDB>) linker.requestBinding(
				"com.alibaba.wukong.im.user.UserDB", UserCache.class,
				getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(userDbBinding);
	}

	@Override
	public UserCache get() {
		UserCache result = new UserCache();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(UserCache object) {
		object.mUserDB = userDbBinding.get();
	}
}
