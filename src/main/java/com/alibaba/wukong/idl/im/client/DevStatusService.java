/*
 * Declares one asynchronous kick call that takes a badge base value and signals completion through
 * a Void handler.
 */
package com.alibaba.wukong.idl.im.client;

import com.selrovel.idl.client.RequestHandler;
import com.selrovel.idl.service.SClient;

public interface DevStatusService extends SClient {

    void kick(Integer badgeBase, RequestHandler<Void> callback);

}
