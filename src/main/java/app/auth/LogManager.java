/*
 * Coordinates the FileLoggers added to it. Each execute() call queues a flush of their buffered
 * entries. At most once per 30-minute window it also queues an upload of the previous hour's files
 * and the removal of the same hour's file from three days earlier. A task queued at construction
 * deletes files older than three days from the loggers' directories. As a command handler it also
 * takes text commands that start uploads for a chosen hour or switch LwpConfig flags for upload,
 * stack traces and log level. All file work runs as IoTasks on the given IoExecutor.
 */
package app.auth;

import android.annotation.TargetApi;
import android.os.Build;

import com.selrovel.protocol.lang.Callback;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class LogManager implements CommandReceiver.CommandHandler {

    /**
     * This is read from the registry when the instance is built, so a FileLogger installed later
     * is not used by this field.
     */
    Logger logger = LoggerRegistry.getLogger();

    IoExecutor executor;
    ConnectionManager transmission;
    long uploadInterval = TimeUnit.MINUTES.toMillis(30);
    long last = 0;

    LogUploader uploader;
    /**
     * This shared periodic task has no date, so it uploads the hour before the one in which it
     * runs. It has no callback and does not force upload, so LogUploader marks its requests
     * wifiOnly.
     */
    UploadTask uploadTask = new UploadTask(null, false, null, false);

    IoExecutor.IoTask flushTask = new IoExecutor.IoTask("flush-log") {

        @Override
        public void run() {
            LogManager.this.logger.debug("[Log] flush log");
            for (FileLogger fileLogger : fileLoggers) {
                fileLogger.flush();
            }
        }

    };

    IoExecutor.IoTask cleanTask = new IoExecutor.IoTask("clean-log") {

        @Override
        public void run() {
            try {
                Calendar calendar = Calendar.getInstance();
                // Subtracting 3 from DATE lets Calendar roll back across month ends: March 2
                // becomes February 27, or February 28 in a leap year. fileFor names files by hour,
                // so only the file for this exact hour three days ago is removed.
                calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) - 3);
                Date dateStamp = calendar.getTime();
                for (FileLogger fileLogger : fileLoggers) {
                    File file = fileLogger.fileFor(dateStamp);
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                }
            } catch (Exception e) {
            }
        }
    };

    IoExecutor.IoTask deleteTask = new IoExecutor.IoTask("delete-2day-before", 10000L, true) {

        @Override
        public void run() {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) - 3);

            // The loop runs over a copy, so loggers added while it runs do not disturb the
            // iteration.
            List<FileLogger> loggers = new ArrayList<FileLogger>(fileLoggers);
            for (FileLogger fileLogger : loggers) {
                // filesOlderThan lists every file in the logger's directory, not only those with
                // its prefix, and returns each one whose lastModified is before this instant.
                List<File> outDateFiles = fileLogger.filesOlderThan(calendar.getTime().getTime());
                if (outDateFiles != null && !outDateFiles.isEmpty()) {
                    for (File outDateFile : outDateFiles) {
                        try {
                            outDateFile.delete();
                            // warn goes through the FileLogger itself, so this notice is buffered
                            // for the current hour's file.
                            fileLogger.warn("[Log] delete3daysBefore " + outDateFile.getName());
                        } catch (Exception e) {
                            fileLogger.errorWithCause("[Log] delete3daysBefore error", e);
                        }
                    }
                }
            }
        }
    };

    SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd_HH");
    List<FileLogger> fileLoggers;

    public LogManager(IoExecutor ioExecutor, ConnectionManager transmission) {
        this.fileLoggers = new ArrayList<FileLogger>();
        this.transmission = transmission;
        this.executor = ioExecutor;
        this.uploader = new LogUploader(transmission);
        // The bulk deletion is queued once per LogManager, at construction.
        executor.execute(deleteTask);
    }

    public void addFileLogger(FileLogger fileLogger) {
        this.fileLoggers.add(fileLogger);
    }

    /**
     * Meant to be called repeatedly. The flush runs every time, while the upload and clean steps
     * are gated by last. With a 30-minute interval and last starting at 0, calls at 0:00, 0:10 and
     * 0:31 run the gated steps on the first and third calls only.
     */
    public void execute() {
        executor.execute(flushTask);
        if (System.currentTimeMillis() - last > uploadInterval) {
            // last is updated before logUploadEnabled is checked, so a disabled upload still uses
            // up the window, and cleanTask still runs.
            last = System.currentTimeMillis();
            if (LwpConfig.logUploadEnabled) {
                executor.execute(uploadTask);
            }
            executor.execute(cleanTask);
        }
    }

    /**
     * "upload" alone uploads the previous hour, and "upload <hour>" uploads the given hour. Four
     * fixed words toggle LwpConfig flags, and "setLevel NAME" sets the minimum FileLogger level.
     * Any other non-empty body is still answered "execute done". Upload commands reply through
     * UploadTask's callback instead.
     */
    @Override
    public void handle(String body, Callback<String> callback) {
        try {
            if (StringUtils.isEmpty(body)) {
                callback.apply("required body command");
            } else {
                if (body.startsWith("upload")) {
                    // The second token must match timeFormat (year-month-day_hour), and any later
                    // tokens are ignored. A parse failure reaches the catch and is returned as an
                    // error reply. A body like "uploadnow" has one token and is treated as plain
                    // "upload".
                    String[] commands = body.split(" ");
                    if (commands.length == 1) {
                        executor.execute(new UploadTask(null, false, callback, true));
                    } else {
                        Date dateStamp = timeFormat.parse(commands[1]);
                        executor.execute(new UploadTask(dateStamp, false, callback, true));
                    }
                } else {
                    if ("openUploadLog".equals(body)) {
                        LwpConfig.logUploadEnabled = true;
                    } else if ("closeUploadLog".equals(body)) {
                        LwpConfig.logUploadEnabled = false;
                    } else if ("openErrorStack".equals(body)) {
                        LwpConfig.debugMode = true;
                    } else if ("closeErrorStack".equals(body)) {
                        LwpConfig.debugMode = false;
                    } else if (body.startsWith("setLevel ")) {
                        String levelStr = body.replace("setLevel ", "");
                        // valueOf throws for any name other than exactly DEBUG, INFO, WARN or
                        // ERROR, and the catch turns that into an error reply.
                        FileLogger.LogLevel logLevel = FileLogger.LogLevel.valueOf(levelStr);
                        LwpConfig.logLevel = logLevel;
                    }
                callback.apply(body + " execute done");
                }
            }
        } catch (Exception e) {
            callback.apply("log command error " + e.getMessage());
            logger.error("[Log] command error");
        }

    }

    /**
     * Uploads each logger's file for one hour. A null date means the hour before now. deleteForce
     * and uploadForce are passed straight to LogUploader.
     */
    class UploadTask extends IoExecutor.IoTask {

        Date date;
        Callback<String> callback;
        boolean deleteForce;
        boolean uploadForce;

        UploadTask(Date date, boolean deleteForce, Callback<String> callback, boolean forceUpload) {
            super("upload-log");
            this.date = date;
            this.deleteForce = deleteForce;
            this.callback = callback;
            this.uploadForce = forceUpload;
        }

        @Override
        public void run() {
            Calendar current = Calendar.getInstance();
            boolean deleteSend = true;
            Date date = this.date;
            if (date == null) {
                // Taking one from HOUR_OF_DAY lets Calendar roll back past midnight: at 00:15 this
                // gives 23:15 on the previous day.
                current.set(Calendar.HOUR_OF_DAY, current.get(Calendar.HOUR_OF_DAY) - 1);
                date = current.getTime();
            } else {
                Calendar compare = Calendar.getInstance();
                compare.setTime(date);
                // deleteSend is false only when the requested hour matches the current month, day
                // and hour, so the file still being written is uploaded but kept. The year is not
                // compared.
                deleteSend = compare.get(Calendar.MONTH) != current.get(Calendar.MONTH)
                        || compare.get(Calendar.DATE) != current.get(Calendar.DATE)
                        || compare.get(Calendar.HOUR_OF_DAY) != current.get(Calendar.HOUR_OF_DAY);
            }
            //upload log entry
            StringBuilder sb = new StringBuilder("upload files:");
            for (FileLogger fileLogger : fileLoggers) {
                // A logger with no file for that hour is skipped and left out of the reply text.
                File file = fileLogger.fileFor(date);
                if (file != null && file.exists()) {
                    sb.append(file.getName()).append(";");
                    uploader.upload(file, deleteSend, deleteForce, uploadForce);
                }
            }
            if (callback != null) {
                callback.apply(sb.toString());
            }
        }
    }
}
