/*
 * Sends a single cloud setting update to the server and hands the Long result to the caller's
 * Callback. The parameters are checked first. A failing check reports an error code at once and
 * makes no request; otherwise the request goes through a service client obtained from
 * ServiceFactory.
 */
package com.alibaba.wukong.im.cloud;

import android.text.TextUtils;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.idl.im.client.CloudSettingIService;
import com.alibaba.wukong.idl.im.models.CloudSettingModel;
import com.selrovel.idl.client.ServiceFactory;

import image.MessageRequestHandler;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared instance, created by the injector through the empty constructor. It keeps no fields,
 * so concurrent calls share no state.
 */
@Singleton
public class CloudSettingRpc {
    @Inject
    public CloudSettingRpc() {
    }

    /**
     * Precondition: setting must be non-null and both its moduleName and its key non-empty.
     * Otherwise the listener gets error code 101002 and no RPC is sent.
     */
    public void updateSettings(CloudSettingModel setting, Callback<Long> listener) {
        //param check
        if(setting == null || TextUtils.isEmpty(setting.moduleName) || TextUtils.isEmpty(setting.key)) {
            // With a null listener, a bad parameter is dropped without any report.
            if(listener != null) {
                listener.onException("101002", "PARAMETER_ERR: moduleName or key is null");
            }
            return;
        }
        // The RPC result is a Long, and it reaches the listener unchanged.
        MessageRequestHandler<Long, Long> handler = new MessageRequestHandler<Long, Long>(listener) {
            @Override
            public Long convert(Long object) {
                return identity(object);
            }

            public Long identity(Long rpcDo) {
                return rpcDo;
            }
        };
        // The service client is looked up on each call, and the handler built above carries the
        // reply back to listener.
        CloudSettingIService service = ServiceFactory.get(CloudSettingIService.class);
        service.updateCloudSettings(setting, handler);
    }
}
