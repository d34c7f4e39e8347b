/*
 * Lets Dagger create and field-inject PrefsTools. attach resolves the Context bound under the name
 * wukongim, and getDependencies reports it as a members-injection dependency. Both get and
 * injectMembers end in injectContext, which copies that Context into the public field. The Linker
 * must call attach before either of them, since contextBinding stays null until then.
 */
package com.alibaba.wukong.im.utils;

import android.content.Context;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injection stub for class com.alibaba.wukong.im.utils.PrefsTools.
 */
public final class PrefsTools$$InjectAdapter extends Binding<PrefsTools> implements MembersInjector<PrefsTools>, Provider<PrefsTools> {

    private Binding<Context> contextBinding;

    @Override
    public PrefsTools get() {
        return createInstance();
    }

    @Override
    public void injectMembers(PrefsTools object) {
        injectContext(object);
    }

    public PrefsTools$$InjectAdapter() {
        // The true flag marks the binding as a singleton, matching @Singleton on PrefsTools.
        super("com.alibaba.wukong.im.utils.PrefsTools", "members/com.alibaba.wukong.im.utils.PrefsTools", true,
                PrefsTools.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        contextBinding = (Binding<Context>) linker.requestBinding("@javax.inject.Named(value=wukongim)/android.content.Context",
                PrefsTools.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(contextBinding);
    }

    public PrefsTools createInstance() {
        // PrefsTools shows no constructor of its own, so every dependency arrives through field
        // injection after construction.
        PrefsTools result = new PrefsTools();
        injectContext(result);
        return result;
    }

    public void injectContext(PrefsTools object) {
        object.mContext = contextBinding.get();
    }
}
