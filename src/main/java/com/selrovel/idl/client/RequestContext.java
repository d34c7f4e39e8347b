package com.selrovel.idl.client;

import com.selrovel.protocol.core.Request;

/**
 * What a RequestFilter sees of a call: the request being built.
 */
public interface RequestContext {
    Request.Builder getRequestBuilder();
}
