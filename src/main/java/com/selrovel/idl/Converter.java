/*
 * Converter recursively turns decoded, loosely typed values into the Java types a method or model
 * declares. castByType is the hub. batchCast applies it across parallel arrays, and the list, map,
 * array and model branches call back into it for every element, so nested generic types are cast
 * all the way down. Primitive targets are boxed first, so int and Integer take the same path.
 * Apart from the charset constant it holds no state, and any value it cannot match ends in a
 * WireException.
 */
package com.selrovel.idl;

import app.auth.ClassMetaCache;
import app.auth.FieldInfo;
import app.auth.IntValued;
import app.auth.WireException;

import java.lang.reflect.Array;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Casts the untyped values of MessageReader to declared types: numbers to the declared width,
 * raw bytes to String, Long to Date, an int to the IntValued enum constant with that value, lists
 * to lists and arrays of the element type, maps to maps, and a map keyed by FieldId numbers to a
 * Marshal model.
 */
public class Converter {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * values must be at least as long as types; extra values are ignored. Example: types
     * {int.class, String.class} with values {5L, bytes} gives {5, the decoded text}.
     */
    public static Object[] batchCast(Type[] types, Object[] values) {
        Object[] out = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            out[i] = castByType(types[i], values[i]);
        }
        return out;
    }

    public static Object castByType(Type type, Object value) {
        // null passes through for every target, primitive types included.
        if (value == null) {
            return null;
        }
        // Only Map and Collection use their type arguments, e.g. List<Long> with [1, 2] gives a
        // list of Longs. Any other generic type is cast as its raw class.
        if (type instanceof ParameterizedType) {
            ParameterizedType pt = (ParameterizedType) type;
            Class<?> rawType = (Class<?>) pt.getRawType();
            Type[] args = pt.getActualTypeArguments();
            if (Map.class.isAssignableFrom(rawType)) {
                return toMap(args[0], args[1], value);
            } else if (Collection.class.isAssignableFrom(rawType)) {
                return toList(args[0], value);
            }
            return castByType(rawType, value);
        }
        // Type variables, wildcards and generic array types are not Class objects, so such values
        // come back unchanged.
        if (!(type instanceof Class)) {
            return value;
        }
        Class<?> clazz = boxed((Class<?>) type);
        // Collections and maps are never returned as they are, even when they match, so that their
        // contents still get cast.
        if (clazz == Object.class || clazz.isInstance(value) && !(value instanceof Collection)
                && !(value instanceof Map)) {
            return value;
        }
        if (clazz == String.class) {
            // Example: the value 42L cast to String gives "42".
            return value instanceof byte[] ? new String((byte[]) value, UTF8) : String.valueOf(value);
        }
        if (value instanceof Number) {
            return toNumber(clazz, (Number) value);
        }
        // Each element is cast to the component type; for int[] the boxed Integer is unboxed by
        // Array.set.
        if (clazz.isArray() && value instanceof List) {
            List<?> list = (List<?>) value;
            Object array = Array.newInstance(clazz.getComponentType(), list.size());
            for (int i = 0; i < list.size(); i++) {
                Array.set(array, i, castByType(clazz.getComponentType(), list.get(i)));
            }
            return array;
        }
        if (Marshal.class.isAssignableFrom(clazz) && value instanceof Map) {
            return toModel(clazz, (Map<?, ?>) value);
        }
        // Raw Map and Collection targets copy their entries with Object types, so the contents
        // stay as they were decoded.
        if (Map.class.isAssignableFrom(clazz)) {
            return toMap(Object.class, Object.class, value);
        }
        if (Collection.class.isAssignableFrom(clazz)) {
            return toList(Object.class, value);
        }
        throw new WireException("cannot cast " + value.getClass().getName() + " to " + clazz.getName());
    }

    /**
     * Narrowing follows Number's xxxValue rules, so a Long 300 cast to Byte gives 44. A Date is
     * read as epoch milliseconds.
     */
    private static Object toNumber(Class<?> clazz, Number n) {
        if (clazz == Long.class) {
            return n.longValue();
        } else if (clazz == Integer.class) {
            return n.intValue();
        } else if (clazz == Short.class) {
            return n.shortValue();
        } else if (clazz == Byte.class) {
            return n.byteValue();
        } else if (clazz == Double.class) {
            return n.doubleValue();
        } else if (clazz == Float.class) {
            return n.floatValue();
        } else if (clazz == Date.class) {
            return new Date(n.longValue());
        } else if (clazz.isEnum() && IntValued.class.isAssignableFrom(clazz)) {
            for (Object constant : clazz.getEnumConstants()) {
                // The first constant whose value matches wins. If none matches, the loop falls
                // through to the exception.
                if (((IntValued) constant).valueOf() == n.intValue()) {
                    return constant;
                }
            }
        }
        throw new WireException("cannot cast " + n + " to " + clazz.getName());
    }

    private static List<Object> toList(Type itemType, Object value) {
        if (!(value instanceof List)) {
            throw new WireException("not a list: " + value.getClass().getName());
        }
        List<Object> list = new ArrayList<Object>();
        for (Object item : (List<?>) value) {
            list.add(castByType(itemType, item));
        }
        return list;
    }

    private static Map<Object, Object> toMap(Type keyType, Type valueType, Object value) {
        if (!(value instanceof Map)) {
            throw new WireException("not a map: " + value.getClass().getName());
        }
        // Keys are cast too, so two raw keys that cast to the same value keep only the later
        // entry.
        Map<Object, Object> map = new HashMap<Object, Object>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            map.put(castByType(keyType, entry.getKey()), castByType(valueType, entry.getValue()));
        }
        return map;
    }

    /**
     * Fields whose number is absent stay null; numbers the model does not know are ignored. A
     * model with a decode method gets each value through it, others have the field set.
     */
    private static Object toModel(Class<?> clazz, Map<?, ?> values) {
        try {
            // The model needs a no-argument constructor. Reflection failures are rethrown as
            // WireException.
            Object model = clazz.getDeclaredConstructor().newInstance();
            ClassMetaCache.ClassMeta meta = ClassMetaCache.getMeta(clazz);
            for (FieldInfo field : meta.fields) {
                // The lookup key is a Long, so a field is found only if the map's keys are Long as
                // well.
                Object raw = values.get((long) field.fieldId);
                if (raw != null) {
                    Object value = castByType(field.genericType, raw);
                    if (meta.canAccessDecode) {
                        ((Marshal) model).decode(field.fieldId, value);
                    } else {
                        field.field.set(model, value);
                    }
                }
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new WireException(e);
        }
    }

    /**
     * Classes that are not primitive are returned unchanged.
     */
    private static Class<?> boxed(Class<?> clazz) {
        if (!clazz.isPrimitive()) {
            return clazz;
        } else if (clazz == long.class) {
            return Long.class;
        } else if (clazz == int.class) {
            return Integer.class;
        } else if (clazz == boolean.class) {
            return Boolean.class;
        } else if (clazz == double.class) {
            return Double.class;
        } else if (clazz == float.class) {
            return Float.class;
        } else if (clazz == short.class) {
            return Short.class;
        } else if (clazz == byte.class) {
            return Byte.class;
        }
        return clazz;
    }
}
