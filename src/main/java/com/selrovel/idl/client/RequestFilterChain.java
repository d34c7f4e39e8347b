package com.selrovel.idl.client;

import java.util.ArrayList;
import java.util.List;

/**
 * The filters of one handler. RpcCall runs filterBefore before the arguments become the body and
 * filterAfter once they have.
 */
public class RequestFilterChain {

    private final List<RequestFilter> before = new ArrayList<RequestFilter>();

    public void addBefore(RequestFilter filter) {
        before.add(filter);
    }

    public void filterBefore(RequestContext context) {
        for (RequestFilter filter : before) {
            filter.filter(context);
        }
    }

    /**
     * Handlers add before-filters only, so nothing runs here.
     */
    public void filterAfter(RequestContext context) {
    }
}
