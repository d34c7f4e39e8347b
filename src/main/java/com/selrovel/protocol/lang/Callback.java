package com.selrovel.protocol.lang;

/**
 * Receives one value: a response, a reply or a result.
 */
public interface Callback<T> {
    void apply(T value);
}
