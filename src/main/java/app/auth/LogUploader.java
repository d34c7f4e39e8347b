/*
 * Uploads one log file in two stages through ConnectionManager. A pre request carries JSON
 * metadata under a random id. Only when it is answered OK is the file read and sent as fixed-size
 * fragments under the same id. An OK reply to the finishing fragment may delete the file, while a
 * failed pre request deletes it only with deleteForce. Without forceUpload every request is marked
 * wifiOnly. Failures are logged, not thrown.
 */
package app.auth;

import com.selrovel.protocol.android.Reply;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class LogUploader {

    ConnectionManager transmission;
    Logger logger = LoggerRegistry.getLogger();
    /**
     * Each fragment holds at most 20,000 bytes (decimal thousands).
     */
    private int chunkSize = 20 * 1000;

    public LogUploader(ConnectionManager transmission) {
        this.transmission = transmission;
    }

    public void upload(final File file, final boolean mayDelete, final boolean deleteForce, final boolean forceUpload) {
        try {
            Request request = Request.newRequest("/r/LwpLog/pre");
            // The random 64-bit value in hex is sent as rid in the metadata and as the rid header
            // on every fragment, which ties the fragments to this upload.
            final String id = Long.toHexString(UUID.randomUUID().getLeastSignificantBits());

            Map<String, Object> meta = new HashMap<String, Object>();
            if (StringUtils.hasText(LwpConfig.regUid)) {
                meta.put("uid", LwpConfig.regUid);
            }
            meta.put("rid", id);
            meta.put("os", "android");
            meta.put("ua", DeviceInfo.getUserAgent());
            meta.put("appVer", DeviceInfo.getVersion());
            meta.put("file", file.getName());
            meta.put("network", DeviceInfo.getNetworkState(null).toString());
            meta.put("vhost", DeviceInfo.getVhost());

            JSONObject object = new JSONObject(meta);
            byte[] payload = object.toString().getBytes("utf-8");
            request.payload(payload);
            // Uploads that are not forced carry wifiOnly on the pre request and on every fragment.
            if (!forceUpload) {
                request.attr(MessageAttrs.wifiOnly).set(true);
            }
            request.setReply(new Reply<Response>() {
                @Override
                public void on(Response response) {
                    logger.debug("[Log] update pre result " + response.status());
                    if (response.status() == Constants.Status.OK) {
                        try {
                            RandomAccessFile accessFile = new RandomAccessFile(file, "r");
                            // Reading runs inside the reply callback, so fragments are built only
                            // after pre succeeds. The file is closed once every chunk has been
                            // read and handed to send, not when the fragments are acknowledged.
                            sendChunks(accessFile, 0, file, id, mayDelete, forceUpload);
                            accessFile.close();
                        } catch (Exception e) {
                            logger.errorWithCause("[Log] upload error", e);
                        }
                    } else {
                        // If the pre request is not OK, the file is deleted only when deleteForce
                        // is set.
                        if (deleteForce) {
                            logger.warn("[Log] delete force " + file.getName());
                            file.delete();
                        }
                    }
                }
            });
            transmission.send(request);
        } catch (Exception e) {
            logger.errorWithCause("[Log] upload error", e);
        }
    }

    private void sendChunks(RandomAccessFile file, int offset, File source, String id, boolean delete, boolean forceUpload) {
        try {
            int length = (int) file.length();
            logger.debugFormat("[Log] send %s %s", length, offset);
            int remain = length - offset;
            // For example, a 45,000-byte file sends 20,000 bytes at offset 0, 20,000 at 20,000 and
            // 5,000 at 40,000. Only the last one, where remain 5,000 <= chunkSize, carries finish.
            // A file of exactly 20,000 bytes goes out as one finishing fragment.
            int size = remain > chunkSize ? chunkSize : remain;
            byte[] bytes = new byte[size];
            file.seek(offset);
            int read = file.read(bytes);
            sendFragment(id, source, bytes, remain <= chunkSize, delete, forceUpload);
            if (remain > chunkSize) {
                // Each fragment adds one recursion frame, and the next offset moves by the bytes
                // actually read.
                sendChunks(file, offset + read, source, id, delete, forceUpload);
            }
        } catch (Exception e) {
            logger.errorWithCause("[Log] read error", e);
        }
    }

    private void sendFragment(final String rid, final File file, byte[] bytes,
                              final boolean finish, final boolean delete, final boolean forceUpload) {
        Request request = Request.newRequest("/r/LwpLog/frag");
        request.header("rid", rid);
        if (finish) {
            request.header("finish", "true");
        }
        request.payload(bytes);
        if (!forceUpload) {
            request.attr(MessageAttrs.wifiOnly).set(true);
        }
        request.setReply(new Reply<Response>() {
            @Override
            public void on(Response response) {
                logger.debug("[Log] update result " + response.status());
                // Only the finishing fragment's reply can delete the file. A failed reply to an
                // earlier fragment does not prevent this.
                if (response.status() == Constants.Status.OK && finish && delete) {
                    boolean r = file.delete();
                    logger.info(String.format("[Log] delete %s %s", file.getName(), r));
                }
            }
        });
        transmission.send(request);
    }
}
