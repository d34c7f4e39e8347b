/*
 * Static helpers that check call arguments before a request is made, generate client-side ids, and
 * adapt list callbacks between element types. Each check reports a failure to the given callback
 * through CallbackUtils and returns false, so callers can return early.
 */
package image;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.context.IMContext;
import com.alibaba.wukong.im.message.MessageImpl;
import com.alibaba.wukong.im.trace.TraceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class RequestValidator {

    private static final Random random = new Random(System.currentTimeMillis());
    private static AtomicInteger counter = new AtomicInteger();

    public static boolean checkLogin(Callback<?> listener, IMContext imContext){
        boolean hasLogin = imContext.isLogin();
        if(!hasLogin) {
            TraceUtil.logError("[TAG] Chk login", "not login");
            CallbackUtils.onException(listener, "101004", "NOT_LOGIN_ERR");
        }
        return hasLogin;
    }

    public static boolean checkOpenIds(Callback<?> listener, List<Long> openIds){
        boolean pass = true;
        if (openIds == null || openIds.isEmpty()) {
            CallbackUtils.onException(listener, "101002", "PARAMETER_ERR: openid is empty");
            pass = false;
        }
        return pass;
    }

    public static boolean checkMessage(Callback<?> listener, Message message){
        boolean pass = true;
        // A null message passes. Only a non-null object of another Message implementation is
        // rejected.
        if ((message != null) && (!(message instanceof MessageImpl))) {
            CallbackUtils.onException(listener, "101002", "PARAMETER_ERR: message must build from Conversation");
            pass = false;
        }
        return pass;

    }

    public static String generateMessageId() {
        // Once the counter reaches 238328 it is reset to 0, so the suffix restarts at 1; otherwise
        // it keeps counting up. The id is the Base62 form of the current time followed by that of
        // the counter.
        if (counter.compareAndSet(238328, 0))
        ;
        return Base62.encode(System.currentTimeMillis())
                + Base62.encode(counter.incrementAndGet());
    }

    public static long generateTempId() {
        // Negative by construction. At 1,700,000,000,000 ms with a random 42 it yields
        // -1,700,000,000,000,042, so isInvalidMid reports every such id as invalid.
        return -(System.currentTimeMillis() * 1000 + random.nextInt(1000));
    }

    public static boolean isInvalidMid(long mid) {
        if (mid <= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Passes a List<T> to a callback that expects List<S> by copying into one reused List<S>. The
     * same list object is cleared and refilled on every progress and success call, so a callback
     * that keeps it sees later contents.
     */
    public static class ListCallbackAdapter<S, T extends S> implements Callback<List<T>> {

        private Callback<List<S>> callback;
        private List<S> list;

        public ListCallbackAdapter(Callback<List<S>> callback) {
            this.callback = callback;
        }
        @Override
        public void onProgress(List<T> list, int progress) {
            notifyProgress(list, progress);
        }
        @Override
        public void onSuccess(List<T> list) {
            notifySuccess(list);
        }
        public void notifyProgress(List<T> list, int progress) {
            if (callback != null) {
                if (this.list == null) {
                    this.list = new ArrayList<S>();
                }
                this.list.clear();
                this.list.addAll(list);
                callback.onProgress(this.list, progress);
            }
        }
        public void notifySuccess(List<T> list) {
            if (callback != null) {
                if (this.list == null) {
                    this.list = new ArrayList<S>();
                }
                this.list.clear();
                this.list.addAll(list);
                callback.onSuccess(this.list);
            }
        }
        public void onException(String code, String reason){
            if (callback != null) {
                callback.onException(code, reason);
            }
        }
    }
}
