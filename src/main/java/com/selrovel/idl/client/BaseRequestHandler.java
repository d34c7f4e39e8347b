package com.selrovel.idl.client;

import com.selrovel.idl.service.ResultError;
import com.selrovel.protocol.core.Request;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds a call's values, builder and filters. Subclasses name the result type as the first type
 * argument of their generic superclass, e.g. new MessageRequestHandler<ProfileModel, User>(cb){}.
 */
public abstract class BaseRequestHandler<T> implements RequestHandler<T> {

    private final Map<String, Object> values = new HashMap<String, Object>();
    private final RequestFilterChain filterChain = new RequestFilterChain();
    private Request.Builder requestBuilder;

    public void put(String key, Object value) {
        values.put(key, value);
    }

    @Override
    public Object get(String key) {
        return values.get(key);
    }

    public void addBeforeFilter(RequestFilter filter) {
        filterChain.addBefore(filter);
    }

    @Override
    public RequestFilterChain getRequestFilterChain() {
        return filterChain;
    }

    @Override
    public Request.Builder getRequestBuilder() {
        return requestBuilder;
    }

    @Override
    public void setRequestBuilder(Request.Builder builder) {
        this.requestBuilder = builder;
    }

    @Override
    public void caught(ResultError error, Throwable cause) {
    }

    /**
     * The first type argument of the nearest parameterized superclass; Object when only a type
     * variable is found there (a raw subclass), so the body is left as decoded.
     */
    @Override
    public Type getType() {
        Class<?> clazz = getClass();
        while (clazz != BaseRequestHandler.class) {
            Type superType = clazz.getGenericSuperclass();
            if (superType instanceof ParameterizedType) {
                Type type = ((ParameterizedType) superType).getActualTypeArguments()[0];
                return type instanceof Class || type instanceof ParameterizedType ? type : Object.class;
            }
            clazz = clazz.getSuperclass();
        }
        return Object.class;
    }
}
