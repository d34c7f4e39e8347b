package com.selrovel.protocol.android;

import com.selrovel.protocol.lang.Callback;

/**
 * Handles a message routed to it by path and answers through the callback.
 */
public interface Receive<T, R> {
    void apply(T request, Callback<R> callback);
}
