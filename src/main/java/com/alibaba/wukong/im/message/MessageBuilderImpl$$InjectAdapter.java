/*
 * Lets Dagger create and member-inject MessageBuilderImpl. attach resolves the IMContext binding.
 * get builds an instance with the no-argument constructor and then sets its field, and
 * injectMembers sets the same field on an instance created elsewhere.
 */
package com.alibaba.wukong.im.message;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import com.alibaba.wukong.im.context.IMContext;

import java.util.Set;

import javax.inject.Provider;

public final class MessageBuilderImpl$$InjectAdapter extends Binding<MessageBuilderImpl> implements MembersInjector<MessageBuilderImpl>, Provider<MessageBuilderImpl> {
  private Binding<IMContext> imContextBinding;

  public MessageBuilderImpl$$InjectAdapter() {
    // The arguments are the provide key, the members key, a singleton flag matching the class's
    // @Singleton, and the class as requester.
    super("com.alibaba.wukong.im.message.MessageBuilderImpl", "members/com.alibaba.wukong.im.message.MessageBuilderImpl", true, MessageBuilderImpl.class);
  }

  @Override
  public void attach(Linker linker) {
    imContextBinding = (Binding<IMContext>) linker.requestBinding("com.alibaba.wukong.im.context.IMContext", MessageBuilderImpl.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only member-injection dependencies are reported, because the constructor takes no arguments.
    injectMembersBindings.add(imContextBinding);
  }

  @Override
  public MessageBuilderImpl get() {
    return provideInstance();
  }

  @Override
  public void injectMembers(MessageBuilderImpl object) {
    injectFields(object);
  }

  public MessageBuilderImpl provideInstance() {
    MessageBuilderImpl result = new MessageBuilderImpl();
    injectFields(result);
    return result;
  }

  public void injectFields(MessageBuilderImpl object) {
    object.mIMContext = imContextBinding.get();
  }

}
