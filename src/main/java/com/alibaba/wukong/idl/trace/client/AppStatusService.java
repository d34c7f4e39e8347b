package com.alibaba.wukong.idl.trace.client;

import com.selrovel.idl.client.RequestHandler;
import com.selrovel.idl.service.SClient;

/**
 * Tells the server whether the app is in use (0) or in the background (1).
 */
public interface AppStatusService extends SClient {

    void switchTo(Integer status, RequestHandler<Void> callback);

}
