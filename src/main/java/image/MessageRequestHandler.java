/*
 * Base for request handlers that turn a raw response T into V through the subclass's convert and
 * report it to a Callback. Failures reach the same callback as a code and a reason. The
 * constructor attaches the shared header filter to every handler.
 */
package image;

import android.text.TextUtils;

import com.alibaba.wukong.Callback;
import com.selrovel.idl.client.BaseRequestHandler;
import com.selrovel.idl.service.ResultError;
import com.selrovel.protocol.core.MessageID;
import com.selrovel.protocol.core.Request;

public abstract class MessageRequestHandler<T, V> extends BaseRequestHandler<T> {

    Callback<V> listener;

    private String mid;

    public MessageRequestHandler(Callback<V> listener) {
        this.listener = listener;
        addBeforeFilter(HeaderRequestFilter.getInstance());
    }

    public void notifyException(String code, String reason, Throwable throwable) {
        if (listener != null) {
            listener.onException(code, reason);
        }
    }

    public void notifyResult(T result) {
        if (listener != null) {
            listener.onSuccess(convert(result));
        }
    }

    /**
     * A "600" code gets a fixed Chinese message saying the network is unavailable in place of the
     * server's reason. A null error reports a null code and reason.
     */
    @Override
    public void caught(ResultError r, Throwable c) {
        super.caught(r, c);
        if (r != null) {
            if ("600".equals(r.code)) {
                notifyException(r.code, "网络连接不可用，请稍后重试", c);
            } else {
                notifyException(r.code, r.reason, c);
            }
        } else {
            notifyException(null, null, c);
        }
    }

    @Override
    public void onSuccess(T result) {
        notifyResult(result);
    }

    public abstract V convert(T t);

    /**
     * The id is generated and stored under "mid" on the first call only, so later calls return the
     * same value.
     */
    public String getMid() {
        if (TextUtils.isEmpty(mid)) {
            mid = MessageID.genMid();
            put("mid", mid);
        }
        return mid;
    }

    public void setTimeout(long timeout) {
        Request.Builder builder = getRequestBuilder();
        if (builder != null) {
            builder.timeout(timeout);
        }
    }

}
