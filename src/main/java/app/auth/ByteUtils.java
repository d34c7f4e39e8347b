/*
 * Packs a byte array big-endian into a long, masking each byte so sign extension cannot spread.
 */
package app.auth;

public class ByteUtils {

  static long toLong(byte[] value) {
    long r = 0L;
    for (int i = 0; i < value.length; i++) {
      int bit = (value.length - 1 - i) * 8;
      byte byteValue = value[i];
      r |= (((long) byteValue << bit) & (0xFFL << bit));
    }
    return r;
  }
}
