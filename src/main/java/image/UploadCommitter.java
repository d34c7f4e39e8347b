/*
 * Finishes a streaming upload started elsewhere by calling commitStreaming with a 30 second
 * timeout and the same listener; commit does nothing when the uploader is null.
 */
package image;

import com.selrovel.protocol.upload.Uploader;

public class UploadCommitter {
    private Uploader uploader = null;
    private Uploader.OnFileUploadListener listener = null;

    public UploadCommitter(Uploader uploader, Uploader.OnFileUploadListener listener) {
        this.uploader = uploader;
        this.listener = listener;
    }

    public void commit() {
        if (uploader != null) {
            uploader.commitStreaming(30 * 1000, listener);
        }
    }
}
