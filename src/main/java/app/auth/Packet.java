/*
 * Frames packets for a byte stream and builds or reads their bodies through a shared
 * CryptoContext. serialize writes a 2-byte header (4-bit type, 12-bit length), two zero bytes,
 * then the body. parseAll reads whole frames from a buffer and stops at a partial frame.
 * Attributed packets encode their body as entries, each with its own 2-byte header whose type is
 * an AttributeType ordinal. Handshake keys are RSA-encrypted and data bodies AES-encrypted when
 * set, so the stored bytes are already ciphertext.
 */
package app.auth;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.List;

/**
 * Represent the packet for server-client communication.
 *
 * The packet has two parts : Header and Body. The HandshakePacket
 * and ResponsePacket have multiple Attributes as the body, the kinds
 * of Attribute are defined in {@link Attributes.AttributeType}.
 * The DataPacket has arbitrary encrypted byte data as the body.
 * The header is consistent with each other, a type field indicate
 * what sort of Packet, a length field indicate how long the body is.
 */
public abstract class Packet {

  /**
   * The RSA side must be initialized before a handshake key is set, and the AES side before data
   * bodies are set or read or a response is signed.
   */
  final CryptoContext cipher;

  /**
   * Create a HandshakePacket carrying the SNI, the optional user agent
   * and the RSA-encrypted key.
   */
  public static HandshakePacket newHandshake(CryptoContext cipher,
      byte[] key, String sni, String userAgent) {
    if (key == null) {
      throw new NullPointerException("key");
    }
    if (sni == null) {
      throw new NullPointerException("sni");
    }
    HandshakePacket r = new HandshakePacket(cipher);
    r.setSni(sni);
    if (userAgent != null) {
      r.setUserAgent(userAgent);
    }
    r.setKey(key);
    return r;
  }

  public static DataPacket newDataPacket(CryptoContext cipher, byte[] body) {
    return newDataPacket(cipher, body, 0, body.length);
  }

  public static DataPacket newDataPacket(CryptoContext cipher, byte[] body, int offset, int length) {
    if (body == null) {
      throw new NullPointerException("body");
    }
    DataPacket d = new DataPacket(cipher);
    // The stored body is the padded ciphertext, so 20 input bytes give a 32-byte body.
    d.setBody(body, offset, length);
    return d;
  }

  public static ByteBuffer serialize(Packet in) {
    //
    // |                Header                     |              body               |
    // |  type(4) + length(12)   |  zero(2)        |   raw data  of  length          |
    //
    int type = typeOf(in.getClass());
    // The length field has 12 bits, so bodies above 4095 bytes cannot be framed.
    int length = in.length();
    if (length > 0xfff) {
      throw new IllegalArgumentException("Packet body too long: " + length);
    }
    Header header = new Header(type, length);
    // For a 32-byte data body this allocates 36 bytes, and the header short is (3 << 12) | 32 =
    // 0x3020.
    ByteBuffer out = ByteBuffer.allocate(length + 2 + 2);
    header.writeTo(out);
    out.putShort((short) 0);
    in.writeTo(out);
    ((Buffer) out).flip();
    return out;
  }

  public static void parseAll(CryptoContext cipher,
      ByteBuffer in, List<Packet> out) {
    int peek = 2 + 2;
    Header header = new Header();
    while (in.remaining() > peek) {
      // The header is read through a view so that the position of in stays put until the whole
      // frame is known to be present.
      header.readFrom(in.asReadOnlyBuffer());
      // On a partial frame the position stays at its header, so a later call with more bytes
      // appended can parse it.
      if (in.remaining() < header.length + peek) {
        break;
      }
      ((Buffer) in).position(in.position() + peek);
      // An unknown type throws here, after the header has already been skipped.
      Packet packet = Packet.create(header.type, cipher);
      ByteBuffer duplicate = in.asReadOnlyBuffer();
      ((Buffer) duplicate).limit(in.position() + header.length);
      packet.readFrom(duplicate);
      ((Buffer) in).position(in.position() + header.length);
      out.add(packet);
    }
  }

  static int typeOf(Class<? extends Packet> type) {
    int typeId;
    if (type == ResponsePacket.class) {
      // These ids must match the cases in create; id 2 is not assigned.
      typeId = 0;
    } else if (type == HandshakePacket.class) {
      typeId = 0x1;
    } else if (type == DataPacket.class){
      typeId = 0x03;
    } else {
      throw new RuntimeException("Unregistered packet type: " + type);
    }
    return typeId;
  }

  static Packet create(int type, CryptoContext cipher) {
    Packet packet;
    switch (type) {
      case 0:
        packet = new ResponsePacket(cipher); break;
      case 1:
        packet = new HandshakePacket(cipher); break;
      case 3:
        packet = new DataPacket(cipher); break;
      default:
        throw new RuntimeException("unknown type: " + type);
    }
    return packet;
  }

  Packet(CryptoContext cipher) {
    this.cipher = cipher;
  }

  abstract void readFrom(ByteBuffer from);
  abstract void writeTo(ByteBuffer sink);
  abstract int length();

  public static class ResponsePacket extends AttributedPacket {

    ResponsePacket(CryptoContext cipher) {
      super(cipher);
    }

    public int getResult() {
      // RESULT is read as a big-endian integer of any width up to 8 bytes, then cast to int.
      return attributes.getInt(Attributes.AttributeType.RESULT);
    }

    public byte[] sign() {
      try {
        // SIGN arrives AES-encrypted under the session key and is returned decrypted.
        return cipher.aesDecrypt(attributes.get(Attributes.AttributeType.SIGN));
      } catch (GeneralSecurityException ex) {
        throw new RuntimeException(ex);
      }
    }
  }

  public static class HandshakePacket extends AttributedPacket {

    HandshakePacket(CryptoContext cipher) {
      super(cipher);
    }

    void setUserAgent(String value) {
      attributes.setString(Attributes.AttributeType.USER_AGENT, value);
    }

    void setSni(String value) {
      attributes.setString(Attributes.AttributeType.SNI, value);
    }

    void setKey(byte[] value) {
      try {
        // The key is RSA-encrypted at once, so the attribute holds ciphertext.
        attributes.set(Attributes.AttributeType.KEY, cipher.rsaEncrypt(value));
      } catch (GeneralSecurityException ex) {
        throw new RuntimeException(ex);
      }
    }
  }

  abstract static class AttributedPacket extends Packet {

    final Attributes attributes;

    AttributedPacket(CryptoContext cipher) {
      super(cipher);
      this.attributes = new Attributes();
    }

    @Override
    void readFrom(ByteBuffer in) {
      attributes.readFrom(in);
    }

    @Override
    void writeTo(ByteBuffer out) {
      attributes.writeTo(out);
    }

    @Override
    int length() {
      return attributes.length();
    }
  }

  public static class DataPacket extends Packet {

    byte[] body = new byte[0];

    DataPacket(CryptoContext cipher) {
      super(cipher);
    }

    @Override
    int length() {
      return body.length;
    }

    void setBody(byte[] data, int offset, int length) {
      try {
        this.body = cipher.aesEncrypt(data, offset, length);
      } catch (GeneralSecurityException ex) {
        throw new RuntimeException(ex);
      }
    }

    public byte[] getBody() {
      try {
        return cipher.aesDecrypt(body);
      } catch (GeneralSecurityException ex) {
        throw new RuntimeException(ex);
      }
    }

    @Override
    void readFrom(ByteBuffer in) {
      byte[] data = new byte[in.remaining()];
      in.get(data);
      this.body = data;
    }

    @Override
    void writeTo(ByteBuffer out) {
      out.put(body);
    }
  }

  static class Attributes {

    /**
     * There is one slot per AttributeType, indexed by ordinal, and a null slot means the attribute
     * is absent.
     */
    final byte[][] values = new byte[AttributeType.values().length][];

    int getInt(AttributeType type) {
      return (int) ByteUtils.toLong(values[type.ordinal()]);
    }

    /**
     * String.getBytes without a charset uses the platform default encoding.
     */
    void setString(AttributeType type, String value) {
      set(type, value.getBytes());
    }

    byte[] get(AttributeType type) {
      return values[type.ordinal()];
    }

    void set(AttributeType type, byte[] value) {
      values[type.ordinal()] = value;
    }

    int length() {
      int len = 0;
      for (byte[] value : values) {
        if (value != null) {
          // Each present entry adds its 2-byte header; for an 11-byte SNI and a 256-byte KEY this
          // gives 13 + 258 = 271.
          len += value.length + 2;
        }
      }
      return len;
    }

    void readFrom(ByteBuffer in) {
      int peek = 2;
      Header header = new Header();
      // This uses the same peek-then-consume framing as parseAll, and a repeated type overwrites
      // the earlier value.
      while (in.remaining() > peek) {
        header.readFrom(in.asReadOnlyBuffer());
        if (in.remaining() < header.length + peek) {
          break;
        }
        ((Buffer) in).position(in.position() + peek);
        byte[] value = new byte[header.length];
        in.get(value);
        // The header type indexes values directly, so it must be an ordinal of AttributeType.
        values[header.type] = value;
      }
    }

    void writeTo(ByteBuffer out) {
      // Entries are written in ordinal order, whatever order they were set in.
      for (int i = 0; i < values.length; i++) {
        byte[] value = values[i];
        if (value != null) {
          Header header = new Header(i, value.length);
          header.writeTo(out);
          out.put(value);
        }
      }
    }

    /**
     * Ordinals are the wire ids, so reordering or inserting constants changes the format.
     */
    enum AttributeType {
      RESULT,
      KEY,
      EXPIRE,
      SIGN,
      USER_AGENT,
      SESSION_ID,
      SNI,
      EXTRA,
    }
  }

  static class Header {

    int type;
    int length;

    Header() {
    }

    Header(int type, int length) {
      this.type = type;
      this.length = length;
    }

    void readFrom(ByteBuffer in) {
      short uint16 = in.getShort();
      // The top 4 bits are the type and the low 12 bits the length; 0x3020 gives type 3 and length
      // 32.
      type = (uint16 >> 12);
      length = (uint16 & 0xfff);
    }

    void writeTo(ByteBuffer out) {
      // type must fit in 4 bits and length in 12, or the two fields overlap in the packed short.
      out.putShort((short) ((type << 12) | (length)));
    }
  }
}
