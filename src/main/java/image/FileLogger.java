/*
 * Buffers trace text per group in memory and appends it to per-day log files, one info file and
 * one error file, under external app storage when mounted and the internal files directory
 * otherwise. write queues appends onto a background thread, and a buffer reaching 2000 characters,
 * or an explicit flush, moves the text to disk through flushBuffer. flushBuffer also trims
 * oversized files and, at most once a day, schedules cleanupTask to gzip older files and delete
 * expired ones. init must run before the first getInstance, because the constructor needs the
 * static context. uploadLogsForDate gzips one day's matching files and hands them to a
 * TraceUploader.
 */
package image;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.Priority;
import com.alibaba.doraemon.threadpool.Thread;
import com.alibaba.doraemon.trace.TraceUploader;
import com.alibaba.doraemon.utils.FileUtil;
import com.alibaba.doraemon.utils.ZipUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FileLogger {

    private static final String TAG = FileLogger.class.getSimpleName();

    /**
     * Holds one logger per group name; only getInstance reads or fills it, under the class lock.
     */
    private static final Map<String, FileLogger> cache = new HashMap<String, FileLogger>();

    /**
     * Set by prepareLogDir; it picks the cleanup threshold in the constructor and the retention
     * window in isExpired.
     */
    private int storageType = 0;// 0 sdcard;1 internal storage
    private static Context sContext = null;
    private String logDirPath = null;
    private SimpleDateFormat dateFormat = null;
    /**
     * Indexed by file type (0 info, 1 error), like LOG_FILE_NAMES. Opened lazily by
     * getOutputStream and kept open across flushes.
     */
    private FileOutputStream[] fileStreams = null;
    /**
     * Holds pending text per type, and each buffer is also the lock that serializes appends and
     * flushes for that type.
     */
    private StringBuilder[] lineBuffers = null;

    private static final int MAX_FILE_NUM_IN_SDCARD = 7;//外部存储中文件数量超过该值则触发清理
    private static final int MAX_FILE_NUM_IN_INTERNAL = 2;//内部存储中文件数量超过该值则触发清理

    private String groupName = null;

    /**
     * Index 0 is info-level output and index 1 error-level. Files are named "<timestamp>.<name>",
     * with the timestamp in dateFormat's pattern.
     */
    public static final String[] LOG_FILE_NAMES = {//
    "trace_info.log",//
            "trace_error.log"//
    };

    /**
     * Empty or null names are cached and built under "_default". Lookup uses the same key,
     * so every instance that exists is held in this map.
     */
    public static synchronized FileLogger getInstance(String groupName) {
        if (TextUtils.isEmpty(groupName)) {
            groupName = "_default";
        }
        FileLogger instance = cache.get(groupName);
        if (instance == null) {
            instance = new FileLogger(groupName);
            cache.put(groupName, instance);
        }
        return instance;
    }

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    private FileLogger(String groupName) {
        if (sContext == null) {
            throw new RuntimeException("FileLogger is not inited ! Pleased init !");
        }
        //在类构造器中初始化。
        this.fileStreams = new FileOutputStream[2];
        this.lineBuffers = new StringBuilder[2];
        //字符串的buffer
        this.lineBuffers[0] = new StringBuilder(2000);
        this.lineBuffers[1] = new StringBuilder(2000);
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd-HHmmss-SSS");
        this.groupName = groupName;

        // prepareLogDir sets logDirPath and storageType, so it must run before the threshold check
        // below reads storageType.
        File dir = prepareLogDir();
        if (dir != null) {
            File[] files = dir.listFiles();

            if (files == null) {
                return;
            }

            int maxFileNum = MAX_FILE_NUM_IN_SDCARD;
            if (this.storageType == 1) {
                maxFileNum = MAX_FILE_NUM_IN_INTERNAL;
            }

            //当前的文件数量超过最大值就触发清理任务。
            if (files.length > maxFileNum) {
                Thread thread = (Thread) Doraemon.getArtifact("THREAD");
                thread.start(this.cleanupTask);
            }
        }
    }

    /**
     * Returns at once, and the append runs later on a low-priority pool thread. fileType must be 0
     * or 1, because it indexes the per-type arrays.
     */
    public void write(final String content, final int fileType) {
        Thread thread = (Thread) Doraemon.getArtifact("THREAD");
        thread.addThread2Group(TAG);
        thread.setPriority(Priority.LOW);
        thread.start(new Runnable() {

            @Override
            public void run() {
                // Locks the buffer so this append cannot interleave with flush() or another write
                // on the same type.
                synchronized (lineBuffers[fileType]) {
                    lineBuffers[fileType].append(content);
                    if (lineBuffers[fileType].length() >= 2000) {
                        flushBuffer(fileType);
                    }
                }
            }
        });
    }

    /**
     * Runs on the caller's thread and writes whatever is pending for both types, taking each
     * buffer's lock in turn.
     */
    public void flush() {
        synchronized (this.lineBuffers[0]) {
            if (this.lineBuffers[0].length() > 0) {
                flushBuffer(0);
            }
        }

        synchronized (this.lineBuffers[1]) {
            if (this.lineBuffers[1].length() > 0) {
                flushBuffer(1);
            }
        }
    }

    public void uploadLogsForDate(final String date, final int level, final TraceUploader uploader) {

        if (TextUtils.isEmpty(this.groupName) || TextUtils.isEmpty(date)) {
            return;
        }

        // Levels up to 4 read the info file and higher levels the error file; for example, level 6
        // selects trace_error.log.
        int type = 0;
        if (level <= 4) {
            type = 0;
        } else {
            type = 1;
        }

        final String logType = LOG_FILE_NAMES[type];

        Thread queueThread = (Thread) Doraemon.getArtifact("THREAD");
        queueThread.start(new Runnable() {

            @Override
            public void run() {
                flush();
                File dir = prepareLogDir();
                if (dir == null) {
                    return;
                }

                File[] files = dir.listFiles();

                File logFile = null;
                for (File file : files) {
                    try {
                        String fileName = file.getName();
                        if (!fileName.endsWith("." + logType) && !fileName.endsWith("." + logType + ".gz")) {//不是目标日志文件则忽略掉
                            continue;
                        }
                        // For "<timestamp>.trace_info.log", type becomes "trace_info.log", and the
                        // first 10 characters are the yyyy-MM-dd part compared with date.
                        String type = fileName.substring(fileName.indexOf(".") + 1);
                        String date_header = fileName.substring(0, 10);
                        if (!date.equals(date_header)) {//时间不对则忽略掉。
                            continue;
                        }

                        if (!type.endsWith("gz")) {//压缩格式没有对为没压缩，先压缩一下在上传
                            // The compressed name keeps only the timestamp, as "<timestamp>.gz",
                            // and replaces one left by an earlier upload.
                            String zipFileName = dir + File.separator + fileName.substring(0, fileName.indexOf(".")) + ".gz";
                            File zipFile = new File(zipFileName);
                            if (zipFile.exists()) {
                                zipFile.delete();
                            }
                            // A copy is compressed so the live file can keep growing. The copy is
                            // taken under the lock that cleanupTask holds while it closes streams
                            // and compresses or deletes files.
                            File fileToCompress = new File(zipFileName + "copy");
                            synchronized (FileLogger.this) {
                                FileUtil.copyFile(file, fileToCompress);
                            }

                            ZipUtil.compress(fileToCompress.getAbsolutePath(), zipFileName);
                            fileToCompress.delete();
                            logFile = zipFile;
                        } else {
                            logFile = file;
                        }
                        if (uploader != null) {
                            uploader.uploadFile(groupName, level, logFile);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * SimpleDateFormat keeps mutable state, so every use of dateFormat locks on it, including the
     * parse in isExpired.
     */
    private String formatNow() {
        synchronized (this.dateFormat) {
            return this.dateFormat.format(new Date());
        }
    }

    //根据fileType返回当前天的日志文件的文件名
    private String findExistingLogFile(final int fileType) {
        File dirFile = new File(this.logDirPath);
        if (dirFile.isDirectory()) {
            String now = formatNow();
            // The first 10 characters of the pattern are the yyyy-MM-dd day part, so matching on
            // that prefix picks today's files.
            final String curDate = now.substring(0, 10);

            File[] files = dirFile.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    if (filename.startsWith(curDate)) {
                        if (filename.endsWith("." + LOG_FILE_NAMES[fileType])) {
                            return true;
                        }
                    }
                    return false;
                }
            });
            // Only uncompressed files of the given type match. If several match, the first one
            // listFiles returns is used; null means none exists for today.
            if (files != null && files.length > 0) {
                return files[0].getName();
            }
        }
        return null;
    }

    //根据fileType返回当前天的日志文件的完整路径
    private String getLogFilePath(int fileType) {
        StringBuilder sb = new StringBuilder(logDirPath).append(File.separator);
        String logFileName = findExistingLogFile(fileType);

        if (!TextUtils.isEmpty(logFileName)) {//如果存在则不重新生成
            sb.append(logFileName);
            return sb.toString();
        }

        sb.append(formatNow()).append(".").append(LOG_FILE_NAMES[fileType]).toString();
        return sb.toString();
    }

    //根据fileType拿到对应的OutputStream，如果当前没有就新建一个
    private FileOutputStream getOutputStream(int fileType) throws FileNotFoundException {
        // The stream is cached and opened in append mode, so it stays bound to the file chosen on
        // first use until this slot is closed and cleared. A reopened stream can land on a new
        // day's file.
        if (this.fileStreams[fileType] == null) {
            String filePath = getLogFilePath(fileType);
            this.fileStreams[fileType] = new FileOutputStream(filePath, true);
        }
        return this.fileStreams[fileType];
    }

    private void compressAndCleanOldLogs() {
        File dir = new File(this.logDirPath);

        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                // Each entry is judged by the timestamp in its name. Expired entries are deleted,
                // and compressed or current-day files are kept. The rest are gzipped as
                // "<name>.gz", and the original is deleted only after compression succeeds.
                for (File file : files) {
                    String fileName = file.getName();
                    String dateFile = extractDateFromName(fileName);
                    if (this.isExpired(dateFile)) {
                        file.delete();
                    } else if (!fileName.endsWith(".gz")) {//未打包&&不是当天的日志就压缩整理一下。
                        String now = formatNow();
                        String curDate = now.substring(0, 10);
                        // dateFile begins with the yyyy-MM-dd part, so a match on today's prefix
                        // skips the file still being written.
                        if (dateFile.indexOf(curDate) != -1) {//如果是当天的日志则什么都不做
                            continue;
                        }

                        String fileStr = file.getAbsolutePath();
                        String zipFileStr = fileStr + ".gz";
                        try {
                            ZipUtil.compress(fileStr, zipFileStr);
                            file.delete();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Tries external app storage first and falls back to the internal files directory, reusing an
     * existing directory or creating one. It overwrites logDirPath and storageType, which the
     * other file helpers read, and returns null only when both locations fail.
     */
    private File prepareLogDir() {
        File dir = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {//
            this.logDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + sContext.getPackageName() + "/files/trace/" + this
                    .groupName;
            dir = new File(this.logDirPath);
            boolean existed = dir.isDirectory();

            if (!existed) {
                if (!dir.mkdirs()) {
                    dir = null;
                }
            }

            if (dir != null) {
                this.storageType = 0;
            }
        }

        if (dir == null) {
            this.logDirPath = sContext.getFilesDir().getPath() + File.separator + "data" + File.separator + "trace" + File.separator + this.groupName;
            dir = new File(this.logDirPath);
            boolean existed = dir.isDirectory();

            if (!existed) {
                if (!dir.mkdirs()) {
                    dir = null;
                }
            }

            if (dir != null) {
                this.storageType = 1;
            }
        }

        return dir;
    }

    // 时间超过最大保留时间则删除。
    private boolean isExpired(String dateStr) {
        // External storage keeps 6 days and internal storage 2, with MAX_FILE_NUM_IN_INTERNAL
        // reused as the day count. An unparsable name counts as not expired.
        Calendar c = Calendar.getInstance();
        if (storageType == 0) {
            c.add(Calendar.DATE, 6 * -1);
        } else {
            c.add(Calendar.DATE, MAX_FILE_NUM_IN_INTERNAL * -1);
        }
        Date expiredDate = c.getTime();
        try {
            Date createDate;
            synchronized (this.dateFormat) {
                createDate = this.dateFormat.parse(dateStr);
            }
            return createDate.before(expiredDate);
        } catch (ParseException p) {
            return false;
        }
    }

    /**
     * Reads today's file of this type, drops its first 2000 lines and rejoins the rest with "\n";
     * for example, a 2500-line file keeps its last 500 lines.
     */
    private void trimLogFile(int fileType) {
        String curFileStr = findExistingLogFile(fileType);
        if (!TextUtils.isEmpty(curFileStr)) {
            FileInputStream fileInputStream = null;
            InputStreamReader inputStreamReader = null;
            BufferedReader reader = null;
            try {
                File curFile = new File(this.logDirPath, curFileStr);
                fileInputStream = new FileInputStream(curFile);
                inputStreamReader = new InputStreamReader(fileInputStream);
                reader = new BufferedReader(inputStreamReader);

                String lineContent = null;
                int lineIndex = 0;
                StringBuilder sb = new StringBuilder();
                //丢掉前2000行，保留其余内容
                while ((lineContent = reader.readLine()) != null) {
                    if (lineIndex >= 2000) {
                        sb.append(lineContent).append("\n");
                    } else {
                        lineIndex++;
                    }
                }
                byte[] dst = sb.toString().getBytes();
                ByteBuffer buffer = ByteBuffer.allocate(dst.length);
                buffer.clear();
                buffer.put(dst);
                buffer.flip();

                // The stream is closed and cleared before the file is deleted so that
                // getOutputStream opens a new one. Because the old file is gone, getLogFilePath
                // names a fresh file with the current timestamp unless another file of this type
                // exists for today.
                if (this.fileStreams[fileType] != null) {
                    this.fileStreams[fileType].close();
                    this.fileStreams[fileType] = null;
                }

                curFile.delete();
                FileOutputStream writer = getOutputStream(fileType);
                while (buffer.hasRemaining()) {
                    writer.getChannel().write(buffer);
                }
            } catch (FileNotFoundException e) {
                DoraemonLog.e(TAG, "" + e.getMessage());
            } catch (IOException e) {
                DoraemonLog.e(TAG, "" + e.getMessage());
            } finally {
                try {
                    if (fileInputStream != null) {
                        fileInputStream.close();
                    }
                    if (inputStreamReader != null) {
                        inputStreamReader.close();
                    }
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e2) {
                    DoraemonLog.e("FileLogger", e2.getMessage());
                }
            }
        }
    }

    //获得最后一次打包时间,如果没有就为0
    private long getLastPackedTime() {
        // The key is shared by every group, so a cleanup scheduled by one group resets the daily
        // timer for all groups. The default of 0 makes the first flush schedule one.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.sContext);
        return settings.getLong("doraemon_log_packed_time", 0);
    }

    //设置最后一次打包时间
    private void setLastPackedTime(long time) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.sContext);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("doraemon_log_packed_time", time);
        editor.commit();
    }

    /**
     * For "<timestamp>.trace_info.log", the text before the first dot has no underscore. indexOf
     * then returns -1, so the whole timestamp is kept.
     */
    private String extractDateFromName(String fileName) {
        int dotIdx = fileName.indexOf(".");
        fileName = fileName.substring(0, dotIdx);
        int index = fileName.indexOf("_");
        return fileName.substring(index + 1);
    }

    /**
     * Closes both streams but leaves the array slots set, so flushBuffer later finds a closed
     * channel and reopens a file. Holding the FileLogger lock keeps this apart from the copy step
     * in uploadLogsForDate.
     */
    private Runnable cleanupTask = new Runnable() {
        @Override
        public void run() {
            try {
                synchronized (FileLogger.this) {
                    for (FileOutputStream fos : FileLogger.this.fileStreams) {
                        if (fos != null) {
                            fos.close();
                        }
                    }

                    compressAndCleanOldLogs();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Callers hold lineBuffers[fileType]. The buffer is cleared only after the whole write
     * succeeds, so after a failure the text stays pending for the next attempt.
     */
    private void flushBuffer(int fileType) {
        FileChannel channel = null;
        try {
            channel = getOutputStream(fileType).getChannel();

            // A closed channel means cleanupTask closed the stream, so the slot is cleared and the
            // file is chosen again.
            if (!channel.isOpen()) {
                if (this.fileStreams[fileType] != null) {
                    this.fileStreams[(fileType)].close();
                    this.fileStreams[fileType] = null;
                }
                channel = getOutputStream(fileType).getChannel();
            }

            // 5 * 1024 * 1024 = 5,242,880 bytes; a larger file is trimmed before this write is
            // appended.
            long fileSizeLimit = 5 * 1024 * 1024;
            if (channel.size() > fileSizeLimit) {
                channel.close();
                trimLogFile(fileType);
                channel = getOutputStream(fileType).getChannel();
            }

            byte[] dst = this.lineBuffers[fileType].toString().getBytes();
            ByteBuffer buffer = ByteBuffer.allocate(dst.length);
            buffer.clear();
            buffer.put(dst);
            buffer.flip();

            // Channel writes can be partial, so the loop repeats until the buffer is drained.
            while (buffer.hasRemaining()) {
                channel.write(buffer);
            }

            this.lineBuffers[fileType].setLength(0);

            long curTime = System.currentTimeMillis();
            long lastTime = getLastPackedTime();

            // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. The time is stored before the task
            // starts, so later flushes within the day skip scheduling.
            if (curTime - lastTime > 24 * 60 * 60 * 1000) {
                setLastPackedTime(curTime);
                Thread thread = (Thread) Doraemon.getArtifact("THREAD");
                thread.start(this.cleanupTask);
            }
        } catch (Exception e) {
            // The failing stream is closed and cleared so the next flush reopens a file, and the
            // buffer is left as it is.
            try {
                if (fileStreams[(fileType)] != null) {
                    this.fileStreams[fileType].close();
                    this.fileStreams[fileType] = null;
                }

                if (channel != null) {
                    channel.close();
                }
            } catch (IOException e2) {
                DoraemonLog.e(TAG, Log.getStackTraceString(e));
            }
            DoraemonLog.e(TAG, Log.getStackTraceString(e));
        }
    }
}
