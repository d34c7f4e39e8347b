/*
 * Gives an object a lazily built table of typed attributes, keyed by AttrKey identity. The first
 * attr call installs an IdentityHashMap with a compare-and-set, so racing threads end up sharing
 * one map, and every later read and write locks that map. attr creates an empty slot for a missing
 * key, while hasAttr, getAndRemove and intAttr check first and leave an absent key absent.
 */
package app.auth;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public class AttrHolder {

    private static final AtomicReferenceFieldUpdater<AttrHolder, Map> updater =
            AtomicReferenceFieldUpdater.newUpdater(AttrHolder.class, Map.class, "map");

    private volatile Map<AttrKey<?>, Attribute<?>> map;

    @SuppressWarnings("unchecked")
    public <T> Attribute<T> attr(AttrKey<T> key) {
        Map<AttrKey<?>, Attribute<?>> map = this.map;
        if (map == null) {
            map = new IdentityHashMap<AttrKey<?>, Attribute<?>>(2);
            // A losing thread drops its own map and adopts the winner's, which the failed
            // compare-and-set shows is already non-null.
            if (!updater.compareAndSet(this, null, map)) {
                map = this.map;
            }
        }
        synchronized (map) {
            Attribute<T> attr = (Attribute<T>) map.get(key);
            if (attr == null) {
                attr = new AttrValue<T>(map, key);
                map.put(key, attr);
            }
            return attr;
        }
    }

    public boolean hasAttr(AttrKey key) {
        Map<AttrKey<?>, Attribute<?>> map = this.map;
        if (map == null) {
            return false;
        }
        synchronized (map) {
            return map.containsKey(key);
        }
    }

    public <T> T getAndRemove(AttrKey<T> key) {
        return hasAttr(key) ? this.<T>attr(key).take() : null;
    }

    public boolean booleanAttr(AttrKey<Boolean> key) {
        return booleanAttr(key, false);
    }

    public int intAttr(AttrKey<Integer> key) {
        Integer value = hasAttr(key) ? this.<Integer>attr(key).get() : null;
        return value != null ? value.intValue() : 0;
    }

    /**
     * Unlike intAttr, this goes through attr, so asking about a missing key leaves an empty slot
     * in the map.
     */
    public boolean booleanAttr(AttrKey<Boolean> key, boolean defaultValue) {
        Attribute<Boolean> attr = attr(key);
        return attr.get() != null ? attr.get() : defaultValue;
    }

    class AttrValue<T> extends AtomicReference<T> implements Attribute<T> {

        private final AttrKey<T> attrKey;
        private final Map<AttrKey<?>, Attribute<?>> map;

        AttrValue(Map<AttrKey<?>, Attribute<?>> map, AttrKey<T> key) {
            this.attrKey = key;
            this.map = map;
        }

        /**
         * Clears the value, then drops the key, so the next attr call for this key builds a fresh
         * slot.
         */
        @Override
        public T take() {
            T oldValue = getAndSet(null);
            removeFromMap();
            return oldValue;
        }

        private void removeFromMap() {
            synchronized (map) {
                map.remove(attrKey);
            }
        }
    }
}
