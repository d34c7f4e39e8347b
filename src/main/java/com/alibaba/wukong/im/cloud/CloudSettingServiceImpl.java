/*
 * Implements the cloud setting service on top of CloudSettingRpc and CloudSettingPref.
 * updateString checks its input, sends the setting to the server on the IMContext executor and, on
 * success, caches the setting and the returned version locally. getString reads only that local
 * cache, also through an RpcTask. The overloads without a module use the app package name from
 * getPackageKey. All three fields are filled by injection before any method is used.
 */
package com.alibaba.wukong.im.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.im.CloudSetting;
import com.alibaba.wukong.im.CloudSettingService;

import image.RpcTask;
import com.alibaba.wukong.im.context.IMContext;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
public class CloudSettingServiceImpl implements CloudSettingService {

    @Inject
    protected IMContext mIMContext;

    @Inject
    @Named("wukongim")
    protected Context mContext;

    @Inject
    protected CloudSettingRpc mCloudSettingRpc;

    @Override
    public void updateString(String key, String value, CloudSetting.EffectScopeType scope,
                             Callback<Long> callback) {
        //get default package name as moduleName
        final String module = CloudSettingPref.getPackageKey(mContext);
        updateString(module, key, value, scope, callback);
    }

    @Override
    public void updateString(String module, String key, String value, CloudSetting.EffectScopeType scope,
                             Callback<Long> callback) {
        // An empty value is rejected along with an empty module or key. The callback receives the
        // parameter error and no task is started.
        if (TextUtils.isEmpty(module) || TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR:  module、key or " +
                    "value is empty");
            return;
        }

        final CloudSettingImpl object = new CloudSettingImpl();
        object.moduleName = module;
        object.key = key;
        object.mValue = value;
        object.effectScope = scope;

        new RpcTask<Void, Long>(callback, false, true, mIMContext.getExecutor()) {

            @Override
            public void doRequest(Void request, Callback<Long> rpcHandler) {
                // toModel runs on the executor and reads IMContext's uid and domain at that
                // moment.
                mCloudSettingRpc.updateSettings(object.toModel(), rpcHandler);
            }

            @Override
            public RpcTask<Void, Long>.Result processResult(final RpcTask<Void, Long>.Result result) {
                // The local cache changes only when the server call succeeds with a non-null
                // version, so a failed update leaves the earlier stored value in place. The result
                // is passed on unchanged to the callback.
                if (result.success && (result.data != null)) {
                    CloudSettingPref.mergeSetting(mContext, object);
                    CloudSettingPref.saveVersion(mContext, result.data);
                }
                return result;
            }
        }.start();
    }

    @Override
    public void getString(String key, Callback<String> callback) {
        //get default package name as moduleName
        final String module = CloudSettingPref.getPackageKey(mContext);
        getString(module, key, callback);
    }

    @Override
    public void getString(final String module, final String key,
                          Callback<String> callback) {
        if (TextUtils.isEmpty(module) || TextUtils.isEmpty(key)) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR:  module or key " +
                    "is empty");
            return;
        }

        // No server call is made: doRequest answers from the local file, so a value is found only
        // if it was stored there earlier.
        new RpcTask<Void, String>(callback, false, false, mIMContext.getExecutor()) {

            @Override
            public void doRequest(Void request, Callback<String> rpcHandler) {
                CloudSetting cloudSetting = CloudSettingPref.getSetting(mContext, module, key);
                if (cloudSetting != null) {
                    rpcHandler.onSuccess(cloudSetting.getValue());
                } else {
                    // A missing setting is reported as success with a null value rather than as an
                    // error, so callers must treat null as not set.
                    rpcHandler.onSuccess(null);
                }
            }

        }.start();
    }
}
