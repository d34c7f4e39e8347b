/*
 * Table row holding one upload's resumable state: the upload key, its serialized JSON state and
 * the time it was last written.
 */
package image;

import android.content.ContentValues;

import com.alibaba.bee.impl.table.BaseTableEntry;

@Table(name = "tbupload")
public class UploadRecord extends BaseTableEntry {

    @Column(name = "uploadId", nullable = false, order = 1, index = "idx_upload_id")
    public String uploadId;

    @Column(name = "status", order = 2)  // string json
    public String status;

    @Column(name = "mLastModify", order = 3)
    public long lastModify;

    public UploadRecord() {
        super();
    }

    public UploadRecord(String key, String status, long lastModify) {
        super();
        this.uploadId = key;
        this.status = status;
        this.lastModify = lastModify;
    }

    /**
     * Uses the same column names as the annotations above, so renaming a column means changing
     * both places.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("uploadId", uploadId);
        values.put("status", status);
        values.put("mLastModify", lastModify);
        return values;
    }
}
