/*
 * Encodes Java values into an in-memory buffer in the pack format that MessageReader reads back.
 * write dispatches on the runtime type: scalars go to the inherited pack methods, and collections,
 * arrays, maps and Marshal models are handled by recursion. The protected write hooks of
 * AbstractPacker are overridden here to emit the tags. Every count-prefixed value goes through
 * writeHeader and every integer width through writeLong, so each number takes its shortest form.
 * Bytes pass through StreamOutput into the ByteArrayOutputStream, and toByteArray returns
 * everything written so far.
 */
package com.selrovel.idl;

import app.auth.AbstractPacker;
import app.auth.ClassMetaCache;
import app.auth.FieldInfo;
import app.auth.IntValued;
import app.auth.Output;
import app.auth.Packer;
import app.auth.WireException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Writes values in the pack format "p", which is MessagePack with strings and byte arrays as raw
 * bytes: null, Boolean, the integer and floating types, String, byte[], Date (as epoch
 * milliseconds), IntValued (as its int), collections and arrays, maps, and Marshal models (as a
 * map from FieldId to value, null fields left out).
 */
public class MessageWriter extends AbstractPacker {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Nothing resets this buffer, so one writer accumulates every value written to it.
     */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    /**
     * DataOutputStream writes multi-byte values big-endian and keeps no buffer of its own, so each
     * write lands in buffer at once.
     */
    private final Output out = new StreamOutput(new DataOutputStream(buffer));

    /**
     * Branch order decides the encoding. byte[] is tested before the general array branch,
     * IntValued before Collection, and Collection and Map before Marshal. So a model that is also
     * a Map or a Collection is written as the latter.
     */
    public void write(Object value) throws IOException {
        if (value == null) {
            packNil();
        } else if (value instanceof Boolean) {
            packBoolean((Boolean) value);
        } else if (value instanceof Byte) {
            packByte((Byte) value);
        } else if (value instanceof Short) {
            packShort((Short) value);
        } else if (value instanceof Integer) {
            packInteger((Integer) value);
        } else if (value instanceof Long) {
            packLongValue((Long) value);
        } else if (value instanceof Float) {
            packFloat((Float) value);
        } else if (value instanceof Double) {
            packDouble((Double) value);
        } else if (value instanceof String) {
            packString((String) value);
        } else if (value instanceof byte[]) {
            // A byte[] becomes one raw value rather than an array of small integers.
            packByteArray((byte[]) value);
        } else if (value instanceof Date) {
            packDate((Date) value);
        } else if (value instanceof IntValued) {
            // An IntValued travels as a plain integer and reads back as a Long.
            packInt(((IntValued) value).valueOf());
        } else if (value instanceof Collection) {
            // The count comes first, then each item written recursively, so nested values follow
            // depth-first.
            writeHeader(0x90, 0xdc, ((Collection<?>) value).size());
            for (Object item : (Collection<?>) value) {
                write(item);
            }
        } else if (value.getClass().isArray()) {
            // Array.get boxes primitive elements, so an int[] is written item by item through the
            // Integer branch.
            int length = Array.getLength(value);
            writeHeader(0x90, 0xdc, length);
            for (int i = 0; i < length; i++) {
                write(Array.get(value, i));
            }
        } else if (value instanceof Map) {
            writeHeader(0x80, 0xde, ((Map<?, ?>) value).size());
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Each entry is written as key then value, the order MessageReader.readMap
                // expects.
                write(entry.getKey());
                write(entry.getValue());
            }
        } else if (value instanceof Marshal) {
            writeModel(value);
        } else {
            throw new WireException("cannot pack " + value.getClass().getName());
        }
    }

    private void writeModel(Object model) throws IOException {
        // Fields are gathered first because the map header needs the count of non-null fields
        // before any entry. With fields 1 and 2 and only field 1 set, the output is header 0x81,
        // then key 1, then its value.
        List<FieldInfo> present = new ArrayList<FieldInfo>();
        List<Object> values = new ArrayList<Object>();
        try {
            for (FieldInfo field : ClassMetaCache.getMeta(model.getClass()).fields) {
                Object value = field.field.get(model);
                if (value != null) {
                    present.add(field);
                    values.add(value);
                }
            }
        } catch (IllegalAccessException e) {
            // A reflection access failure surfaces as a WireException.
            throw new WireException(e);
        }
        writeHeader(0x80, 0xde, present.size());
        for (int i = 0; i < present.size(); i++) {
            // Keys are field numbers written as integers, so MessageReader returns them as Long
            // keys.
            packInt(present.get(i).fieldId);
            write(values.get(i));
        }
    }

    public byte[] toByteArray() {
        return buffer.toByteArray();
    }

    /**
     * Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the bytes after
     * close.
     */
    public void close() throws IOException {
        out.close();
    }

    /**
     * Array, map and raw headers: the count in the tag byte below 16, else a 16- or 32-bit count
     * after tag16 or the tag that follows it.
     */
    private void writeHeader(int fixTag, int tag16, int count) throws IOException {
        // A count of 5 with fixTag 0x90 gives the single byte 0x95. A count of 300 gives tag16,
        // then 0x012c. A count of 70000 gives tag16 + 1, then four bytes, so 0xdc becomes 0xdd,
        // 0xde becomes 0xdf and 0xda becomes 0xdb.
        if (count < 16) {
            out.writeByte((byte) (fixTag | count));
        } else if (count < 65536) {
            // Counts from 32768 to 65535 become negative shorts, but the two bytes written are
            // unchanged, and the reader masks them back.
            out.writeKeyed((byte) tag16, (short) count);
        } else {
            out.writeKeyed((byte) (tag16 + 1), count);
        }
    }

    @Override
    public Packer packBool(boolean value) throws IOException {
        // packBool and packFlagValue both emit the same tag as writeBoolean.
        writeBoolean(value);
        return this;
    }

    @Override
    public Packer packNil() throws IOException {
        out.writeByte((byte) 0xc0);
        return this;
    }

    @Override
    public Packer packFlagValue(boolean value) throws IOException {
        writeBoolean(value);
        return this;
    }

    @Override
    protected void writeBoolean(boolean value) throws IOException {
        out.writeByte((byte) (value ? 0xc3 : 0xc2));
    }

    @Override
    protected void writeByte(byte value) throws IOException {
        // Byte, short and int are widened so every integer shares writeLong's shortest form; Short
        // 200 becomes 0xcc 0xc8.
        writeLong(value);
    }

    @Override
    protected void writeShort(short value) throws IOException {
        writeLong(value);
    }

    @Override
    protected void writeInt(int value) throws IOException {
        writeLong(value);
    }

    /**
     * The shortest form: one byte from -32 to 127, else the smallest signed or unsigned width.
     */
    @Override
    protected void writeLong(long value) throws IOException {
        // -1 is written as 0xff and 127 as 0x7f, one byte each.
        if (value >= -32 && value < 128) {
            out.writeByte((byte) value);
        } else if (value >= 0) {
            if (value < 256) {
                out.writeKeyed((byte) 0xcc, (byte) value);
            } else if (value < 65536) {
                // 300 becomes 0xcd 0x01 0x2c.
                out.writeKeyed((byte) 0xcd, (short) value);
            } else if (value < (1L << 32)) {
                out.writeKeyed((byte) 0xce, (int) value);
            } else {
                // Values from 2^32 up take tag 0xcf and eight bytes.
                out.writeKeyed((byte) 0xcf, value);
            }
        } else if (value >= Byte.MIN_VALUE) {
            // Negatives below -32 use the smallest signed width; -100 becomes 0xd0 0x9c.
            out.writeKeyed((byte) 0xd0, (byte) value);
        } else if (value >= Short.MIN_VALUE) {
            out.writeKeyed((byte) 0xd1, (short) value);
        } else if (value >= Integer.MIN_VALUE) {
            out.writeKeyed((byte) 0xd2, (int) value);
        } else {
            out.writeKeyed((byte) 0xd3, value);
        }
    }

    @Override
    protected void writeFloat(float value) throws IOException {
        // A float keeps its four-byte width, but the reader widens it to Double.
        out.writeKeyed((byte) 0xca, value);
    }

    @Override
    protected void writeDouble(double value) throws IOException {
        out.writeKeyed((byte) 0xcb, value);
    }

    @Override
    protected void writeDate(Date value) throws IOException {
        // Dates travel as epoch milliseconds through writeLong. Any time more than about 49.7 days
        // after the epoch exceeds 2^32 and takes the eight-byte 0xcf form. It reads back as a
        // Long, not a Date.
        writeLong(value.getTime());
    }

    @Override
    protected void writeByteArray(byte[] b, int off, int len) throws IOException {
        // Only the slice from off to off + len is written, after a raw header sized from len.
        writeHeader(0xa0, 0xda, len);
        out.write(b, off, len);
    }

    @Override
    protected void writeString(String value) throws IOException {
        // Strings become UTF-8 raw bytes, so on the wire they look the same as byte[] values and
        // read back as byte[].
        writeByteArray(value.getBytes(UTF8));
    }

    /**
     * Output over a stream: each keyed write is the tag byte, then the value big-endian.
     */
    private static final class StreamOutput implements Output {

        private final DataOutputStream data;

        StreamOutput(DataOutputStream data) {
            this.data = data;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            data.write(b, off, len);
        }

        @Override
        public void writeByte(byte value) throws IOException {
            data.writeByte(value);
        }

        @Override
        public void writeKeyed(byte key, byte value) throws IOException {
            data.writeByte(key);
            data.writeByte(value);
        }

        @Override
        public void writeKeyed(byte key, short value) throws IOException {
            data.writeByte(key);
            data.writeShort(value);
        }

        @Override
        public void writeKeyed(byte key, int value) throws IOException {
            data.writeByte(key);
            data.writeInt(value);
        }

        @Override
        public void writeKeyed(byte key, long value) throws IOException {
            data.writeByte(key);
            data.writeLong(value);
        }

        @Override
        public void writeKeyed(byte key, float value) throws IOException {
            data.writeByte(key);
            data.writeFloat(value);
        }

        @Override
        public void writeKeyed(byte key, double value) throws IOException {
            data.writeByte(key);
            data.writeDouble(value);
        }

        @Override
        public void close() throws IOException {
            // Closes the DataOutputStream and, through it, the buffer.
            data.close();
        }

        @Override
        public void flush() throws IOException {
            data.flush();
        }
    }
}
