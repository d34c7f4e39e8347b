/*
 * Starts file uploads and keeps stream uploads of the same file from running twice.
 * startUploadTask keys each request by type, content signature and path. Under a lock on
 * uploadingTasks, it either joins an existing task or creates one, resuming from a saved
 * UploadRecord when there is one, and runs it on the IMContext executor. execute2, the TaskChannel
 * callback handed to each task, drops a key from the map and schedules the given command. A later
 * request with that key then starts a fresh task. uploadFileNow instead starts a one-off
 * FileUploadTask and returns its committer.
 */
package com.alibaba.wukong.im.upload;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.alibaba.wukong.im.utils.Utils;
import com.selrovel.protocol.upload.UploaderExtra;

import image.FileUploadTask;
import image.StreamUploadTask;
import image.UploadCommitter;
import image.UploadObserver;
import image.UploadRecord;
import com.alibaba.wukong.im.context.IMContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class UploadService implements StreamUploadTask.TaskChannel {

    @Inject
    protected IMContext mIMContext;
    @Inject
    protected UploadDB mUploadDB;

    /**
     * Guarded by synchronizing on the map itself in startUploadTask and execute2; keys come from
     * buildTaskKey.
     */
    private final Map<String /* uploadId */, StreamUploadTask> uploadingTasks =
            new HashMap<String, StreamUploadTask>();

    protected UploadService() {
        // singleton here
    }

    public void uploadFile(String filePath, UploadObserver observer) {
        uploadFileWithId("000000", filePath, observer);
    }

    public void uploadFileWithId(String type, String filePath,
            UploadObserver observer) {
        if (filePath == null) {
            if (null != observer) {
                observer.onFailed("000000", -1,
                        "default error, such as parameter, out of size limitation, invalid file and so on");
            }
        } else {
            File file = new File(filePath);
            startUploadTask(type, file, observer);
        }
    }

    public void startUploadTask(final String type, final File file, UploadObserver observer) {
        // Returns before any file check or task creation, so a null observer never starts an
        // upload.
        if (observer == null) {
            return;
        }
        if (file == null || !file.exists()) {
            observer.onFailed("000000", -1,
                    "default error, such as parameter, out of size limitation, invalid file and so on");
            return;
        }
        String filePath = file.getAbsolutePath();
        // Two calls with the same type and file produce the same key and end up sharing one task.
        String key = buildTaskKey(type, filePath);
        StreamUploadTask task;
        synchronized (uploadingTasks) {
            task = uploadingTasks.get(key);
            // Lookup, creation, storing and scheduling happen under one lock, so a second caller
            // with the same key finds the new task instead of making another.
            if (task == null) {
                task = createUploadTask(key, type, filePath);
                uploadingTasks.put(key, task);
                final StreamUploadTask taskNeedToRun = task;
                mIMContext.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        taskNeedToRun.start();
                    }
                });
            }
        }
        // This runs outside the lock, so the task may already be running, or even finished, when
        // the observer is added.
        task.addObserver(observer);
    }

    public UploadCommitter uploadFileByPath(String filePath,
            UploadObserver observer) {
        if (filePath == null) {
            if (null != observer) {
                observer.onFailed("000000", -1,
                        "default error, such as parameter, out of size limitation, invalid file and so on");
            }
            return null;
        } else {
            File file = new File(filePath);
            return uploadFileNow(file, observer);
        }
    }

    public UploadCommitter uploadFileNow(final File file, UploadObserver observer) {
        if (observer != null && file != null) {
            UploaderExtra extra = buildExtra(file.getAbsolutePath());
            FileUploadTask task = new FileUploadTask("000000", extra);
            task.setObserver(observer);
            task.start();
            return task.getCommitter();
        } else {
            if (null != observer) {
                observer.onFailed("000000", -1,
                        "default error, such as parameter, out of size limitation, invalid file and so on");
            }
            return null;
        }
    }

    /* Resumes from the stored record of this key when there is one. */
    private StreamUploadTask createUploadTask(String key, String type, String file) {
        UploadRecord record = mUploadDB.findUpload(key);
        // No record, or a record with an empty status, means starting over with buildExtra;
        // otherwise fromJson rebuilds the saved extra from status.
        String requestData = null != record ? record.status : null;
        UploaderExtra extra =
                TextUtils.isEmpty(requestData) ? buildExtra(file) : StreamUploadTask
                        .fromJson(requestData);
        return new StreamUploadTask(type, key, extra, this, mUploadDB);
    }

    private static final String defaultToken = null;

    private UploaderExtra buildExtra(String file) {
        UploaderExtra extra = new UploaderExtra();
        extra.setFilePath(file);
        extra.setToken(defaultToken);
        // For example, "/sdcard/a.jpg" yields the extension "jpg" and the MIME type "image/jpeg";
        // a path with no extension gives no MIME type.
        extra.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(file)));
        extra.setMediaId(true);
        return extra;
    }

    @Override
    public void execute2(String key, Runnable command) {
        synchronized (uploadingTasks) {
            // Removing the key before scheduling lets the next startUploadTask for this file
            // create a new task instead of joining this one.
            uploadingTasks.remove(key);
        }
        mIMContext.getExecutor().execute(command);
    }

    /* MD5 of the first 51200 chars for large readable files, a fixed value otherwise. */
    public static String computeSignature(String path) {
        File file = new File(path);
        // Files under 51200 bytes, unreadable files, and files whose read fails all get
        // "FileSignature", so their keys differ only by type and path.
        if (file.length() >= 51200L && file.canRead()) {
            try {
                char[] cbuf = new char[51200];
                BufferedReader br = new BufferedReader(new FileReader(file));
                // The whole 51200-char buffer is hashed, including any slots a short read left as
                // zero chars.
                br.read(cbuf, 0, 51200);
                br.close();
                return Utils.md5(new String(cbuf));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "FileSignature";
    }

    public static String buildTaskKey(String type, String path) {
        return composeKey(type, computeSignature(path), path);
    }

    public static String composeKey(String type, String signature, String path) {
        // For example, type "img", signature "abc" and path "/x.png" give "img:abc:/x.png".
        return type + ':' + signature + ':' + path;
    }
}
