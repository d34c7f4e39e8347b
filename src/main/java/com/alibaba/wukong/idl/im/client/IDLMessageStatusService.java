/*
 * One call covers a batch of message ids; its handler is typed Void, so no result value comes
 * back.
 */
package com.alibaba.wukong.idl.im.client;

import com.selrovel.idl.client.RequestHandler;
import com.selrovel.idl.service.SClient;

import java.util.List;

/**
 * Marks received messages as read.
 */
public interface IDLMessageStatusService extends SClient {

    void updateToRead(List<Long> messageIds, RequestHandler<Void> callback);

}
