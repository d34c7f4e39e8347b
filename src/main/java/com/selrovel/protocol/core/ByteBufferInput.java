/*
 * Adapts a ByteBuffer to the decoder's Input. It hands out LF-terminated lines and fixed-size byte
 * blocks from the buffer's current position. Both reads return null without moving the position
 * when the buffer does not yet hold enough bytes, so the same read can be retried later.
 */
package com.selrovel.protocol.core;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class ByteBufferInput implements Decode.Input {

    private final ByteBuffer buffer;

    public ByteBufferInput(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public String readLine() {
        final int i = indexOfLF();
        if (i == -1) {
            return null;
        } else {
            // The length runs from the position through the LF inclusive, so position 0 with the
            // LF at index 4 reads five bytes. trim then strips the LF, any CR before it and
            // surrounding whitespace.
            final byte[] data = new byte[i - buffer.position() + 1];
            buffer.get(data);
            try {
                return new String(data, "UTF8").trim();
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public byte[] read(int size) {
        if (buffer.remaining() < size) {
            return null;
        } else {
            byte[] data = new byte[size];
            buffer.get(data);
            return data;
        }
    }

    int indexOfLF() {
        for (int i = buffer.position(); i < buffer.limit(); i++) {
            if (buffer.get(i) == 10)
                return i;
        }
        return -1;
    }
}
