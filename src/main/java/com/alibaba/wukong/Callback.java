package com.alibaba.wukong;

/**
 * 异步调用的结果回调
 */
public interface Callback<T> {

    void onSuccess(T result);

    /**
     * @param code   错误码，见 {@link AuthConstants.ErrorCode}
     * @param reason 错误描述
     */
    void onException(String code, String reason);

    void onProgress(T data, int progress);
}
