/*
 * Base for upload tasks, holding the request id reported to observers and the upload settings.
 * toJson and fromJson convert those settings to and from the JSON string kept in upload records,
 * so an interrupted upload can be rebuilt. isValid decides whether a state is worth storing.
 */
package image;

import android.text.TextUtils;

import com.selrovel.protocol.upload.UploaderExtra;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UploadRequest {
    protected final String requestId;
    protected final UploaderExtra extra;

    public UploadRequest(String requestID, UploaderExtra extra) {
        this.requestId = requestID;
        this.extra = extra;
    }

    /**
     * Checks the argument, not the field of the same name; it is true only for a non-null state
     * with a non-empty file path.
     */
    public boolean isValid(UploaderExtra extra) {
        return extra != null && !TextUtils.isEmpty(extra.getFilePath());
    }

    /**
     * Returns null for null input or a JSON error. Empty text fields and a null or empty parameter
     * map are left out, while the ismediaid, up_id_x, up_frag, u_ip and is_private keys are always
     * written.
     */
    public static String toJson(UploaderExtra uploaderExtra) {
        String strJson = null;
        if (uploaderExtra != null) {
            try {
                JSONObject jb = new JSONObject();
                String ua = uploaderExtra.getUserAgent();
                if (!TextUtils.isEmpty(ua)) {
                    jb.put("user_agent", ua);
                }
                String token = uploaderExtra.getToken();
                if (!TextUtils.isEmpty(token)) {
                    jb.put("token", token);
                }
                String filePath = uploaderExtra.getFilePath();
                if (!TextUtils.isEmpty(filePath)) {
                    jb.put("file_path", filePath);
                }
                String id = uploaderExtra.getUpId();
                if (!TextUtils.isEmpty(id)) {
                    jb.put("up_id", id);
                }
                jb.put("ismediaid", uploaderExtra.isMediaId());
                jb.put("up_id_x", uploaderExtra.getUpIdx());
                jb.put("up_frag", uploaderExtra.getUpFrag());
                String type = uploaderExtra.getMimeType();
                if (type != null && type.length() > 0) {
                    jb.put("mime_type", type);
                }
                jb.put("u_ip", uploaderExtra.getUip());
                jb.put("is_private", uploaderExtra.isPrivate());
                Map<String, String> params = uploaderExtra.getParameters();
                if (params != null && !params.isEmpty()) {
                    JSONObject jo = new JSONObject();
                    Set<Map.Entry<String, String>> es = params.entrySet();
                    for (Map.Entry<String, String> e : es) {
                        jo.put(e.getKey(), e.getValue());
                    }
                    jb.put("params", jo);
                }

                strJson = jb.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return strJson;
    }

    /**
     * Returns null for null or empty text and for text that does not parse, since parsing is the
     * only step that can throw. Missing keys fall back to defaults: token null, other strings
     * empty, numbers 0, is_private false and ismediaid true, so a record written without that key
     * reads back as a media id.
     */
    public static UploaderExtra fromJson(String strJson) {
        UploaderExtra uploaderExtra = null;
        if (strJson != null && strJson.length() > 0) {
            try {
                JSONObject jb = new JSONObject(strJson);
                uploaderExtra = new UploaderExtra();
                uploaderExtra.setToken(jb.optString("token", null));
                uploaderExtra.setFilePath(jb.optString("file_path"));
                uploaderExtra.setUpId(jb.optString("up_id"));
                uploaderExtra.setUpIdx(jb.optInt("up_id_x"));
                uploaderExtra.setUpFrag(jb.optInt("up_frag"));
                uploaderExtra.setUip(jb.optLong("u_ip"));
                uploaderExtra.setMimeType(jb.optString("mime_type"));
                uploaderExtra.setPrivate(jb.optBoolean("is_private"));
                uploaderExtra.setMediaId(jb.optBoolean("ismediaid", true));

                JSONObject jo = jb.optJSONObject("params");
                if (jo != null) {
                    // Every value under "params" is read back as a string via optString, whatever
                    // its JSON type.
                    Iterator<?> it = jo.keys();
                    while (it.hasNext()) {
                        String key = (String) it.next();
                        uploaderExtra.putParameter(key, jo.optString(key));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return uploaderExtra;
    }
}
