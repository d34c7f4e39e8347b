package app.auth;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileLogger implements Logger {

    String prefix;
    Logger logger;
    FileOutputStream outputStream;
    File logDir;
    List<LogEntry> pending;
    boolean enabled;
    SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat hourFormat = new SimpleDateFormat("yyyyMMdd_HH");

    public FileLogger(File logDir, String prefix) {
        this.pending = new ArrayList<LogEntry>();
        this.enabled = false;
        this.prefix = prefix;
        if (logDir != null && logDir.exists()) {
            this.enabled = true;
            this.logDir = logDir;
        }
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }
    
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void debug(String message) {
        log(LogLevel.DEBUG, message, null);
        if (logger != null) {
            logger.debug(message);
        }
    }

    @Override
    public void debugFormat(String format, Object... values) {
        debug(String.format(format, values));;
    }

    @Override
    public void warn(String message) {
        log(LogLevel.WARN, message, null);
        if (logger != null) {
            logger.warn(message);
        }
    }

    @Override
    public void info(String message) {
        log(LogLevel.INFO, message, null);
        if (logger != null) {
            logger.info(message);
        }
    }

    @Override
    public void error(String message) {
        log(LogLevel.ERROR, message, null);
        if (logger != null) {
            logger.error(message);
        }
    }

    @Override
    public void errorWithCause(String message, Throwable throwable) {
        log(LogLevel.ERROR, message, throwable);
        if (logger != null) {
            logger.errorWithCause(message, throwable);
        }
    }

    private void log(LogLevel level, String message, Throwable throwable) {
        if (!enabled || level.ordinal() < LwpConfig.logLevel.ordinal()) {
            return;
        }

        pending.add(new LogEntry(level, message, throwable));
        if (pending.size() > MAX_PENDING) {
            flush();
        }
    }

    public void flush() {
        if (pending.isEmpty()) {
            return;
        }

        List<LogEntry> buffered = new ArrayList<LogEntry>(pending);
        pending.clear();
        try {
            openFile();
            if (outputStream == null) {
                disable();
            } else {
                for (LogEntry logEntry : buffered) {
                    if (logEntry != null) {
                        outputStream.write(logEntry.toLine().toString().getBytes());
                    }
                }
                outputStream.flush();
            }
        } catch (Exception e) {

        }
    }

    public File fileFor(Date date) {
        return new File(this.logDir, String.format("%s_%s.log", this.prefix, hourFormat.format(date)));
    }

    public List<File> filesOlderThan(long time) {
        List<File> fileList = new ArrayList<File>();
        if (this.logDir != null && this.logDir.exists()) {
            File[] files = this.logDir.listFiles();
            for (File file : files) {
                if (file.lastModified() < time) {
                    fileList.add(file);
                }
            }
        }
        return fileList;
    }

    private boolean openFile() {
        boolean result = false;
        File currentFile = fileFor(new Date());

        if (!currentFile.exists()) {
            try {
                if (!currentFile.getParentFile().exists()) {
                    currentFile.getParentFile().mkdirs();
                }
                currentFile.createNewFile();
                if (outputStream != null) {
                    outputStream.close();
                    outputStream = null;
                }
            } catch (IOException e) {
                disable();
                return result;
            }
        }

        if (outputStream == null) {
            try {
                outputStream = new FileOutputStream(currentFile, true);
                result = true;
            } catch (FileNotFoundException e) {
            }
        }
        return result;
    }

    private void disable() {
        this.enabled = false;
    }

    private final String fieldSeparator = "\u0001";
    private final String lineSeparator = System.getProperty("line.separator");
    private static final int MAX_PENDING = 20;

    class LogEntry {
        LogLevel level;
        long time;
        String message;
        Throwable throwable;

        LogEntry(LogLevel level, String message, Throwable throwable) {
            this.level = level;
            this.time = System.currentTimeMillis();
            this.message = message;
            this.throwable = throwable;
        }

        public StringBuilder toLine() {
            StringBuilder sb = new StringBuilder();
            sb.append(timeFormat.format(new Date(time))).append(fieldSeparator);
            sb.append(android.os.Process.myPid()).append(fieldSeparator);
            sb.append(level.name()).append(fieldSeparator);
            sb.append(message);
            if (throwable != null) {
                sb.append(fieldSeparator);
                if (throwable.getMessage() == null) {
                    sb.append(throwable.getClass().getName());
                } else {
                    sb.append(throwable.getMessage());
                }
            }
            sb.append(lineSeparator);
            if (throwable != null && LwpConfig.debugMode) {
                PrintWriter pw = null;
                try {
                    StringWriter sw = new StringWriter();
                    pw = new PrintWriter(sw);
                    throwable.printStackTrace(pw);
                    sb.append(sw.toString());
                } catch (Throwable ignored) {
                } finally {
                    if (pw != null) {
                        try {
                            pw.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
            return sb;
        }


    }

    public static enum LogLevel {
        DEBUG,
        INFO,
        WARN,
        ERROR
    }
}
