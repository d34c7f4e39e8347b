package com.selrovel.idl;

/**
 * An IDL model. On the wire it is a map from each public FieldId number to the field's value;
 * Converter hands each decoded value to decode, already cast to the field's declared type.
 */
public interface Marshal {
    void decode(int fieldId, Object value);
}
