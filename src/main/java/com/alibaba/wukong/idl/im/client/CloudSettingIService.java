package com.alibaba.wukong.idl.im.client;

import com.alibaba.wukong.idl.im.models.CloudSettingModel;
import com.selrovel.idl.client.RequestHandler;
import com.selrovel.idl.service.SClient;

/**
 * Stores one cloud setting; the answer is the settings version it gave.
 */
public interface CloudSettingIService extends SClient {

    void updateCloudSettings(CloudSettingModel setting, RequestHandler<Long> callback);

}
