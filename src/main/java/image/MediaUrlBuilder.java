/*
 * Turns media ids into download URLs through one shared, mutable instance. encodeMediaId packs a
 * MediaId and Base64-encodes it in URL-safe form without padding or line breaks, and decodeMediaId
 * reverses this. getMediaUrl decodes the id string, chooses the private base URL for burn ids and
 * the public one otherwise, and appends the name from getFileName plus an optional webp suffix.
 */
package image;

import android.util.Base64;

import com.selrovel.protocol.media.MediaId;
import com.selrovel.protocol.media.MediaIdEncodingException;

import java.io.IOException;

public class MediaUrlBuilder {

    private static final MediaUrlBuilder INSTANCE = new MediaUrlBuilder();

    private String mediaUrl = "http://media.example/media/";
    private String privateMediaUrl = "http://api.example/developer/private/";
    private int flag = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    public static MediaUrlBuilder getInstance() {
        return INSTANCE;
    }

    /**
     * Replaces both base URLs on the shared instance, so the change affects every caller of
     * getInstance.
     */
    public static MediaUrlBuilder configure(String mediaUrl, String privateMediaUrl) {
        INSTANCE.mediaUrl = mediaUrl;
        INSTANCE.privateMediaUrl = privateMediaUrl;
        return INSTANCE;
    }

    public String encodeMediaId(MediaId mediaId) throws MediaIdEncodingException {
        try {
            MediaIdPacker packer = new MediaIdPacker();
            byte[] bytes = packer.pack(mediaId);
            return Base64.encodeToString(bytes, flag);
        } catch (IOException e) {
            // Any I/O failure during packing is rethrown as MediaIdEncodingException, so callers
            // handle one exception type.
            throw new MediaIdEncodingException(e);
        }
    }

    public MediaId decodeMediaId(String mediaId) throws MediaIdEncodingException {
        try {
            byte[] rawBytes = Base64.decode(mediaId, flag);
            MediaIdUnpacker unpacker = new MediaIdUnpacker(rawBytes);

            return unpacker.unpack();
        } catch (IOException e) {
            throw new MediaIdEncodingException(e);
        }
    }

    public String getMediaUrl(String mediaId, String thumbSize, boolean hdFlag, boolean isWebp) throws MediaIdEncodingException {
        MediaId mediaIdObj = decodeMediaId(mediaId);
        // The id string passed in is used verbatim in the file name; the decoded object supplies
        // only the burn flag, type and dimensions.
        return mediaIdObj.isBurn() ? privateMediaUrl + getFileName(mediaIdObj, mediaId, thumbSize, hdFlag) + (isWebp ? "_.webp" : "") : mediaUrl + getFileName(mediaIdObj, mediaId, thumbSize, hdFlag) + (isWebp ? "_.webp" : "");
    }

    /**
     * get mediaUrl file name
     *
     * @param mediaIdObj  mediaId object
     * @param mediaId     media id
     * @param thumbSize   thumble size
     *
     * @return file name
     */
    public String getFileName(MediaId mediaIdObj, String mediaId, String thumbSize) throws MediaIdEncodingException {
        return getFileName(mediaIdObj, mediaId, thumbSize, false);
    }

    /**
     * get mediaUrl file name
     *
     * @param mediaIdObj  mediaId object
     * @param mediaId     media id
     * @param thumbSize   thumble size
     * @param hdFlag      has hd
     *
     * @return file name
     */
    public String getFileName(MediaId mediaIdObj, String mediaId, String thumbSize, boolean hdFlag) throws MediaIdEncodingException {
        String specMediaId = mediaId;
        // When only the object is given, the id string is rebuilt by encoding it; otherwise the
        // caller's string is used unchanged, even if it differs from the object.
        if (mediaId == null) {
            specMediaId = encodeMediaId(mediaIdObj);
        }

        String typeName = mediaIdObj.getType().name().toLowerCase();
        // The extension is everything after the last underscore, so OFFICE_DOCX gives docx and
        // NORMAL_FILE gives file.
        String ext = typeName.substring(typeName.lastIndexOf("_") + 1);
        String fileName;

        if (typeName.startsWith("image")) {
            String thumbString = "";
            if (thumbSize != null && thumbSize.length() > 0) {
                thumbString = "." + thumbSize;
            }
            String hdString = hdFlag ? "_hd" : "";
            // For id "abc", width 100, height 200, thumbSize "120x120" and hdFlag set, a PNG
            // yields "abc_hd_100_200.120x120.png", or "abc_hd.tfsprivate_100_200.120x120.png" when
            // burn is set.
            fileName = mediaIdObj.isBurn() ? specMediaId + hdString + ".tfsprivate_" + mediaIdObj.getWidth() + "_" + mediaIdObj.getHeight() + thumbString + "." + ext
                    : specMediaId + hdString + "_" + mediaIdObj.getWidth() + "_" + mediaIdObj.getHeight() + thumbString + "." + ext;
        } else {
            // Non-images ignore thumbSize and hdFlag; an AUDIO_MP3 id "abc" gives "abc.mp3", or
            // "abc.tfsprivate.mp3" when burn is set.
            String suffix = mediaIdObj.isBurn() ? ".tfsprivate." : ".";
            fileName = specMediaId + suffix + ext;
        }

        return fileName;
    }

}
