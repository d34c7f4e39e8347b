/*
 * Typed value slot that can be read, written, or read-and-removed with take.
 */
package app.auth;

public interface Attribute<T> {

    T take();
    T get();

    void set(T value);
}
