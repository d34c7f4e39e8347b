package com.selrovel.pack.common;

import java.lang.reflect.Type;

/**
 * Turns RPC bodies into values and back; the "dt" header names the Cast to use.
 */
public interface Cast {

    /**
     * The first value of the body, as type t.
     */
    Object cast(byte[] bytes, Type t) throws Exception;

    /**
     * One value per type, in order.
     */
    Object[] cast(byte[] bytes, Type[] ts) throws Exception;

    /**
     * arrayMode writes value as one item; otherwise an array value is written item by item, as the
     * arguments of a call.
     */
    byte[] cast(Object value, boolean arrayMode) throws Exception;
}
