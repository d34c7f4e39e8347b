/*
 * Dagger binding that builds UserDB instances and fills their two injected fields, the IMContext
 * and the DBManager. The linker calls attach first to resolve both bindings. get and injectMembers
 * read those bindings, so they rely on attach having run. getDependencies reports both as
 * members-injection dependencies, so the graph can check them before use.
 */
package com.alibaba.wukong.im.user;

import com.alibaba.bee.DBManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import com.alibaba.wukong.im.context.IMContext;

import java.util.Set;

import javax.inject.Provider;

@SuppressWarnings("all")
public final class UserDB$$InjectAdapter extends Binding<UserDB> implements MembersInjector<UserDB>, Provider<UserDB> {
  private Binding<IMContext> imContextBinding;
  private Binding<DBManager> dbManagerBinding;

  public UserDB$$InjectAdapter() {
    // Registers the provide key and the members key, marks the binding as a singleton to match the
    // Singleton annotation on UserDB, and names UserDB as the class that requires it.
    super("com.alibaba.wukong.im.user.UserDB", "members/com.alibaba.wukong.im.user.UserDB", true, UserDB.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    imContextBinding = (Binding<IMContext>) linker.requestBinding("com.alibaba.wukong.im.context.IMContext", UserDB.class, getClass().getClassLoader());
    dbManagerBinding = (Binding<DBManager>) linker.requestBinding("com.alibaba.bee.DBManager", UserDB.class, getClass().getClassLoader());
  }

  /**
   * Used internally to gather dependencies at run time.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(imContextBinding);
    injectMembersBindings.add(dbManagerBinding);
  }

  @Override
  public UserDB get() {
    UserDB result = new UserDB();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(UserDB object) {
    object.mIMContext = imContextBinding.get();
    object.mDBManager = dbManagerBinding.get();
  }

}
