package com.selrovel.protocol.core;

import image.Base62;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The "mid" header of a message: an id that pairs a response with its request, and a sequence
 * that grows each time the request is sent again. On the wire it reads "id seq".
 */
public class MessageID {

    private static final AtomicLong COUNTER = new AtomicLong(System.currentTimeMillis() % 1000000L);

    private final String id;
    private int seq;

    public MessageID(String id, int seq) {
        this.id = id;
        this.seq = seq;
    }

    public static MessageID newMid() {
        return new MessageID(genMid(), 0);
    }

    /** A new id, unique in this process and free of spaces. */
    public static String genMid() {
        return Base62.encode(COUNTER.incrementAndGet());
    }

    public String getId() {
        return id;
    }

    public void increment() {
        seq++;
    }

    @Override
    public String toString() {
        return id + " " + seq;
    }
}
