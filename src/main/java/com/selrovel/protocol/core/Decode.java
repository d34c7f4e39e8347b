/*
 * Parses a line-based message format with a chain of immutable states. Each read call consumes one
 * line or one body block from an Input and returns the next state, appending a finished Message to
 * the output list when one completes. Parsing starts in DecodeStartLine and moves to DecodeHeaders
 * after a non-empty line. On a blank line it either finishes or hands off to DecodeContent when a
 * len line was seen. Short input throws NothingToReadException while the current state is left
 * unchanged, so that state can be read again once more data arrives.
 */
package com.selrovel.protocol.core;

import app.auth.GzipUtil;
import app.auth.MessageAttrs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class Decode implements Constants {

    public static Decode create() {
        return new DecodeStartLine();
    }

    final protected List<String> headers;

    final protected String startLine;

    final protected boolean zip;

    final protected int len;

    /**
     * Initial state: no start line, an empty header list, body length 0, not zipped.
     */
    private Decode() {
        this(null, new ArrayList<String>(), 0, false);
    }

    private Decode(final String startLine, final List<String> headers, int len, final boolean zip) {
        this.startLine = startLine;
        this.headers = headers;
        this.len = len;
        this.zip = zip;
    }

    /**
     * Signals short input rather than an error; returning this from fillInStackTrace skips stack
     * capture, so repeated throws stay cheap.
     */
    public static class NothingToReadException extends Exception {

        @Override
        public synchronized Throwable fillInStackTrace() {
            return this;
        }
    }

    public interface Input {

        String readLine();

        byte[] read(int size);
    }

    public abstract Decode read(Input in, final List<Message> out) throws NothingToReadException;

    static Message bundle(final String startLine, final List<String> headers) {
        return bundle(startLine, headers, false, null);
    }

    /**
     * A start line beginning with "LWP " becomes a Request whose URL is the rest of the line; any
     * other line is parsed as an integer status for a Response. h estimates header size as the
     * start-line length plus, per header, key length plus value length plus 2. For example, "200"
     * with "mid:abc 1" gives 3 + 3 + 5 + 2 = 13.
     */
    static Message bundle(final String startLine, final List<String> headers, boolean zip, byte[] content) {
        Message message;
        int h = startLine.length();
        if (startLine.startsWith("LWP ")) {
            message = new Request(startLine.substring("LWP ".length()));
        } else {
            message = new Response(Integer.valueOf(startLine));
        }
        final Map<String, List<String>> hs = message.getHeaders();
        for (String line : headers) {
            // The split is limited to two parts, so a value may itself contain colons, and
            // repeated keys collect their values in arrival order.
            final String[] split = line.split(":", 2);
            List<String> values = hs.get(split[0]);
            if (values == null) {
                values = new ArrayList<String>();
            }
            String k = split[0], v = split[1];
            values.add(v);
            hs.put(k, values);
            h = h + k.length() + v.length() + 2;
        }
        message.attr(MessageAttrs.headerSize).set(h);
        if (content != null && content.length > 0) {
            // bodySize records the length as received, before any gunzip.
            message.attr(MessageAttrs.bodySize).set(content.length);
            // The x-len-before and x-len-after headers record the compressed and inflated lengths;
            // their x- prefix keeps Encode from writing them back out.
            if (zip) {
                message.header("zip", "true");
                try {
                    message.header("x-len-before", String.valueOf(content.length));
                    content = GzipUtil.gunzip(content);
                    message.header("x-len-after", String.valueOf(content.length));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            message.payload = content;
        } else {
            message.attr(MessageAttrs.bodySize).set(0);
        }
        return message;
    }


    static final class DecodeContent extends Decode {

        public DecodeContent(final String startLine, final List<String> headers, int len, final boolean zip) {
            super(startLine, headers, len, zip);
        }

        @Override
        public Decode read(Input in, final List<Message> out) throws NothingToReadException {
            // The body is read only once exactly len bytes are available; with ByteBufferInput a
            // short buffer consumes nothing, so this state can simply be retried.
            final byte[] data = in.read(len);
            if (data == null)
                throw new NothingToReadException();
            out.add(bundle(startLine, headers, zip, data));
            return new DecodeStartLine();
        }
    }

    static final class DecodeHeaders extends Decode {

        public DecodeHeaders(final String startLine) {
            this(startLine, new ArrayList<String>(), 0, false);
        }

        public DecodeHeaders(final String startLine, final List<String> headers, int len, final boolean zip) {
            super(startLine, headers, len, zip);
        }

        @Override
        public Decode read(Input in, final List<Message> out) throws NothingToReadException {
            final String line = in.readLine();
            if (line == null)
                throw new NothingToReadException();
            Decode decode;
            // A blank line ends the headers; a message with no len line, or len:0, is emitted
            // immediately with no payload.
            if (line.length() == 0) {
                if (len == 0) {
                    out.add(bundle(startLine, headers));
                    decode = new DecodeStartLine();
                } else {
                    decode = new DecodeContent(startLine, headers, len, zip);
                }
            } else {
                Integer l = null;
                Boolean z = null;
                // len: and zip: lines are framing and are never added to headers, so they do not
                // appear among the Message headers. For example, "len:12" sets the body length to
                // 12, and a non-numeric length makes parseInt throw NumberFormatException.
                if (line.startsWith("len:")) {
                    l = Integer.parseInt(line.substring(4));
                }
                if (l != null) {
                    decode = new DecodeHeaders(startLine, headers, l, zip);
                } else {
                    if (line.startsWith("zip:")) {
                        // parseBoolean yields false for anything but a case-insensitive "true", so
                        // z is non-null whenever the prefix matches.
                        z = Boolean.parseBoolean(line.substring(4));
                    }
                    if (z != null) {
                        decode = new DecodeHeaders(startLine, headers, len, z);
                    } else {
                        // The same list instance is mutated and passed on to the next state, so
                        // all headers of one message accumulate in a single list.
                        headers.add(line);
                        decode = new DecodeHeaders(startLine, headers, len, zip);
                    }
                }
            }
            return decode;
        }
    }

    static final class DecodeStartLine extends Decode {

        DecodeStartLine() {
            super();
        }

        @Override
        public Decode read(Input in, final List<Message> message) throws NothingToReadException {
            final String line = in.readLine();
            if (line == null)
                throw new NothingToReadException();
            // Blank lines before a start line are skipped by staying in this state.
            if (line.length() != 0) {
                return new DecodeHeaders(line);
            }
            return this;
        }
    }
}
