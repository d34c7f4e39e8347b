/*
 * Bridges a streaming file upload to a single observer. start() launches the upload with the
 * shared listener and wraps the returned uploader in a committer, which callers later use to
 * finish the stream. The listener turns each upload callback into an observer call tagged with
 * this task's request id, and does nothing when no observer is set.
 */
package image;

import com.selrovel.protocol.upload.ErrorMsg;
import com.selrovel.protocol.upload.Uploader;
import com.selrovel.protocol.upload.UploaderExtra;

import java.util.Map;

public class FileUploadTask extends UploadRequest {
    private UploadObserver observer = null;

    private UploadCommitter committer = null;

    // listener
    private final Uploader.OnFileUploadListener listener = new Uploader.OnFileUploadListener() {
        @Override
        public void onSuccess(Map<String, String> resMapping) {
            String mediaId = resMapping.get("up-uri");
            if (observer != null) {
                observer.onSuccess(requestId, mediaId);
            }
        }


        @Override
        public void onFailed(UploaderExtra uploaderExtra, ErrorMsg.EStatus eStatus) {
            if (observer != null) {
                observer.onFailed(requestId, (eStatus == null ? -1 : eStatus.code()), (eStatus == null ? "default error, such as parameter, out of size limitation, invalid file and so on" : eStatus.reason()));
            }
        }

        @Override
        public void onUploadProcess(UploaderExtra uploaderExtra, int fileSize, int uploadSize) {
            if (observer != null) {
                // Multiplies in long so large byte counts cannot overflow int; for example
                // 30,000,000 of 40,000,000 bytes gives 75.
                observer.onProgress(requestId, fileSize, uploadSize, (int) ((long) uploadSize * 100 / fileSize));
            }
        }
    };

    public FileUploadTask(String requestId, UploaderExtra extra) {
        super(requestId, extra);
    }

    public void start() {
        Uploader uploader = Uploader.uploadFile("lws://upload.example", 30 * 1000, true, extra, listener);
        // getCommitter() returns null until this has run.
        committer = new UploadCommitter(uploader, listener);
    }

    public void setObserver(UploadObserver observer) {
        this.observer = observer;
    }

    public UploadCommitter getCommitter() {
        return committer;
    }

}
