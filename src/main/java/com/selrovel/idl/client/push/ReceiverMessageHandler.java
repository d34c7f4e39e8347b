/*
 * Base for handlers of pushed messages on one topic. The constructor reads the content type from
 * the subclass's type argument and registers the handler with MessageDispatcher straight away.
 */
package com.selrovel.idl.client.push;

import app.auth.MessageDispatcher;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class ReceiverMessageHandler<T> {

    private Type type;
    private String topic;

    public ReceiverMessageHandler(String s) {
        // Works only for a class that directly extends this one with a concrete type argument;
        // otherwise the cast to ParameterizedType fails.
        Type superType = getClass().getGenericSuperclass();
        ParameterizedType pt = (ParameterizedType) superType;
        type = pt.getActualTypeArguments()[0];
        topic = s;
        // Registration happens before any subclass fields are initialized.
        MessageDispatcher.INSTANCE.register((ReceiverMessageHandler<Object>) this);
    }

    public String getTopic() {
        return topic;
    }

    public Type getReturnType() {
        return type;
    }

    public abstract void onReceived(T content, AckCallback callback);

    public interface AckCallback {
        void success();
        void failed(String errorMsg);
        String getMid();
    }
}
