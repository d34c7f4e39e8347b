/*
 * Serializes a MediaId into a compact MessagePack array whose layout MediaIdUnpacker reads back.
 * pack first counts the elements and writes the array header. It then writes type, sequence, an
 * optional burn flag and an optional height and width, each number in the smallest encoding that
 * holds it. Every write goes through the buffer and output fields, which are never reset, so a
 * second pack on one instance returns the earlier bytes too; MediaUrlBuilder creates a new packer
 * for each encoding.
 */
package image;

import com.selrovel.protocol.media.MediaId;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Packs a MediaId as a MessagePack array.
 */
public class MediaIdPacker {
    protected final ByteArrayOutputStream buffer;
    protected final DataOutput output;

    public MediaIdPacker() {
        buffer = new ByteArrayOutputStream();
        output = new DataOutputStream(buffer);
    }

    public byte[] pack(MediaId mediaId) throws IOException {

        // Type and sequence are always present; burn adds one element only when true, and
        // dimensions add two only when both are positive, giving 2 to 5 elements.
        int size = 2;
        if (mediaId.isBurn()) {
            size++;
        }
        if (mediaId.getHeight() > 0 && mediaId.getWidth() > 0) {
            size += 2;
        }

        // count
        writeArrayHeader(size);

        // 1 type
        writeShort((short) mediaId.getType().getValue());

        // 2 sequence
        writeLong(mediaId.getSequence());

        if (mediaId.isBurn()) {
            // 3 burning
            writeBoolean(mediaId.isBurn());
        }

        // A size of 4 or 5 means the dimension pair was counted; height goes before width, the
        // order the unpacker reads them.
        if (size == 4 || size == 5) {
            // height
            writeInt(mediaId.getHeight());

            // width
            writeInt(mediaId.getWidth());
        }

        byte[] packedMediaId = buffer.toByteArray();

        buffer.close();

        return packedMediaId;
    }

    private void writeByte(byte value) throws IOException {
        if (value < -(1 << 5)) {
            writeTagged((byte) -48, value);
        } else {
            output.writeByte(value);
        }
    }

    /**
     * Picks the shortest form: values from -32 to 127 become one byte, so type value 2 is the
     * single byte 0x02, while 200 becomes a tag plus one byte and 300 a tag plus two bytes.
     */
    private void writeShort(short value) throws IOException {
        if (value < -(1 << 5)) {
            if (value < -(1 << 7)) {
                writeTagged((byte) -47, value);
            } else {
                writeTagged((byte) -48, (byte) value);
            }
        } else if (value < (1 << 7)) {
            writeByte((byte) value);
        } else if (value < (1 << 8)) {
            writeTagged((byte) -52, (byte) value);
        } else {
            writeTagged((byte) -51, value);
        }
    }

    private void writeInt(int value) throws IOException {
        if (value < -(1 << 5)) {
            if (value < -(1 << 15)) {
                writeTagged((byte) -46, value);
            } else if (value < -(1 << 7)) {
                writeTagged((byte) -47, (short) value);
            } else {
                writeTagged((byte) -48, (byte) value);
            }
        } else if (value < (1 << 7)) {
            writeByte((byte) value);
        } else if (value < (1 << 8)) {
            writeTagged((byte) -52, (byte) value);
        } else if (value < (1 << 16)) {
            writeTagged((byte) -51, (short) value);
        } else {
            writeTagged((byte) -50, value);
        }
    }

    /**
     * A sequence of 70000 is at least 1 << 16 but below 1L << 32, so a tag and four bytes are
     * written, which the unpacker reads back as an unsigned 32-bit number.
     */
    private void writeLong(long value) throws IOException {
        if (value < -(1 << 5)) {
            if (value < -(1 << 15)) {
                if (value < -(1l << 31)) {
                    writeTagged((byte) -45, value);
                } else {
                    writeTagged((byte) -46, (int) value);
                }
            } else {
                if (value < -(1 << 7)) {
                    writeTagged((byte) -47, (short) value);
                } else {
                    writeTagged((byte) -48, (byte) value);
                }
            }
        } else if (value < (1 << 7)) {
            writeByte((byte) value);
        } else {
            if (value < (1 << 16)) {
                if (value < (1 << 8)) {
                    writeTagged((byte) -52, (byte) value);
                } else {
                    writeTagged((byte) -51, (short) value);
                }
            } else {
                if (value < (1l << 32)) {
                    writeTagged((byte) -50, (int) value);
                } else {
                    writeTagged((byte) -49, value);
                }
            }
        }
    }

    /**
     * An array of fewer than 16 elements fits in one byte, 0x90 ORed with the count, so pack's
     * counts of 2 to 5 give 0x92 to 0x95; the unpacker accepts only this one-byte form.
     */
    private void writeArrayHeader(int size) throws IOException {
        if (size < 16) {
            output.writeByte(0x90 | size);
        } else if (size < 65536) {
            writeTagged((byte) -36, (short) size);
        } else {
            writeTagged((byte) -35, size);
        }
    }

    private void writeBoolean(boolean value) throws IOException {
        if (value) {
            // -61 is the signed form of 0xc3, the byte the unpacker compares against to read true.
            output.writeByte(-61);
        } else {
            output.writeByte(-62);
        }
    }

    /**
     * The tag arguments are the signed-byte forms of the markers readNumber switches on; for
     * example (byte) -52 is 0xcc.
     */
    private void writeTagged(byte tag, byte value) throws IOException {
        output.write(tag);
        output.write(value);
    }

    private void writeTagged(byte tag, short value) throws IOException {
        output.write(tag);
        output.writeShort(value);
    }

    private void writeTagged(byte tag, int value) throws IOException {
        output.write(tag);
        output.writeInt(value);
    }

    private void writeTagged(byte tag, long value) throws IOException {
        output.write(tag);
        output.writeLong(value);
    }
}
