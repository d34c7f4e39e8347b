/*
 * Converts non-negative longs to base-62 strings using digits, then lowercase, then uppercase
 * letters; for example 61 encodes to "Z" and 62 to "10".
 */
package image;

public class Base62 {

    private static final int BASE = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".length();
    private static final char[] ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    /**
     * Maps a character code to its digit value, with -1 for characters outside the alphabet; 123
     * slots reach up to 'z'.
     */
    private static final int[] DECODE_TABLE = new int[123];

    static {
        for (int i = 0; i < 'z'; ++i) {
            DECODE_TABLE[i] = -1;
        }

        for (int i = 0; i < BASE; ++i) {
            DECODE_TABLE[ALPHABET[i]] = i;
        }

    }

    public static String encode(long number) {
        if (number < 0) {
            throw new IllegalArgumentException("Number(Base62) must be positive: " + number);
        }

        if (number == 0) {
            return "0";
        }

        StringBuilder buf = new StringBuilder();

        // Digits come out least significant first, hence the reverse; 125 yields 1 then 2,
        // reversed to "21".
        while (number != 0) {
            buf.append(ALPHABET[(int) (number % BASE)]);
            number /= BASE;
        }

        return buf.reverse().toString();
    }
}
