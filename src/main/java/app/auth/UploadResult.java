/*
 * Holds what UploadResponseParser.parse extracts: the task id and indexes from the status string,
 * and the URLs and media id from the JSON body. Fields that are not supplied keep their defaults
 * of 0 or null.
 */
package app.auth;

public class UploadResult {
    /**
     * First ampersand-separated segment of the status string.
     */
    private String taskId;

    /**
     * Second segment, parsed as an int.
     */
    private int upIdx;

    /**
     * Third segment when present, otherwise 0.
     */
    private int upFrag;

    /**
     * The uri value from the JSON body.
     */
    private String url;

    /**
     * 缩略图
     */
    private String thumbUrl;

    /**
     * 高清图
     */
    private String hd;

    private String mediaId;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public int getUpIdx() {
        return upIdx;
    }

    public void setUpIdx(int upIdx) {
        this.upIdx = upIdx;
    }

    public int getUpFrag() {
        return upFrag;
    }

    public void setUpFrag(int upFrag) {
        this.upFrag = upFrag;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getHd() {
        return hd;
    }

    public void setHd(String hd) {
        this.hd = hd;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }
}
