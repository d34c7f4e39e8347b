/*
 * A Message whose start line is a URL and whose reply is a Response, with a timeout and pend, send
 * and end timestamps. Requests are made directly, through static factories that attach a fresh or
 * given MessageID, or through Builder. Builder collects the names of headers added with cache=true
 * and, at build, joins them into a single cache-header header.
 */
package com.selrovel.protocol.core;

import app.auth.LwpConfig;
import app.auth.StringUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Request extends Message<String, Response> {

    /**
     * With no MessageID, the ID is parsed later from a mid header if one is set.
     */
    public Request(String startline) {
        super(startline);
    }

    public Request(String startline, int timeout) {
        super(startline);
        // The timeout field initializer runs before this assignment, so a passed timeout replaces
        // the default LwpConfig.connectTimeout.
        this.timeout = timeout;
    }

    public Request(String startline, MessageID messageID) {
        super(startline, messageID);
    }

    public Request(String startline, MessageID messageID, int timeout) {
        super(startline, messageID);
        this.timeout = timeout;
    }

    private long timeout = LwpConfig.connectTimeout;

    /**
     * These timestamps stay zero until their setters are called.
     */
    private long pendTime = 0;
    private long sendTime = 0;
    private long endTime = 0;

    /**
     * A fresh mid is generated here, unlike the bare constructor.
     */
    public static Request newRequest(String startline) {
        return new Request(startline, MessageID.newMid());
    }

    public static Request request(String startline, int timeout) {
        return new Request(startline, MessageID.newMid(), timeout);
    }

    public static Request request(String startline, MessageID messageID) {
        return new Request(startline, messageID);
    }

    public static Request request(String startline, MessageID messageID, int timeout) {
        return new Request(startline, messageID, timeout);
    }

    public static Builder request(String uri) {
        return new Builder(uri);
    }

    public static final class Builder {

        Request request;
        Set<String> cacheHeaders = null;

        private Builder(final String uri) {
            this.request = new Request(uri);
        }

        public Builder header(String name, String value) {
            // Unlike the cache overload, this one adds the value without a null check.
            request.header(name, value);
            return this;
        }

        public Builder header(String name, String value, boolean cache) {
            // A null value, or a header named "cache-header", is ignored entirely and not recorded
            // for caching.
            if (value != null && !"cache-header".equals(name)) {
                request.header(name, value);
                if (cache) {
                    if (cacheHeaders == null) {
                        cacheHeaders = new HashSet<String>();
                    }
                    // After header("a","1",true) and header("b","2",true), build adds cache-header
                    // "a b", in HashSet iteration order.
                    cacheHeaders.add(name);
                }
            }
            return this;
        }

        public Builder timeout(long timeout) {
            request.setTimeout(timeout);
            return this;
        }

        public Builder payload(byte[] message) {
            request.payload(message);
            return this;
        }

        public List<String> headers(String name) {
            return request.getHeaders(name);
        }

        public String url() {
            return request.startLine();
        }

        public Request build() {
            // build returns the same Request instance each time, so calling it again appends
            // another cache-header value.
            if (cacheHeaders != null && !cacheHeaders.isEmpty()) {
                request.header("cache-header", StringUtils.join(cacheHeaders.iterator(), ' '));
            }
            return request;
        }
    }

    public String url() {
        return this.startLine();
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public long getPendTime() {
        return pendTime;
    }

    public void setPendTime(long pendTime) {
        this.pendTime = pendTime;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
