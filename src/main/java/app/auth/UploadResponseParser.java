/*
 * Builds an UploadResult from an ampersand-separated status string and an optional JSON body, and
 * picks a MediaType from a file name's extension.
 */
package app.auth;

import image.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadResponseParser {
    public static UploadResult parse(String uResp, byte[] body) {
        UploadResult upResponse = null;
        if (uResp != null) {
            // Example: task1&3&2 gives taskId task1, upIdx 3 and upFrag 2, while task1&3 leaves
            // upFrag 0. A string with no ampersand gives null, and a non-numeric index throws
            // NumberFormatException.
            String[] respItems = uResp.split("&");
            if (respItems.length > 1) {
                upResponse = new UploadResult();
                upResponse.setTaskId(respItems[0]);
                upResponse.setUpIdx(Integer.parseInt(respItems[1]));
                if (respItems.length > 2) {
                    upResponse.setUpFrag(Integer.parseInt(respItems[2]));
                }
            }
        }
        // The body is read only when the status string produced a result, so a body on its own
        // returns null.
        if (upResponse != null && body != null && body.length > 0) {
            try {
                // Each of uri, thumb, hd and mediaId is copied only when present and not JSON
                // null; malformed JSON is dropped, and the fields from the status string remain.
                JSONObject jObj = new JSONObject(new String(body));
                if (!jObj.isNull("uri")) {
                    upResponse.setUrl(jObj.getString("uri"));
                }
                if (!jObj.isNull("thumb")) {
                    upResponse.setThumbUrl(jObj.getString("thumb"));
                }
                if (!jObj.isNull("hd")) {
                    upResponse.setHd(jObj.getString("hd"));
                }
                if (!jObj.isNull("mediaId")) {
                    upResponse.setMediaId(jObj.getString("mediaId"));
                }

            } catch (JSONException e) {
            }
        }
        return upResponse;
    }

    /**
     * Takes the text after the last dot, upper-cased, and returns the first constant whose name
     * ends with it, so photo.png returns the first one ending in PNG. No dot, or a trailing dot,
     * returns null. JPEG falls back to IMAGE_JPG when no constant name ends with it.
     */
    public static MediaType getMediaType(String fileName) {
        int pos = fileName.lastIndexOf(".");
        if (pos != -1 && pos != fileName.length() - 1) {
            String ext = fileName.substring(pos + 1).toUpperCase();
            MediaType[] mediaTypes = MediaType.values();
            for (MediaType mediaType : mediaTypes) {
                if (mediaType.name().endsWith(ext)) {
                    return mediaType;
                }
            }
            if ("JPEG".equals(ext)) {
                return MediaType.IMAGE_JPG;
            }
        }
        return null;
    }
}
