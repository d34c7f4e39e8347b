/*
 * Attribute keys built through create, which calls the constructor; the constructor throws
 * IllegalArgumentException when the name is already present in the static registry.
 */
package app.auth;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class AttrKey<T> {
    private static final ConcurrentMap<String, Boolean> registry = new ConcurrentHashMap<String, Boolean>();

    public static <T> AttrKey<T> create(String name) {
        return new AttrKey<T>(name);
    }

    private String name;

    @Deprecated
    public AttrKey(String name) {
        if (registry.containsKey(name)) {
            throw new IllegalArgumentException(String.format("'%s' is already in use", name));
        } else {
            this.name = name;
        }
    }
}
