/*
 * Handles cloud-setting pushes delivered through the ReceiverMessageHandler base class. onReceived
 * passes each model to handleSettingPush, which rejects a null model or a null setting list
 * without acknowledging it. Otherwise it moves the work onto the IMContext executor. There each
 * model is converted to a CloudSettingImpl, the list is merged into the stored settings, the
 * push's latestVersion is saved, and only then is the ack sent.
 */
package com.alibaba.wukong.im.push.handler;

import android.content.Context;
import android.util.Log;

import com.alibaba.wukong.idl.im.models.CloudSettingModel;
import com.alibaba.wukong.idl.im.models.CloudSettingPushModel;
import com.alibaba.wukong.im.CloudSetting;
import com.alibaba.wukong.im.cloud.CloudSettingImpl;
import com.alibaba.wukong.im.cloud.CloudSettingPref;
import com.alibaba.wukong.im.trace.TraceUtil;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

import com.alibaba.wukong.im.context.IMContext;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

public class CloudSettingHandler extends ReceiverMessageHandler<CloudSettingPushModel> {
    @Inject
    @Named("wukongim")
    protected Context mContext;
    @Inject
    protected IMContext mIMContext;

    @Override
    public void onReceived(CloudSettingPushModel model, AckCallback ack) {
        handleSettingPush((CloudSettingPushModel) model, ack);
    }

    protected CloudSettingHandler() {
        // Registers under the "setting" key passed to the base class.
        super("setting");
    }

    public void handleSettingPush(final CloudSettingPushModel t,
                                  final AckCallback ack) {
        Log.v("CloudSettingHandler", "receive CloudSettingPushModel");

        if (t == null || t.cloudSettings == null) {
            Log.v("CloudSettingHandler", "received model is invalid");
            TraceUtil.logError("[TAG] CloudSet", "[Push] cloud mod null");
            // Never ack
            return;
        }
        // Conversion and storage run on the executor rather than the delivering thread; because
        // the ack is sent at the end of run, an exception there leaves the push unacknowledged.
        mIMContext.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                List<CloudSettingModel> cloudSettingModels = t.cloudSettings;
                ArrayList<CloudSetting> cloudSettings = new ArrayList<CloudSetting>();
                for (CloudSettingModel model : cloudSettingModels) {
                    CloudSettingImpl setting = CloudSettingImpl.fromModel(model);
                    cloudSettings.add(setting);
                }
                // Settings are merged before the version is saved, so the stored version is not
                // advanced past settings that were never written.
                CloudSettingPref.bulkMergeSettings(mContext, cloudSettings);
                CloudSettingPref.saveVersion(mContext, t.latestVersion.longValue());
                Log.d("CloudSettingHandler", "latestVersion=" + t.latestVersion);
                // A null ack is allowed; the settings are still stored.
                if (ack != null) {
                    ack.success();
                }
            }
        });
    }
}
