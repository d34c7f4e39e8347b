/*
 * Builds and fills UploadDB objects for the Dagger graph. attach looks up the IMContext and
 * DBManager bindings, and getDependencies reports both as field dependencies. get and
 * injectMembers then copy their current values into the object's fields through injectFields.
 * attach has to run before injectFields, since the binding fields start out null.
 */
package com.alibaba.wukong.im.upload;

import com.alibaba.bee.DBManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import com.alibaba.wukong.im.context.IMContext;

import java.util.Set;

import javax.inject.Provider;

public final class UploadDB$$InjectAdapter
    extends Binding<UploadDB>
    implements MembersInjector<UploadDB>, Provider<UploadDB> {

    private Binding<IMContext> imContextBinding;
    private Binding<DBManager> dbManagerBinding;

    @Override
    public UploadDB get() {
        return createUploadDB();
    }

    @Override
    public void injectMembers(UploadDB object) {
        injectFields(object);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both bindings go into the members set rather than getBindings because they fill fields,
        // not constructor arguments.
        injectMembersBindings.add(imContextBinding);
        injectMembersBindings.add(dbManagerBinding);
    }

    @Override
    public void attach(Linker linker) {
        // The key names IMContext, while the field is a IMContext.
        imContextBinding = (Binding<IMContext>) linker.requestBinding("com.alibaba.wukong.im.context.IMContext", UploadDB.class, getClass().getClassLoader());
        dbManagerBinding = (Binding<DBManager>) linker.requestBinding("com.alibaba.bee.DBManager", UploadDB.class, getClass().getClassLoader());
    }

    public UploadDB$$InjectAdapter() {
        // The true third argument registers the binding as a singleton, in line with the
        // @Singleton annotation on UploadDB.
        super("com.alibaba.wukong.im.upload.UploadDB", "members/com.alibaba.wukong.im.upload.UploadDB", true, UploadDB.class);
    }

    public UploadDB createUploadDB() {
        // UploadDB's constructor is protected, and this adapter can call it only because it shares
        // UploadDB's package.
        UploadDB result = new UploadDB();
        injectFields(result);
        return result;
    }

    public void injectFields(UploadDB object) {
        object.mIMContext = imContextBinding.get();
        object.mDBManager = dbManagerBinding.get();
    }
}
