/*
 * Builds and fills MessageDs instances for dependency injection. attach asks the linker for
 * bindings under the IMContext and DBManager keys, getDependencies reports both as
 * member-injection dependencies, and get constructs a MessageDs through its no-argument
 * constructor and then calls injectMembers to assign both fields. attach must run before get or
 * injectMembers, because the binding fields stay null until then.
 */
package com.alibaba.wukong.im.message;

import com.alibaba.bee.DBManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import com.alibaba.wukong.im.context.IMContext;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding adapter for {@link MessageDs}.
 */
public final class MessageDs$$InjectAdapter extends Binding<MessageDs> implements Provider<MessageDs>, MembersInjector<MessageDs> {
  private Binding<IMContext> imContextBinding;
  private Binding<DBManager> dbManagerBinding;

  public MessageDs$$InjectAdapter() {
    // The third argument marks the binding as a singleton, which matches the @Singleton annotation
    // on MessageDs.
    super("com.alibaba.wukong.im.message.MessageDs", "members/com.alibaba.wukong.im.message.MessageDs", true, MessageDs.class);
  }

  @Override
  public void attach(Linker linker) {
    // The IMContext field is resolved under the IMContext key. Whatever is bound there must be a
    // IMContext, since the cast is unchecked.
    imContextBinding = (Binding<IMContext>) linker.requestBinding("com.alibaba.wukong.im.context.IMContext", MessageDs.class, getClass().getClassLoader());
    dbManagerBinding = (Binding<DBManager>) linker.requestBinding("com.alibaba.bee.DBManager", MessageDs.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings go into the members set rather than the get set because they fill fields after
    // construction instead of being passed to the constructor.
    injectMembersBindings.add(imContextBinding);
    injectMembersBindings.add(dbManagerBinding);
  }

  @Override
  public MessageDs get() {
    MessageDs result = new MessageDs();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MessageDs object) {
    object.mIMContext = imContextBinding.get();
    object.mDBManager = dbManagerBinding.get();
  }

}
