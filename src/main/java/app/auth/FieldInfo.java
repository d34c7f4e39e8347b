/*
 * Holds one encodable field as collected by ClassMetaCache: its FieldId number, the reflective
 * Field, and its raw and generic types.
 */
package app.auth;

import java.lang.reflect.Field;
import java.lang.reflect.Type;

public class FieldInfo {

    public int fieldId;

    public Field field;

    public Class<?> fieldClass;

    public Type genericType;

}
