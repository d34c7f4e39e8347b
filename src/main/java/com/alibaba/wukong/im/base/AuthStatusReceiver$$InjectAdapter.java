/*
 * Lets Dagger build AuthStatusReceiver as a singleton: get passes the wukongim-named Context to
 * the constructor and then fills the five @Inject fields. attach resolves each binding by its key
 * string, and getDependencies reports which bindings are needed to construct and which to inject
 * members. The linker must call attach before get or injectMembers.
 */
package com.alibaba.wukong.im.base;

import android.content.Context;

import com.alibaba.wukong.im.conversation.ConversationCache;
import com.alibaba.wukong.im.message.MessageCache;
import com.alibaba.wukong.im.user.UserCache;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import com.alibaba.wukong.im.context.IMContext;

import java.util.Set;

import javax.inject.Provider;

public final class AuthStatusReceiver$$InjectAdapter extends Binding<AuthStatusReceiver> implements Provider<AuthStatusReceiver>, MembersInjector<AuthStatusReceiver> {
  private Binding<IMContext> mIMContext;
  private Binding<Context> mContext;
  private Binding<ConversationCache> mConversationCache;
  private Binding<MessageCache> mMessageCache;
  private Binding<UserCache> mUserCache;
  /**
   * Used only for the constructor argument; it shares its key with mContext, so both resolve to
   * the same Context binding.
   */
  private Binding<Context> context;

  public AuthStatusReceiver$$InjectAdapter() {
    // The true flag marks the binding as singleton, matching the class's @Singleton annotation, so
    // the linker keeps the first instance.
    super("com.alibaba.wukong.im.base.AuthStatusReceiver", "members/com.alibaba.wukong.im.base.AuthStatusReceiver", true, com.alibaba.wukong.im.base.AuthStatusReceiver.class);
  }

  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("@javax.inject.Named(value=wukongim)/android.content.Context", com.alibaba.wukong.im.base.AuthStatusReceiver.class, getClass().getClassLoader());
    mContext = (Binding<Context>) linker.requestBinding("@javax.inject.Named(value=wukongim)/android.content.Context", com.alibaba.wukong.im.base.AuthStatusReceiver.class, getClass().getClassLoader());
    // A IMContext is requested under the IMContext key. The key string, not the field type,
    // decides what gets bound.
    mIMContext = (Binding<IMContext>) linker.requestBinding("com.alibaba.wukong.im.context.IMContext", com.alibaba.wukong.im.base.AuthStatusReceiver.class, getClass().getClassLoader());
    mConversationCache = (Binding<ConversationCache>) linker.requestBinding("com.alibaba.wukong.im.conversation.ConversationCache", com.alibaba.wukong.im.base.AuthStatusReceiver.class, getClass().getClassLoader());
    mMessageCache = (Binding<MessageCache>) linker.requestBinding("com.alibaba.wukong.im.message.MessageCache", com.alibaba.wukong.im.base.AuthStatusReceiver.class, getClass().getClassLoader());
    mUserCache = (Binding<UserCache>) linker.requestBinding("com.alibaba.wukong.im.user.UserCache", com.alibaba.wukong.im.base.AuthStatusReceiver.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The constructor argument goes in getBindings; the other five are needed only by
    // injectMembers.
    getBindings.add(context);
    injectMembersBindings.add(mContext);
    injectMembersBindings.add(mIMContext);
    injectMembersBindings.add(mConversationCache);
    injectMembersBindings.add(mMessageCache);
    injectMembersBindings.add(mUserCache);
  }

  @Override
  public AuthStatusReceiver get() {
    // The fields are still null while the constructor runs, which is why it registers with the
    // context argument rather than mContext.
    com.alibaba.wukong.im.base.AuthStatusReceiver result = new com.alibaba.wukong.im.base.AuthStatusReceiver(context.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(com.alibaba.wukong.im.base.AuthStatusReceiver object) {
    // Copies each resolved binding into the protected fields, reachable directly because the
    // adapter shares the package.
    object.mContext = mContext.get();
    object.mIMContext = mIMContext.get();
    object.mConversationCache = mConversationCache.get();
    object.mMessageCache = mMessageCache.get();
    object.mUserCache = mUserCache.get();
  }

}
