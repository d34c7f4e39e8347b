/*
 * Parses bytes produced by MediaIdPacker back into a MediaId, reading a one-byte array header,
 * then type and sequence, and, depending on the element count, a burn flag and a height and width
 * pair. readNumber turns one MessagePack integer marker and its following bytes into a long. All
 * reads share one DataInputStream, so fields must be read in the packer's order. The stream is
 * closed once unpack succeeds, so each unpacker serves a single call.
 */
package image;

import com.selrovel.protocol.media.MediaId;
import com.selrovel.protocol.media.MediaIdEncodingException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public class MediaIdUnpacker {

    private final DataInputStream in;

    public MediaIdUnpacker(byte[] bytes) {
        in = new DataInputStream(new ByteArrayInputStream(bytes));
    }

    public MediaId unpack() throws IOException, MediaIdEncodingException {
        final int head = getByte();

        int count = 0;
        // Only the single-byte array header is recognized; any other header leaves count at 0,
        // which the next check rejects.
        if ((head & 0xF0) == 0x90) {
            count = head & 0xF;
        }

        if (count <= 0 || count > 5) {
            throw new MediaIdEncodingException("count: " + count);
        }

        // 1 type
        short type = (short) readNumber(readByte());
        // An id outside the known range makes fromId throw MediaIdEncodingException.
        MediaId mediaId = new MediaId(MediaType.fromId(type));

        // 2 sequence
        long sequence = readNumber(readByte());
        mediaId.setSequence(sequence);

        // Counts mirror the packer: 3 means a burn flag only, 4 means height and width only, and 5
        // means both, in that order.
        switch (count) {
            case 2: {
                break;
            }
            case 3: {
                // Any byte other than 0xc3 leaves burn false instead of failing.
                boolean burn = (readByte() & 0xff) == 0xc3;
                if (burn) {
                    mediaId.setBurn(true);
                }
                break;
            }
            case 4: {
                int height = (int) readNumber(readByte());
                int width = (int) readNumber(readByte());

                // height
                mediaId.setHeight(height);

                // width
                mediaId.setWidth(width);
                break;
            }
            case 5: {
                boolean burn = (readByte() & 0xff) == 0xc3;
                if (burn) {
                    mediaId.setBurn(true);
                }

                int height = (int) readNumber(readByte());
                int width = (int) readNumber(readByte());

                // height
                mediaId.setHeight(height);

                // width
                mediaId.setWidth(width);
                break;
            }
            default:
                throw new MediaIdEncodingException("count: " + count);
        }

        close();

        return mediaId;
    }

    private long readNumber(int head) throws IOException {
        long result;
        // A byte with the top bit clear is a value from 0 to 127, and a byte with the top three
        // bits set is a value from -32 to -1; since head is a sign-extended byte, 0xff arrives as
        // -1 and is returned directly.
        if ((head & 0x80) == 0 || (head & 0xe0) == 0xe0) {
            result = head;
        } else {
            switch (head & 0xff) {
                case 0xcc:
                    // The unsigned cases mask the sign-extended read, so a payload byte 0xc8 gives
                    // 200, not -56.
                    result = 0xff & getByte(); // uint8
                    break;
                case 0xcd:
                    result = 0xffff & getShort(); // uint16
                    break;
                case 0xce:
                    result = 0xffffffffL & getInt(); // uint32
                    break;
                case 0xcf:
                    result = getLong(); // int64
                    break;
                case 0xd0:
                    result = getByte();
                    break;
                case 0xd1:
                    result = getShort();
                    break;
                case 0xd2:
                    result = getInt();
                    break;
                case 0xd3:
                    result = getLong();
                    break;
                default:
                    throw new IOException("Invalid byte: " + head);
            }
        }

        return result;
    }

    private byte readByte() throws IOException {
        int value;
        value = in.read();
        if (value < 0) {
            throw new EOFException();
        }
        return (byte) value;
    }

    private byte getByte() throws IOException {
        return in.readByte();
    }

    private short getShort() throws IOException {
        return in.readShort();
    }

    private int getInt() throws IOException {
        return in.readInt();
    }

    private long getLong() throws IOException {
        return in.readLong();
    }

    public void close() throws IOException {
        in.close();
    }
}
