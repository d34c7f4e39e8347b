package com.alibaba.wukong.im.context;

import android.content.Context;

import com.alibaba.wukong.auth.AuthService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/** 
 * Binding that builds {@link IMContext} from the "wukongim" context and the {@link AuthService}.
 */
public final class IMContext$$InjectAdapter extends Binding<IMContext>
    implements Provider<IMContext>
{
  private Binding<Context> contextBinding;
  private Binding<AuthService> authServiceBinding;

  public IMContext$$InjectAdapter()
  {
    // The binding is registered under the IMContext key even though it builds a IMContext. The
    // true flag makes the linker keep one instance.
    super("com.alibaba.wukong.im.context.IMContext", "members/com.alibaba.wukong.im.context.IMContext", true, IMContext.class);
  }

  public void attach(Linker linker)
  {
    // This key must match the one IMModule$$ModuleAdapter contributes, qualifier included, or
    // linking fails.
    contextBinding = ((Binding<Context>) linker.requestBinding("@javax.inject.Named(value=wukongim)/android.content.Context", IMContext.class, getClass().getClassLoader()));
    authServiceBinding = ((Binding<AuthService>) linker.requestBinding("com.alibaba.wukong.auth.AuthService", IMContext.class, getClass().getClassLoader()));
  }

  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    getBindings.add(contextBinding);
    getBindings.add(authServiceBinding);
  }

  public IMContext get()
  {
    return createInstance();
  }

  public IMContext createInstance()
  {
    // Both bindings stay null until attach runs. Arguments go Context first, then AuthService.
    IMContext result = new IMContext(contextBinding.get(), authServiceBinding.get());
    return result;
  }

}
