/*
 * The logging contract that AndroidLogger, FileLogger and the registry's no-op default all
 * implement.
 */
package app.auth;

public interface Logger {

    public void debug(String format);

    public void debugFormat(String format, Object... values);

    public void warn(String format);

    public void info(String format);

    public void error(String format);

    public void errorWithCause(String message, Throwable throwable);
}
