/*
 * Holds a message's start line, a multi-valued header map, a payload and an optional reply, on top
 * of the AttrHolder attribute store. T is the start-line type, a String URL for Request and an
 * Integer status for Response, and R is the reply type. The message ID is either passed in or
 * parsed lazily from the mid header.
 */
package com.selrovel.protocol.core;

import app.auth.AttrHolder;

import com.selrovel.protocol.android.Reply;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Message<T, R> extends AttrHolder
        implements Constants {

    protected T startline;

    protected Map<String, List<String>> headers;

    protected byte[] payload;

    protected MessageID messageID;

    protected Reply<R> reply;

    public Message(T startLine) {
        this(startLine, null);
    }

    protected Message(T startline, MessageID messageID) {
        this.startline = startline;
        this.headers = new HashMap<String, List<String>>();
        this.messageID = messageID;
    }

    public MessageID getMessageID() {
        // The ID is parsed once and cached. A mid value of "abc 7" becomes MessageID("abc", 7),
        // and later changes to the mid header are not seen. Without a mid header the result stays
        // null.
        if (messageID == null) {
            String tmp = header("mid");
            if (tmp != null) {
                String[] v = tmp.split(" ");
                messageID = new MessageID(v[0], Integer.valueOf(v[1]));
            }
        }
        return messageID;
    }

    public String getId() {
        return getMessageID().getId();
    }

    public void setMessageID(MessageID messageID) {
        this.messageID = messageID;
    }

    public T startLine() {
        return startline;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public void payload(byte[] payload) {
        this.payload = payload;
    }

    public byte[] payload() {
        return payload;
    }

    public String header(String header) {
        final List<String> list = headers.get(header);
        // Returns only the first value, or null when the key is missing or its list is empty.
        return list != null && !list.isEmpty() ? list.get(0) : null;
    }

    public void setHeaders(final Map<String, List<String>> headers) {
        this.headers = headers;
    }

    public List<String> getHeaders(final String header) {
        List<String> list = headers.get(header);
        if (list == null) {
            // The returned empty list is immutable, so callers must not add to it.
            list = Collections.emptyList();
        }
        return list;
    }

    /**
     * Appends to any existing values, whereas set replaces the whole list with a single value.
     */
    public Message header(final String key, final String value) {
        List<String> list = headers.get(key);
        if (list == null) {
            list = new ArrayList<String>();
            headers.put(key, list);
        }
        list.add(value);
        return this;
    }

    public Message set(final String header, final String value) {
        List<String> list = new ArrayList<String>();
        list.add(value);
        headers.put(header, list);
        return this;
    }

    public boolean contains(final String header) {
        return headers.containsKey(header);
    }

    public Reply<R> getReply() {
        return reply;
    }

    public void setReply(Reply<R> reply) {
        this.reply = reply;
    }

    /**
     * The start line is printed without the "LWP " prefix and the payload is omitted, so this text
     * is not the wire format that Encode produces.
     */
    public String print() {
        final StringBuilder sb = new StringBuilder();
        sb.append(startline).append("\n");
        for (final Map.Entry<String, List<String>> entry : headers.entrySet()) {
            for (final String v : entry.getValue()) {
                sb.append(entry.getKey()).append(":").append(v).append("\n");
            }
        }
        return sb.toString();
    }
}
