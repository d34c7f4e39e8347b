/*
 * Receives progress, failure and success callbacks for one upload, keyed by request id.
 */
package image;

public interface UploadObserver {
    void onProgress(String requestID, int total, int offset, int progress);

    void onFailed(String requestID, int errCode, String errMsg);

    void onSuccess(String requestID, String mediaID);
}
