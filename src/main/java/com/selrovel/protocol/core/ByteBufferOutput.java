/*
 * Collects encoder output in a growable in-memory byte stream. Lines are written as UTF-8 text
 * followed by one LF, and count reports the bytes written so far, which Encode reads to measure
 * header and body sizes.
 */
package com.selrovel.protocol.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ByteBufferOutput implements Encode.Output {

    final ByteArrayOutputStream bout = new ByteArrayOutputStream();

    @Override
    public void writeLine(final String s) {
        try {
            writeBytes(s.getBytes("UTF8"));
            // Only LF is written, with no CR; ByteBufferInput's trim accepts either form.
            bout.write((byte) '\n');
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void writeLine() {
        writeLine("");
    }

    @Override
    public void writeBytes(final byte[] data) {
        try {
            bout.write(data);
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int count() {
        return bout.size();
    }

    public ByteBuffer toBuffer() {
        return ByteBuffer.wrap(bout.toByteArray());
    }

    public byte[] toByteArray() {
        return bout.toByteArray();
    }
}
