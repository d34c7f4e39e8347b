/*
 * Decodes one pack value per getNextValue call by looking at its first byte. Fixed tag ranges
 * carry a small integer, or the length of a map, array or raw value, in the tag itself. Other tags
 * are followed by a fixed-width value or by a 16- or 32-bit length. Arrays and maps call
 * getNextValue again for each item, so nested values are read depth-first in wire order.
 */
package com.selrovel.idl;

import app.auth.Unpacker;
import app.auth.WireException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the values that MessageWriter writes, untyped: null, Boolean, Long for every integer,
 * Double for both floating widths, byte[] for raw bytes, List for arrays and Map for maps.
 * Converter then casts them to the declared types.
 */
public class MessageReader {

    private final Unpacker in;

    public MessageReader(Unpacker unpacker) {
        this.in = unpacker;
    }

    public boolean hasMore() {
        return in.hasMore();
    }

    public Object getNextValue() throws IOException {
        int tag = in.readByte() & 0xff;
        // Below 0x80 the byte is a positive integer, and from 0xe0 up a negative one. The cast to
        // byte sign-extends, so 0xe0 gives -32 and 0xff gives -1, the same one-byte range
        // MessageWriter.writeLong emits.
        if (tag < 0x80 || tag >= 0xe0) {
            return (long) (byte) tag;
        } else if (tag < 0x90) {
            return readMap(tag & 0x0f);
        } else if (tag < 0xa0) {
            return readArray(tag & 0x0f);
        } else if (tag < 0xc0) {
            return readRaw(tag & 0x1f);
        }
        switch (tag) {
            case 0xc0:
                return null;
            case 0xc2:
                return Boolean.FALSE;
            case 0xc3:
                return Boolean.TRUE;
            case 0xca:
                float f = in.getFloat();
                in.advance();
                return (double) f;
            case 0xcb:
                double d = in.getDouble();
                in.advance();
                return d;
            case 0xcc:
                return (long) (in.readByte() & 0xff);
            case 0xcd:
                return (long) readShort16();
            case 0xce:
                // Masking makes the 32-bit value unsigned, so 0xffffffff reads as 4294967295
                // rather than -1.
                return readInt32() & 0xffffffffL;
            case 0xcf:
            // Unsigned and signed 64-bit values both come back as a long, so an unsigned value at
            // or above 2^63 reads as negative.
            case 0xd3:
                long l = in.getLong();
                in.advance();
                return l;
            case 0xd0:
                return (long) in.readByte();
            case 0xd1:
                // readShort16 returns the value unsigned, so it is cast back to short to restore
                // the sign; 0xff80 becomes -128.
                return (long) (short) readShort16();
            case 0xd2:
                return (long) readInt32();
            case 0xda:
                return readRaw(readShort16());
            case 0xdb:
                return readRaw(readInt32());
            case 0xdc:
                return readArray(readShort16());
            case 0xdd:
                return readArray(readInt32());
            case 0xde:
                return readMap(readShort16());
            case 0xdf:
                return readMap(readInt32());
            default:
                throw new WireException("unknown pack tag " + Integer.toHexString(tag));
        }
    }

    /**
     * The 16-bit value unsigned.
     */
    private int readShort16() throws IOException {
        // Masking turns the sign-extended short into 0..65535, so lengths from 32768 up stay
        // positive.
        int v = in.getShort() & 0xffff;
        in.advance();
        return v;
    }

    private int readInt32() throws IOException {
        int v = in.getInt();
        in.advance();
        return v;
    }

    private byte[] readRaw(int length) throws IOException {
        byte[] bytes = new byte[length];
        in.read(bytes, 0, length);
        return bytes;
    }

    private List<Object> readArray(int count) throws IOException {
        List<Object> list = new ArrayList<Object>(count);
        for (int i = 0; i < count; i++) {
            list.add(getNextValue());
        }
        return list;
    }

    private Map<Object, Object> readMap(int count) throws IOException {
        // LinkedHashMap keeps entries in wire order; a repeated key keeps the later value at the
        // first key's position.
        Map<Object, Object> map = new LinkedHashMap<Object, Object>();
        for (int i = 0; i < count; i++) {
            // The key is read before its value because both come from the same stream in order.
            Object key = getNextValue();
            map.put(key, getNextValue());
        }
        return map;
    }
}
