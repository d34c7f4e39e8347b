/*
 * Process-wide switch, off until some code sets enabled to true.
 */
package app.auth;

public final class WireConfig {
    public static boolean enabled = false;
}
