/*
 * Receives progress as current and total counts, completion with a success flag, and current-only
 * updates.
 */
package image;

public interface ProgressListener {
    public void onProgress(long current, long total);

    public void onFinished(boolean success);

    public void onUpdate(long current);
}
