/*
 * Holds byte arrays in one static map shared by the whole process, read back by key through get.
 */
package app.auth;

import java.util.HashMap;
import java.util.Map;

public class ByteStore {
    public static Map<String, byte[]> entries = new HashMap<String, byte[]>();

    public static byte[] get(String p) throws Exception {
        return entries.get(p);
    }

}
