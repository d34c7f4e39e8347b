/*
 * Adapts a protocol reply to an upload listener: status OK calls onSuccess, and every other status
 * calls onFailed with UNKNOWN_ERROR. With a null listener each response is ignored.
 */
package app.auth;

import com.selrovel.protocol.android.Reply;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.upload.ErrorMsg;
import com.selrovel.protocol.upload.Uploader;

public class UploadReplyCallback implements Reply<Response> {
    public Uploader.UploadListener callback;

    public UploadReplyCallback(Uploader.UploadListener callback) {
        this.callback = callback;
    }

    @Override
    public void on(Response response) {
        if (callback != null) {
            switch (response.status()) {
                case OK:
                    callback.onSuccess();
                    break;
                default:
                    callback.onFailed(ErrorMsg.UNKNOWN_ERROR);
                    break;
            }
        }
    }
}
