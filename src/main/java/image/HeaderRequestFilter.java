/*
 * Request filter that adds the header "dt" with value "p" to each request it sees. The single
 * shared instance is created on the first getInstance call.
 */
package image;

import com.selrovel.idl.client.RequestContext;
import com.selrovel.idl.client.RequestFilter;

public class HeaderRequestFilter implements RequestFilter {

    private static HeaderRequestFilter instance;
    public static HeaderRequestFilter getInstance() {
        if (instance == null) {
            instance = new HeaderRequestFilter();
        }
        return instance;
    }

    private HeaderRequestFilter() {
    }

    @Override
    public void filter(RequestContext context) {
        context.getRequestBuilder().header("dt", "p");
    }
}
