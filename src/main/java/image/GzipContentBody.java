package image;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.ByteArrayBody;

/**
 * A multipart file part of gzipped bytes.
 */
public class GzipContentBody extends ByteArrayBody {
    public GzipContentBody(byte[] data) {
        super(data, ContentType.create("application/x-gzip"), "log.gz");
    }
}
