package app.auth;

import java.util.Iterator;

/**
 * String helpers of the LWP client.
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** True when s holds at least one character that is not whitespace. */
    public static boolean hasText(String s) {
        return s != null && s.trim().length() > 0;
    }

    public static String join(Iterator<String> parts, char separator) {
        StringBuilder sb = new StringBuilder();
        while (parts.hasNext()) {
            sb.append(parts.next());
            if (parts.hasNext()) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }
}
