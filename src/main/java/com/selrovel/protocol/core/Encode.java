/*
 * Serializes a Message as a start line, its headers as name:value lines, an optional zip:true
 * line, a blank line and then the payload bytes. headerSize is set to the Output's count after the
 * blank line, so it includes any bytes the Output held before this call. bodySize is the count
 * added by the payload alone.
 */
package com.selrovel.protocol.core;

import app.auth.MessageAttrs;

import java.util.List;
import java.util.Map;

public class Encode implements Constants {

    public interface Output {

        void writeLine(final String s);

        void writeLine();

        void writeBytes(final byte[] data);

        int count();
    }

    public static Encode create() {
        return new Encode();
    }

    private Encode() {
    }

    public void write(final Message message, Output output) {
        // An Integer start line marks a Response, which is written as a bare status; anything else
        // gets the "LWP " prefix that Decode.bundle checks for.
        if (message.startline instanceof Integer) {
            output.writeLine(String.valueOf(message.startLine()));
        } else {
            output.writeLine("LWP " + message.startLine());
        }
        final Map<String, List<String>> headers = message.getHeaders();
        if (headers != null) {
            for (final String name : headers.keySet()) {
                // Headers with an x- prefix are not sent, which keeps size headers such as
                // x-len-before that Decode adds from being echoed.
                if (!name.startsWith("x-")) {
                    final List<String> values = headers.get(name);
                    for (final String value : values) {
                        output.writeLine(name + ":" + value);
                    }
                }
            }
        }
        // The zip marker comes from the message attribute rather than from the headers, and the
        // payload is written exactly as held.
        if (message.booleanAttr(MessageAttrs.zip)) {
            output.writeLine("zip:true");
        }
        output.writeLine();

        int h = output.count();
        message.attr(MessageAttrs.headerSize).set(h);

        final byte[] payload = message.payload();
        if (payload != null && payload.length > 0)
            output.writeBytes(payload);
        message.attr(MessageAttrs.bodySize).set(output.count() - h);
    }
}
