package com.selrovel.protocol.android;

/**
 * Receives the answer to a message that was sent.
 */
public interface Reply<T> {
    void on(T t);
}
