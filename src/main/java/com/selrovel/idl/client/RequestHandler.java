package com.selrovel.idl.client;

import com.selrovel.idl.service.ResultError;
import com.selrovel.protocol.core.Request;

import java.lang.reflect.Type;

/**
 * The last parameter of every IDL service method: it carries the call's extra values and filters
 * into RpcCall and receives the decoded result or the error.
 */
public interface RequestHandler<T> extends RequestContext {

    Object get(String key);

    void setRequestBuilder(Request.Builder builder);

    RequestFilterChain getRequestFilterChain();

    void onSuccess(T result);

    /**
     * error is null when the call failed before an answer arrived; cause is then set.
     */
    void caught(ResultError error, Throwable cause);

    /**
     * The type the answer's body is decoded to; Void.class for a call without a result.
     */
    Type getType();
}
