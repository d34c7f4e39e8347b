/*
 * Holds the process-wide Logger. The default is a no-op that setDefaultLogger can replace, and the
 * first enabled FileLogger installed takes its place.
 */
package app.auth;

public class LoggerRegistry {

    private static Logger defaultLogger = new Logger() {
        public void debug(String message) {
        }

        public void debugFormat(String format, Object... values) {
        }

        public void warn(String message) {
        }

        public void info(String message) {
        }

        public void error(String message) {
        }

        public void errorWithCause(String message, Throwable throwable) {
        }
    };

    private static FileLogger fileLogger;

    public static void setDefaultLogger(Logger logger) {
        defaultLogger = logger;
    }

    public static void installFileLogger(FileLogger fileLogger) {
        // Only the first enabled FileLogger is kept. The default is captured here, so
        // setDefaultLogger must be called first for the FileLogger to forward to it.
        if (LoggerRegistry.fileLogger == null && fileLogger.isEnabled()) {
            fileLogger.setLogger(defaultLogger);
            LoggerRegistry.fileLogger = fileLogger;
        }

    }

    public static Logger getLogger() {
        return LoggerRegistry.fileLogger == null ? defaultLogger : fileLogger;
    }
}
