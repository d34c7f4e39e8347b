/*
 * Turns received bytes into protocol messages and messages into bytes. feed appends input to an
 * internal buffer, doubling it as needed and shrinking it back to its initial size once grown
 * space goes unused. It then reads as many messages as the decoder yields and compacts the rest
 * for the next call. encode sets the mid header, gzips large payloads once and writes the message
 * with the encoder.
 */
package app.auth;

import com.selrovel.protocol.core.ByteBufferInput;
import com.selrovel.protocol.core.ByteBufferOutput;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Decode;
import com.selrovel.protocol.core.Encode;
import com.selrovel.protocol.core.Message;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

public class MessageFramer implements Constants {


    private final int zipThreshold;
    private final int initialBufferSize;
    private final int compactThreshold;
    private Decode decoder;
    private final Encode encoder;
    ByteBuffer buffer;
    private int smallCount;


    public MessageFramer(int zipThreshold, int pendingInitialBufferSize, int compactThreshod) {
        this.zipThreshold = zipThreshold;
        this.initialBufferSize = pendingInitialBufferSize;
        this.compactThreshold = compactThreshod;
        decoder = Decode.create();
        encoder = Encode.create();
        buffer = ByteBuffer.allocate(pendingInitialBufferSize);
    }

    public List<Message> feed(ByteBuffer in) {
        ensureRemaining(in.remaining());
        buffer.put(in);
        ((Buffer) buffer).flip();
        // With initial size 1000 and threshold 1, a buffer grown to 2000 that now holds 300 bytes
        // counts as small and is copied into a new 1000-byte buffer at once.
        if (buffer.capacity() > initialBufferSize && buffer.limit() < initialBufferSize) {
            smallCount++;
        } else {
            smallCount = 0;
        }
        if (smallCount == compactThreshold) {
            resize(initialBufferSize);
            ((Buffer) buffer).flip();
        }

        return readMessages();
    }

    private List<Message> readMessages() {
        List<Message> out = new LinkedList<Message>();
        Decode.Input input = new ByteBufferInput(buffer);
        try {
            while (true) {
                // The decoder returned by each read is kept for the next read and the next feed;
                // the loop ends only when read throws NothingToReadException.
                decoder = decoder.read(input, out);
            }
        } catch (Decode.NothingToReadException nothingToRead) {
        }
        // the input is compact for next read.
        buffer.compact();
        return out;
    }

    private void ensureRemaining(int remaining) {
        while (remaining > buffer.remaining()) {
            ((Buffer) buffer).flip();
            // Capacity 1000 holding 300 bytes, with 1500 arriving, needs one doubling to 2000,
            // which leaves 1700 free.
            resize(buffer.capacity() * 2);
        }
    }

    private void resize(int size) {
        ByteBuffer newbuf = ByteBuffer.allocate(size);
        newbuf.put(buffer);
        buffer = newbuf;
    }


    public ByteBuffer encode(Message message) throws IOException {
        ByteBufferOutput output = new ByteBufferOutput();
        message.set("mid", message.getMessageID().toString());
        // The encode attribute marks a message as already zipped, so encoding it again after a
        // requeue does not gzip it twice.
        if (!message.booleanAttr(MessageAttrs.encode)) {
            message = zipPayload(message, zipThreshold);
            message.attr(MessageAttrs.encode).set(true);
        }
        encoder.write(message, output);
        return output.toBuffer();
    }

    static Message zipPayload(Message bundle, int threshold) throws IOException {

        byte[] data = bundle.payload();
        if (data != null) {
            byte[] payload = bundle.payload();
            // With threshold 150, a 149-byte payload goes out as is and a 150-byte one is zipped;
            // len always gets the final byte count.
            if (data.length >= threshold) {
                bundle.header("zip", "true");
                payload = GzipUtil.gzip(data);
            }
            bundle.header("len", String.valueOf(payload.length));
            bundle.payload(payload);
        }
        return bundle;
    }

}
