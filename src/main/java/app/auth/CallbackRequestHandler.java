package app.auth;

import com.alibaba.wukong.Callback;

import image.MessageRequestHandler;

import java.lang.reflect.Type;

/**
 * Hands an RPC result to a Callback unchanged. Callers subclass it anonymously with the result
 * type, which getType reads back; voidResult marks a call whose answer has no body to decode.
 */
public class CallbackRequestHandler<T> extends MessageRequestHandler<T, T> {

    private final boolean voidResult;

    public CallbackRequestHandler(Callback<T> callback) {
        this(callback, false);
    }

    public CallbackRequestHandler(Callback<T> callback, boolean voidResult) {
        super(callback);
        this.voidResult = voidResult;
    }

    @Override
    public T convert(T t) {
        return t;
    }

    @Override
    public Type getType() {
        return voidResult ? Void.class : super.getType();
    }
}
