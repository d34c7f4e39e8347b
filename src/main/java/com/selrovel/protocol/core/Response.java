/*
 * A Message with an integer status start line and no reply. response(request, int) reuses the
 * request's MessageID so the two can be paired. The Builder instead copies all of the request's
 * headers and looks up the status code from a Status.
 */
package com.selrovel.protocol.core;

public class Response extends Message<Integer, Void> {

    public Response(Integer startline) {
        super(startline);
    }

    public Response(Integer startline, MessageID messageID) {
        super(startline, messageID);
    }

    public static Response response(Request request, int status) {
        return new Response(status, request.getMessageID());
    }

    public static Builder response(Request request, Status status) {
        return new Builder(request, status);
    }

    public static final class Builder {

        Response response;

        private Builder(Request request, Status status) {
            this.response = new Response(status.code);
            // The request's headers are copied, mid included, so getMessageID on the response
            // parses the request's ID when one is present.
            this.response.getHeaders().putAll(request.getHeaders());
        }

        public Builder header(String name, String value) {
            response.header(name, value);
            return this;
        }

        public Builder payload(byte[] message) {
            response.payload(message);
            return this;
        }

        public Response build() {
            return response;
        }
    }

    public Status status() {
        return Status.valueOf(startline.intValue());
    }
}
