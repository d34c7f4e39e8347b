/*
 * Dagger 1 binding that creates UserServiceImpl and fills its five injected fields. The linker
 * first calls attach to look up a binding for each field type by its class-name key.
 * getDependencies then reports those same bindings as members-injection dependencies, and get or
 * injectMembers later pulls one instance from each binding into the matching field. The binding
 * fields stay null until attach has run, so get and injectMembers can only work after linking.
 */
package com.alibaba.wukong.im.user;

import com.alibaba.wukong.im.upload.UploadService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import com.alibaba.wukong.im.context.IMContext;

import java.util.Set;

import javax.inject.Provider;

public final class UserServiceImpl$$InjectAdapter extends Binding<UserServiceImpl> implements MembersInjector<UserServiceImpl>, Provider<UserServiceImpl> {
    private Binding<IMContext> imContext;
    private Binding<UserRpc> userRpc;
    private Binding<UserCache> userCache;
    private Binding<UserEventPoster> userEventPoster;
    private Binding<UploadService> uploadService;

    public UserServiceImpl$$InjectAdapter() {
        // The first key is the provide key and the second the members-injection key. The true flag
        // registers the binding as a singleton, matching @Singleton on UserServiceImpl, and the
        // class is recorded as the type that requires it.
        super("com.alibaba.wukong.im.user.UserServiceImpl", "members/com.alibaba.wukong.im.user.UserServiceImpl", true, UserServiceImpl.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        imContext = (Binding<IMContext>) linker.requestBinding("com.alibaba.wukong.im.context.IMContext", UserServiceImpl.class, getClass().getClassLoader());
        userRpc = (Binding<UserRpc>) linker.requestBinding("com.alibaba.wukong.im.user.UserRpc", UserServiceImpl.class, getClass().getClassLoader());
        userCache = (Binding<UserCache>) linker.requestBinding("com.alibaba.wukong.im.user.UserCache", UserServiceImpl.class, getClass().getClassLoader());
        userEventPoster = (Binding<UserEventPoster>) linker.requestBinding("com.alibaba.wukong.im.user.UserEventPoster", UserServiceImpl.class, getClass().getClassLoader());
        uploadService = (Binding<UploadService>) linker.requestBinding("com.alibaba.wukong.im.upload.UploadService", UserServiceImpl.class, getClass().getClassLoader());
    }

    /**
     * Used internally to retrieve bindings from linked bindings/providers
     * according to their dependency graph.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All five bindings go into the members-injection set and none into getBindings, because
        // construction uses the no-argument constructor and every dependency arrives through
        // fields.
        injectMembersBindings.add(imContext);
        injectMembersBindings.add(userRpc);
        injectMembersBindings.add(userCache);
        injectMembersBindings.add(userEventPoster);
        injectMembersBindings.add(uploadService);
    }

    @Override
    public UserServiceImpl get() {
        // Construction and field injection are separate steps, so injectMembers can also fill an
        // instance that was created elsewhere.
        UserServiceImpl result = new UserServiceImpl();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(UserServiceImpl object) {
        object.mIMContext = imContext.get();
        object.mUserRpc = userRpc.get();
        object.mUserCache = userCache.get();
        object.mUserEventPoster = userEventPoster.get();
        object.mUploadService = uploadService.get();
    }
}
