/*
 * Lets Dagger build CallServiceImpl as a non-singleton: get calls the no-argument constructor,
 * then injectMembers sets mImContext from the IMContext binding that attach resolved.
 */
package com.alibaba.wukong.im.base;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import com.alibaba.wukong.im.context.IMContext;

import java.util.Set;

import javax.inject.Provider;

public final class CallServiceImpl$$InjectAdapter extends Binding<CallServiceImpl> implements Provider<CallServiceImpl>, MembersInjector<CallServiceImpl> {
  private Binding<IMContext> mImContext;

  public CallServiceImpl$$InjectAdapter() {
    super("com.alibaba.wukong.im.base.CallServiceImpl", "members/com.alibaba.wukong.im.base.CallServiceImpl", false, com.alibaba.wukong.im.base.CallServiceImpl.class);
  }

  @Override
  public void attach(Linker linker) {
    // The IMContext field is bound under the IMContext key. Only the key string decides what is
    // injected.
    mImContext = (Binding<IMContext>) linker.requestBinding("com.alibaba.wukong.im.context.IMContext", com.alibaba.wukong.im.base.CallServiceImpl.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only member injection needs a binding, since the constructor takes no arguments, so
    // getBindings stays empty.
    injectMembersBindings.add(mImContext);
  }

  @Override
  public CallServiceImpl get() {
    // Each call makes a new instance because the binding was created with singleton false.
    com.alibaba.wukong.im.base.CallServiceImpl result = new com.alibaba.wukong.im.base.CallServiceImpl();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(com.alibaba.wukong.im.base.CallServiceImpl object) {
    object.mImContext = mImContext.get();
  }

}
