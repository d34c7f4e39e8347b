/*
 * Registers IMModule's eight provider methods with the Dagger 1 graph under string keys, each
 * wrapped in a ProvidesBinding whose get() forwards to the matching module method. The linker
 * calls attach on each binding so the five service bindings can look up the binding for their
 * concrete implementation class. It then calls getDependencies so the graph can check those
 * lookups. After linking, get() resolves the implementation and hands it to the module. The key
 * strings, injectKeys and staticInjections must match IMModule's annotations and the consumers'
 * keys as plain text.
 */
package com.alibaba.wukong.im.context;

import android.content.Context;

import com.alibaba.bee.DBManager;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.im.CloudSettingService;
import com.alibaba.wukong.im.ConversationService;
import com.alibaba.wukong.im.IMEngine;
import com.alibaba.wukong.im.MessageBuilder;
import com.alibaba.wukong.im.MessageService;
import com.alibaba.wukong.im.UserService;
import com.alibaba.wukong.im.base.AppStatusTracker;
import com.alibaba.wukong.im.cloud.CloudSettingImpl;
import com.alibaba.wukong.im.cloud.CloudSettingServiceImpl;
import com.alibaba.wukong.im.cloud.CloudSettingPref;
import com.alibaba.wukong.im.conversation.ConversationImpl;
import com.alibaba.wukong.im.conversation.ConversationServiceImpl;
import com.alibaba.wukong.im.message.AudioStreamControllerImpl;
import com.alibaba.wukong.im.message.MessageBuilderImpl;
import com.alibaba.wukong.im.message.MessageImpl;
import com.alibaba.wukong.im.message.MessageServiceImpl;
import com.alibaba.wukong.im.trace.TraceUtil;
import com.alibaba.wukong.im.user.UserServiceImpl;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

/**
 * Registers the provider bindings of {@link IMModule}.
 */
public final class IMModule$$ModuleAdapter extends ModuleAdapter<IMModule>
{
  /**
   * Entry-point keys taken from the module's injects list, in the same order. The "members/"
   * prefix marks a members-injection key rather than a provision key, so AuthService and DBManager
   * are listed differently from the five service interfaces.
   */
  private static final String[] injectKeys = { "members/com.alibaba.wukong.auth.AuthService", "com.alibaba.wukong.im.ConversationService", "members/com.alibaba.bee.DBManager", "com.alibaba.wukong.im.MessageBuilder", "com.alibaba.wukong.im.UserService", "com.alibaba.wukong.im.MessageService", "com.alibaba.wukong.im.CloudSettingService", };
  private static final Class<?>[] staticInjections = { IMEngine.class, CloudSettingPref.class, CloudSettingImpl.class, ConversationImpl.class, MessageImpl.class, MessageServiceImpl.class, AppStatusTracker.class, TraceUtil.class, AudioStreamControllerImpl.class, };
  /**
   * Empty because the module includes no other modules and supplies every binding itself.
   */
  private static final Class<?>[] staticModuleClasses = {  };

  public IMModule$$ModuleAdapter()
  {
    // Arguments in order: module class, entry keys, static-injection classes, overrides false, no
    // includes, complete true and library false; complete true requires every dependency to
    // resolve inside the graph.
    super(IMModule.class, injectKeys, staticInjections, false, staticModuleClasses, true, false);
  }

  public void getBindings(BindingsGroup map, IMModule module)
  {
    // Both entry points register exactly the same set of bindings.
    addBindings(map, module);
  }

  public void addBindings(BindingsGroup map, IMModule module)
  {
    // Context is the only binding under a qualified key, so a consumer must ask for the
    // @Named("wukongim") Context, as the IMContext adapter does, to match it.
    map.contributeProvidesBinding("@javax.inject.Named(value=wukongim)/android.content.Context", new ContextBinding(module));
    // AuthService and DBManager come from module methods with no parameters, so their bindings
    // need no attach or getDependencies step.
    map.contributeProvidesBinding("com.alibaba.wukong.auth.AuthService", new AuthServiceBinding(module));
    map.contributeProvidesBinding("com.alibaba.bee.DBManager", new DBManagerBinding(module));
    // Each of these five maps an interface key to a binding that requests the concrete
    // implementation class separately in attach.
    map.contributeProvidesBinding("com.alibaba.wukong.im.ConversationService", new ConversationServiceBinding(module));
    map.contributeProvidesBinding("com.alibaba.wukong.im.MessageBuilder", new MessageBuilderBinding(module));
    map.contributeProvidesBinding("com.alibaba.wukong.im.UserService", new UserServiceBinding(module));
    map.contributeProvidesBinding("com.alibaba.wukong.im.MessageService", new MessageServiceBinding(module));
    map.contributeProvidesBinding("com.alibaba.wukong.im.CloudSettingService", new CloudSettingServiceBinding(module));
  }

  /**
   * Manages access to {@link IMModule#provideContext()}
   */
  public static final class ContextBinding extends ProvidesBinding<Context>
      implements Provider<Context>
  {
    private final IMModule module;

    public ContextBinding(IMModule module)
    {
      // The false singleton flag lets each request call provideContext again, which still yields
      // the same object because the module keeps a single Context.
      super("@javax.inject.Named(value=wukongim)/android.content.Context", false, "com.alibaba.wukong.im.context.IMModule", "provideContext");
      this.module = module;
      // Not marked as a library binding, in line with library false in the module adapter.
      setLibrary(false);
    }

    @Override 
    public Context get()
    {
      return provideContext();
    }

    public Context provideContext()
    {
      return module.provideContext();
    }
  }

  /**
   * Manages access to {@link IMModule#provideAuth()}
   */
  public static final class AuthServiceBinding extends ProvidesBinding<AuthService>
      implements Provider<AuthService>
  {
    private final IMModule module;

    public AuthServiceBinding(IMModule module)
    {
      // The true singleton flag makes the graph keep the first AuthService it gets, so this
      // binding calls AuthService.getInstance at most once.
      super("com.alibaba.wukong.auth.AuthService", true, "com.alibaba.wukong.im.context.IMModule", "provideAuth");
      this.module = module;
      setLibrary(false);
    }

    @Override 
    public AuthService get()
    {
      return provideAuth();
    }

    public AuthService provideAuth()
    {
      return module.provideAuth();
    }
  }

  /**
   * Manages access to {@link IMModule#provideDBManager()}
   */
  public static final class DBManagerBinding extends ProvidesBinding<DBManager>
      implements Provider<DBManager>
  {
    private final IMModule module;

    public DBManagerBinding(IMModule module)
    {
      // Cached as a singleton like AuthService, so DBManager.getInstance is reached once through
      // this binding.
      super("com.alibaba.bee.DBManager", true, "com.alibaba.wukong.im.context.IMModule", "provideDBManager");
      this.module = module;
      setLibrary(false);
    }

    @Override 
    public DBManager get()
    {
      return provideDBManager();
    }

    public DBManager provideDBManager()
    {
      return module.provideDBManager();
    }
  }

  /**
   * Manages access to {@link IMModule#provideConversationService(ConversationServiceImpl)}
   */
  public static final class ConversationServiceBinding extends ProvidesBinding<ConversationService>
      implements Provider<ConversationService>
  {
    private final IMModule module;
    /**
     * Stays null until attach runs, so get() relies on the linker having attached this binding
     * first.
     */
    private Binding<ConversationServiceImpl> implBinding;

    public ConversationServiceBinding(IMModule module)
    {
      super("com.alibaba.wukong.im.ConversationService", true, "com.alibaba.wukong.im.context.IMModule", "provideConversationService");
      this.module = module;
      setLibrary(false);
    }

    @Override 
    public void attach(Linker linker)
    {
      // Requests the unqualified concrete-class key, naming IMModule as the requester for the
      // linker's error reports.
      implBinding = (Binding<ConversationServiceImpl>) linker.requestBinding("com.alibaba.wukong.im.conversation.ConversationServiceImpl", IMModule.class, getClass().getClassLoader());
    }

    @Override 
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
      // Reporting implBinding lets the graph check that ConversationServiceImpl can be resolved
      // before any get() call.
      getBindings.add(implBinding);
    }

    @Override 
    public ConversationService get()
    {
      return provideConversationService();
    }

    public ConversationService provideConversationService()
    {
      // With the singleton flag, implBinding.get() is reached only on the first request; the
      // module returns the implementation unchanged as the interface.
      return module.provideConversationService(implBinding.get());
    }
  }

  /**
   * Manages access to {@link IMModule#provideMessageBuilder(MessageBuilderImpl)}
   */
  public static final class MessageBuilderBinding extends ProvidesBinding<MessageBuilder>
      implements Provider<MessageBuilder>
  {
    private final IMModule module;
    /**
     * Filled in attach, as in ConversationServiceBinding.
     */
    private Binding<MessageBuilderImpl> implBinding;

    public MessageBuilderBinding(IMModule module)
    {
      super("com.alibaba.wukong.im.MessageBuilder", true, "com.alibaba.wukong.im.context.IMModule", "provideMessageBuilder");
      this.module = module;
      setLibrary(false);
    }

    @Override 
    public void attach(Linker linker)
    {
      // A mismatch between this key and the key MessageBuilderImpl is bound under leaves the
      // dependency unresolved at link time.
      implBinding = (Binding<MessageBuilderImpl>) linker.requestBinding("com.alibaba.wukong.im.message.MessageBuilderImpl", IMModule.class, getClass().getClassLoader());
    }

    @Override 
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
      getBindings.add(implBinding);
    }

    @Override 
    public MessageBuilder get()
    {
      return provideMessageBuilder();
    }

    public MessageBuilder provideMessageBuilder()
    {
      // The singleton flag makes every MessageBuilder consumer share the one MessageBuilderImpl
      // built here.
      return module.provideMessageBuilder(implBinding.get());
    }
  }

  /**
   * Manages access to {@link IMModule#provideUserService(UserServiceImpl)}
   */
  public static final class UserServiceBinding extends ProvidesBinding<UserService>
      implements Provider<UserService>
  {
    private final IMModule module;
    private Binding<UserServiceImpl> implBinding;

    public UserServiceBinding(IMModule module)
    {
      super("com.alibaba.wukong.im.UserService", true, "com.alibaba.wukong.im.context.IMModule", "provideUserService");
      this.module = module;
      setLibrary(false);
    }

    @Override 
    public void attach(Linker linker)
    {
      // Requests the concrete UserServiceImpl key, following the same pattern as the other service
      // bindings.
      implBinding = (Binding<UserServiceImpl>) linker.requestBinding("com.alibaba.wukong.im.user.UserServiceImpl", IMModule.class, getClass().getClassLoader());
    }

    @Override 
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
      getBindings.add(implBinding);
    }

    @Override 
    public UserService get()
    {
      return provideUserService();
    }

    public UserService provideUserService()
    {
      // Hands the resolved implementation to the module, which returns it unchanged as
      // UserService.
      return module.provideUserService(implBinding.get());
    }
  }

  /**
   * Manages access to {@link IMModule#provideMessageService(MessageServiceImpl)}
   */
  public static final class MessageServiceBinding extends ProvidesBinding<MessageService>
      implements Provider<MessageService>
  {
    private final IMModule module;
    private Binding<MessageServiceImpl> implBinding;

    public MessageServiceBinding(IMModule module)
    {
      super("com.alibaba.wukong.im.MessageService", true, "com.alibaba.wukong.im.context.IMModule", "provideMessageService");
      this.module = module;
      setLibrary(false);
    }

    @Override 
    public void attach(Linker linker)
    {
      // MessageServiceImpl is also listed in staticInjections, so it takes part both as a bound
      // instance and through its static fields.
      implBinding = (Binding<MessageServiceImpl>) linker.requestBinding("com.alibaba.wukong.im.message.MessageServiceImpl", IMModule.class, getClass().getClassLoader());
    }

    @Override 
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
      getBindings.add(implBinding);
    }

    @Override 
    public MessageService get()
    {
      return provideMessageService();
    }

    public MessageService provideMessageService()
    {
      // The singleton flag caches this result, so the implementation is resolved once for all
      // MessageService requests.
      return module.provideMessageService(implBinding.get());
    }
  }

  /**
   * Manages access to {@link IMModule#provideCloudSettingService(CloudSettingServiceImpl)}
   */
  public static final class CloudSettingServiceBinding extends ProvidesBinding<CloudSettingService>
      implements Provider<CloudSettingService>
  {
    private final IMModule module;
    private Binding<CloudSettingServiceImpl> implBinding;

    public CloudSettingServiceBinding(IMModule module)
    {
      super("com.alibaba.wukong.im.CloudSettingService", true, "com.alibaba.wukong.im.context.IMModule", "provideCloudSettingService");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker)
    {
      // Requests the concrete CloudSettingServiceImpl key; the related CloudSettingImpl and
      // CloudSettingPref appear only among the static-injection classes.
      implBinding = (Binding<CloudSettingServiceImpl>) linker.requestBinding("com.alibaba.wukong.im.cloud.CloudSettingServiceImpl", IMModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
      getBindings.add(implBinding);
    }

    @Override
    public CloudSettingService get()
    {
      // Unlike the other four service bindings, this one has no separate provide method and calls
      // the module directly from get().
      return module.provideCloudSettingService(implBinding.get());
    }
  }
}
