/*
 * Runs a resumable upload and passes its callbacks to any number of observers. start() registers a
 * listener that saves the upload state as JSON in the upload database on progress and failure
 * callbacks, and deletes that record once the upload succeeds. Success and failure notices go
 * through the channel under this task's key, after which the observer set is emptied. Progress
 * notices are sent directly on the callback thread.
 */
package image;

import android.text.TextUtils;

import com.alibaba.wukong.im.upload.UploadDB;
import com.selrovel.protocol.upload.ErrorMsg;
import com.selrovel.protocol.upload.Uploader;
import com.selrovel.protocol.upload.UploaderExtra;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class StreamUploadTask extends UploadRequest {
    private final String key;
    private final TaskChannel channel;

    /**
     * Receives the terminal notification runnables together with the task key; how and on which
     * thread it runs them is left to the implementation.
     */
    public static interface TaskChannel {
        void execute2(String key, Runnable runnable);
    }

    /**
     * Tells the progress callback whether the first save has happened, so later calls update the
     * same record instead of inserting a new one.
     */
    protected boolean recordSaved = false;
    protected UploadDB mUploadDB;
    /**
     * Being a set, adding the same observer twice notifies it only once, and the order of
     * notification is not defined.
     */
    private final Set<UploadObserver> observers = new HashSet<UploadObserver>();

    public StreamUploadTask(String requestId, String key, UploaderExtra extra, TaskChannel channel, UploadDB uploadDB) {
        super(requestId, extra);
        mUploadDB = uploadDB;
        this.key = key;
        this.channel = channel;
    }

    public void addObserver(UploadObserver observer) {
        observers.add(observer);
    }

    public void start() {

        Uploader.OnFileUploadListener onFileUploadListener = new Uploader.OnFileUploadListener() {
            @Override
            public void onSuccess(final Map<String, String> resMapping) {
                channel.execute2(key, new Runnable() {
                    @Override
                    public void run() {
                        String mediaId = resMapping.get("up-uri");
                        for (UploadObserver listener : observers) {
                            if (listener != null) {
                                listener.onSuccess(requestId, mediaId);
                            }
                        }
                        observers.clear();
                    }
                });

                // delete upload in DB
                mUploadDB.deleteUpload(key);
            }

            @Override
            public void onUploadProcess(UploaderExtra uploaderExtra, int total, int uploadSize) {
                // Only state that has a file path is stored; an empty key or a null JSON result
                // also skips the write.
                if (isValid(uploaderExtra)) {
                    String jsonStr = toJson(uploaderExtra);
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(jsonStr)) {
                        UploadRecord record = new UploadRecord(key, jsonStr, System.currentTimeMillis());
                        if (recordSaved) {
                            mUploadDB.updateUpload(record);
                        } else {
                            mUploadDB.saveUpload(record);
                            recordSaved = true;
                        }
                    }
                }
                for (UploadObserver listener : observers) {
                    if (null != listener) {
                        // Percent is 0 when total is not positive; otherwise, for example, 512 of
                        // 2048 gives 25.
                        listener.onProgress(requestId, total, uploadSize, total > 0 ? (int) ((long) uploadSize * 100 / total) : 0);
                    }
                }
            }

            @Override
            public void onFailed(UploaderExtra uploaderExtra, final ErrorMsg.EStatus msg) {
                channel.execute2(key, new Runnable() {
                    @Override
                    public void run() {
                        for (UploadObserver listener : observers) {
                            if (null != listener) {
                                listener.onFailed(requestId, msg.code(), msg.reason());
                            }
                        }
                        observers.clear();
                    }
                });

                if (isValid(uploaderExtra)) {
                    if (extra != null) {
                        // Copies the task's own media-id flag onto the callback's state so the
                        // stored record keeps it.
                        uploaderExtra.setMediaId(extra.isMediaId());
                    }
                    String jsonStr = toJson(uploaderExtra);
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(jsonStr)) {
                        UploadRecord record = new UploadRecord(key, jsonStr, System.currentTimeMillis());
                        // Only updates; the row is first inserted on the progress path.
                        mUploadDB.updateUpload(record);
                    }
                }
            }
        };

        Uploader.uploadFile("lws://upload.example", 30 * 1000, false, extra, onFileUploadListener);
    }
}
