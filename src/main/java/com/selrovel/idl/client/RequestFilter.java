package com.selrovel.idl.client;

/**
 * Changes a request while RpcCall builds it, e.g. adds a header.
 */
public interface RequestFilter {
    void filter(RequestContext context);
}
