/*
 * Fixed retry policy: every call reports three retries and a current timeout of 30000.
 */
package image;

import com.alibaba.doraemon.request.RetryPolicy;

public class DefaultRetryPolicy implements RetryPolicy {

    @Override
    public int getRetryCount() {
        return 3;
    }

    @Override
    public int getCurrentTimeout() {
        return 30000;
    }
}
