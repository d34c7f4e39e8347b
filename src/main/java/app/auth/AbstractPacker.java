/*
 * Supplies the fluent pack methods of Packer on top of abstract primitive writers that a subclass
 * implements. Each boxed or reference overload checks for null and emits packNil in its place;
 * otherwise it unwraps the value and hands it to the matching write method. The primitive
 * overloads skip that check and write directly. Every pack method returns this, so calls chain:
 * packInt(1).packString(null) writes an int and then a nil.
 */
package app.auth;

import java.io.IOException;
import java.util.Date;

public abstract class AbstractPacker implements Packer {
    /**
     * A primitive cannot be null, so this goes straight to the writer without the nil branch that
     * the boxed versions below use.
     */
    public Packer packShort(short v) throws IOException {
        this.writeShort(v);
        return this;
    }

    public Packer packInt(int v) throws IOException {
        this.writeInt(v);
        return this;
    }

    public Packer packLong(long v) throws IOException {
        this.writeLong(v);
        return this;
    }

    /**
     * A null Boolean becomes a nil marker rather than false, so a reader can tell an absent value
     * from a real false.
     */
    public Packer packBoolean(Boolean v) throws IOException {
        if (v == null) {
            this.packNil();
        } else {
            this.writeBoolean(v.booleanValue());
        }

        return this;
    }

    public Packer packByte(Byte v) throws IOException {
        if (v == null) {
            this.packNil();
        } else {
            this.writeByte(v.byteValue());
        }

        return this;
    }

    public Packer packShort(Short v) throws IOException {
        if (v == null) {
            this.packNil();
        } else {
            this.writeShort(v.shortValue());
        }

        return this;
    }

    public Packer packInteger(Integer v) throws IOException {
        if (v == null) {
            this.packNil();
        } else {
            this.writeInt(v.intValue());
        }

        return this;
    }

    public Packer packLongValue(Long v) throws IOException {
        if (v == null) {
            this.packNil();
        } else {
            this.writeLong(v.longValue());
        }

        return this;
    }

    public Packer packFloat(Float v) throws IOException {
        if (v == null) {
            this.packNil();
        } else {
            this.writeFloat(v.floatValue());
        }

        return this;
    }

    public Packer packDouble(Double v) throws IOException {
        if (v == null) {
            this.packNil();
        } else {
            this.writeDouble(v.doubleValue());
        }

        return this;
    }

    /**
     * Only null becomes nil. An empty array still goes to writeByteArray, with offset 0 and length
     * 0.
     */
    public Packer packByteArray(byte[] v) throws IOException {
        if (v == null) {
            this.packNil();
        } else {
            this.writeByteArray(v);
        }

        return this;
    }

    public Packer packString(String v) throws IOException {
        if (v == null) {
            this.packNil();
        } else {
            this.writeString(v);
        }

        return this;
    }

    public Packer packDate(Date v) throws IOException {
        if (v == null) {
            this.packNil();
        } else {
            this.writeDate(v);
        }

        return this;
    }

    /**
     * Goes through packBool, which the subclass implements from Packer, rather than through
     * writeBoolean.
     */
    public Packer packTrue() throws IOException {
        this.packBool(true);
        return this;
    }

    /**
     * Same shape as packTrue, but it goes through packFlagValue.
     */
    public Packer packFlag() throws IOException {
        this.packFlagValue(true);
        return this;
    }

    /**
     * Covers the whole array by passing offset 0 and b.length to the ranged abstract writer. The
     * array must not be null, which packByteArray checks before calling this.
     */
    protected void writeByteArray(byte[] b) throws IOException {
        this.writeByteArray(b, 0, b.length);
    }

    /**
     * Subclasses supply the actual encoding for each primitive. The pack methods above reach these
     * writers only with non-null values.
     */
    protected abstract void writeBoolean(boolean value) throws IOException;

    protected abstract void writeByte(byte value) throws IOException;

    protected abstract void writeShort(short value) throws IOException;

    protected abstract void writeInt(int value) throws IOException;

    protected abstract void writeLong(long value) throws IOException;

    protected abstract void writeFloat(float value) throws IOException;

    protected abstract void writeDouble(double value) throws IOException;

    protected abstract void writeDate(Date value) throws IOException;

    protected abstract void writeByteArray(byte[] b, int off, int len) throws IOException;

    protected abstract void writeString(String value) throws IOException;
}
