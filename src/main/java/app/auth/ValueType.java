/*
 * Lists the eight kinds of value the wire format distinguishes, from NIL through RAW.
 */
package app.auth;

public enum ValueType {
    NIL,
    BOOLEAN,
    INTEGER,
    FLOAT,
    ARRAY,
    MAP,
    DATE,
    RAW;
    private ValueType() {
    }
}
