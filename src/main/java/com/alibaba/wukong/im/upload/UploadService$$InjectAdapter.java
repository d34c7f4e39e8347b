/*
 * Builds and fills UploadService objects for the Dagger graph. attach looks up bindings for
 * IMContext and UploadDB, and getDependencies declares both as field dependencies.
 * createUploadService and injectMembers copy their values into the object through injectFields.
 * attach must run before either path, because injectFields reads the binding fields.
 */
package com.alibaba.wukong.im.upload;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import com.alibaba.wukong.im.context.IMContext;

import java.util.Set;

import javax.inject.Provider;

public final class UploadService$$InjectAdapter
    extends Binding<UploadService>
    implements MembersInjector<UploadService>, Provider<UploadService> {

    private Binding<IMContext> imContextBinding;
    private Binding<UploadDB> uploadDBBinding;

    @Override
    public UploadService get() {
        return createUploadService();
    }

    @Override
    public void injectMembers(UploadService object) {
        injectFields(object);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(imContextBinding);
        // Listed as members dependencies because both values are written into fields after
        // construction, not passed to the constructor.
        injectMembersBindings.add(uploadDBBinding);
    }

    @Override
    public void attach(Linker linker) {
        imContextBinding = (Binding<IMContext>) linker.requestBinding("com.alibaba.wukong.im.context.IMContext", UploadService.class, getClass().getClassLoader());
        uploadDBBinding = (Binding<UploadDB>) linker.requestBinding("com.alibaba.wukong.im.upload.UploadDB", UploadService.class, getClass().getClassLoader());
    }

    public UploadService$$InjectAdapter() {
        // The true third argument registers the binding as a singleton, in line with the
        // @Singleton annotation on UploadService.
        super("com.alibaba.wukong.im.upload.UploadService", "members/com.alibaba.wukong.im.upload.UploadService", true, UploadService.class);
    }

    public UploadService createUploadService() {
        // The protected constructor is reachable only because this adapter shares UploadService's
        // package.
        UploadService result = new UploadService();
        injectFields(result);
        return result;
    }

    public void injectFields(UploadService object) {
        object.mIMContext = imContextBinding.get();
        object.mUploadDB = uploadDBBinding.get();
    }
}
