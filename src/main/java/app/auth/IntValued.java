/*
 * Lets a type expose an int through valueOf, for code that needs a number in place of the object.
 */
package app.auth;

public interface IntValued {
    int valueOf();
}
