/*
 * Models IM message payloads as a family of content objects that convert to and from JSON keyed by
 * "tp". parseContent turns a stored string into a JSONObject, and parseJsonContent dispatches on
 * its "tp", falling back to the caller's type, to the static parser of the matching subclass: 1
 * text, 2 image, 3 audio, 4 file, 0 custom or link, 102 link, and anything else multi. Each
 * subclass writes its own fields back through toJsonObject, which toString uses, so the key names
 * in each parse and serialize pair must stay in step. MultiContent nests other contents and
 * re-enters parseJsonContent for each element.
 */
package image;

import android.text.TextUtils;

import com.alibaba.wukong.im.MessageContent;
import com.alibaba.wukong.im.utils.Utils;
import com.selrovel.protocol.media.MediaId;
import com.selrovel.protocol.media.MediaIdEncodingException;
import com.selrovel.protocol.media.MediaIdManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息内容的封装
 */
public class BaseContent implements MessageContent {

    /**
     * Message type code written as "tp"; -1 marks content that could not be parsed.
     */
    protected int contentType;

    @Override
    public int type() {
        return contentType;
    }

    public BaseContent(int type) {
        this.contentType = type;
    }

    /**
     * Turns a comma-separated string into integers, e.g. "3,5,7" gives [3, 5, 7]; null or empty
     * input gives null rather than an empty list, and each piece goes through Utils.toInt.
     */
    static List<Integer> parseVolumes(String v) {
        List<Integer> volumes = TextUtils.isEmpty(v) ? null : new ArrayList<Integer>();
        if (volumes != null) {
            String[] vs = v.split(",");
            for (String vi : vs) {
                volumes.add(Utils.toInt(vi));
            }
        }
        return volumes;
    }

    /**
     * Inverse of parseVolumes: [3, 5, 7] becomes "3,5,7", while a null or empty list becomes the
     * empty string, which parseVolumes reads back as null.
     */
    static String joinVolumes(List<Integer> volumes) {
        if (volumes == null || volumes.isEmpty()) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder();
            // The first element is appended without a separator so the output has no leading
            // comma.
            sb.append(volumes.get(0));
            for (int i = 1, len = volumes.size(); i < len; i++) {
                sb.append(",").append(Utils.intValue(volumes.get(i)));
            }
            return sb.toString();
        }
    }

    @Override
    public String toString() {
        JSONObject json = toJsonObject();
        return json == null ? null : json.toString();
    }

    /**
     * Subclasses override this with their own key set; the base class has nothing to serialize.
     */
    protected JSONObject toJsonObject() {
        return null;
    }

    /**
     * Empty strings and malformed JSON both end up as a BaseContent of type -1; msgType is only a
     * fallback used when the JSON carries no "tp" key.
     */
    public static BaseContent parseContent(int msgType, String content) {
        if (TextUtils.isEmpty(content)) {
            return new BaseContent(-1);
        } else {
            JSONObject json = null;
            try {
                json = new JSONObject(content);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A parse failure leaves json null, which parseJsonContent maps to type -1.
            return parseJsonContent(json, msgType);
        }
    }

    private static BaseContent parseJsonContent(JSONObject json, int type) {
        if (json == null) {
            return new BaseContent(-1);
        } else {
            // The type stored inside the JSON wins over the argument, e.g. parseContent(2,
            // "{\"tp\":1,\"txt\":\"hi\"}") yields a TextContent.
            int msgType = json.optInt("tp", type);
            switch (msgType) {
                case 1:
                    return TextContent.parseText(json);
                case 2:
                    return ImageContent.parseImage(json);
                case 3:
                    return AudioContent.parseAudio(json);
                case 4:
                    return FileContent.parseFile(json);
                case 0:
                    // A missing customType reads as -1 here, unlike parseCustom, which defaults it
                    // to 0.
                    int customType = json.optInt("customType", -1);
                    // custom type 16 carries a link
                    if (customType == 16) {
                        String url = json.optString("url", null);
                        String title = null, txt = null, picurl = null;
                        // The extension is stored as a nested JSON string under "ext"; optString
                        // yields an empty string when the key is absent.
                        Map<String, String> ext = Utils.fromJson(json.optString("ext"));
                        if (ext != null) {
                            title = ext.get("title");
                            txt = ext.get("txt");
                            picurl = ext.get("picUrl");
                        }
                        // A link needs either a url or a parsed extension map; when both are
                        // missing, control reaches the break and the method returns null, not a
                        // BaseContent of type -1.
                        if (!TextUtils.isEmpty(url) || ext != null)
                            return new LinkContent(url, title, txt, picurl);
                    } else {
                        // Every other custom subtype, including a missing customType, becomes
                        // CustomContent.
                        return CustomContent.parseCustom(json);
                    }
                    break;
                case 102:
                    return LinkContent.parseLink(json);
                default:
                    // Any unlisted type, e.g. tp 5, is tried as a multi-part message; parseMulti
                    // returns null when there is no "multi" array.
                    return MultiContent.parseMulti(json);
            }
            return null;
        }
    }

    /**
     * Composite content holding other contents in order; its "tp" is whatever type code it was
     * built with.
     */
    public static class MultiContent extends BaseContent implements com.alibaba.wukong.im.MessageContent.MultiMessageContent {
        private List<MessageContent> items = new ArrayList<>();

        public MultiContent(int msgType, List<MessageContent> items) {
            super(msgType);
            // The given list's elements are copied into this content's own list, so later changes
            // to the caller's list do not affect it.
            if (items != null) this.items.addAll(items);
        }

        public MultiContent(int msgType) {
            this(msgType, null);
        }

        @Override
        public void add(MessageContent content) {
            items.add(content);
        }

        @Override
        public void remove(MessageContent content) {
            items.remove(content);
        }

        @Override
        public List<MessageContent> contents() {
            // Returns the backing list itself, so callers that modify it change this content.
            return items;
        }

        @Override
        public int size() {
            return items.size();
        }

        @Override
        protected JSONObject toJsonObject() {
            if (items == null) return null;
            JSONObject json = new JSONObject();
            try {
                JSONArray array = new JSONArray();
                for (MessageContent content : items) {
                    // Each element must be a BaseContent for this cast to succeed.
                    JSONObject item = ((BaseContent) content).toJsonObject();
                    array.put(item);
                }
                json.put("tp", contentType);
                json.put("multi", array);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            return json;
        }

        /**
         * Rebuilds a MultiContent from the "multi" array, keeping the outer "tp" (default 0) as
         * its type.
         */
        private static MultiContent parseMulti(JSONObject json) {
            if (json != null) {
                int msgType = json.optInt("tp", 0);
                JSONArray array = json.optJSONArray("multi");
                if (array != null) {
                    int len = array.length();
                    List<MessageContent> items = new ArrayList<MessageContent>();
                    for (int i = 0; i < len; i++) {
                        JSONObject item = array.optJSONObject(i);
                        // Elements are parsed with fallback type 0, so an element without "tp"
                        // goes down the custom or link branch; a non-object element arrives as
                        // null and becomes a BaseContent of type -1.
                        items.add(parseJsonContent(item, 0));
                    }
                    return new MultiContent(msgType, items);
                }
            }
            return null;
        }
    }

    /**
     * Generic payload of type 0 distinguished by customType, with a media url, a size and a string
     * map extension.
     */
    public static class CustomContent extends MediaContent implements CustomMessageContent {

        private int customType;
        private Map<String, String> extension;

        public CustomContent(int customType, String url, long size, Map<String, String> ext) {
            super(0, url, size);
            this.customType = customType;
            this.extension = ext;
        }

        @Override
        public int customType() {
            return customType;
        }

        @Override
        public Map<String, String> extension() {
            return extension;
        }

        @Override
        protected JSONObject toJsonObject() {
            JSONObject json = new JSONObject();
            try {
                json.put("tp", contentType);
                json.put("url", mediaUrl);
                json.put("size", mediaSize);
                json.put("customType", customType);
                // The extension map is written as a nested JSON string, matching how parseCustom
                // and the link branch read "ext".
                json.put("ext", Utils.toJson(extension));
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            return json;
        }

        private static CustomContent parseCustom(JSONObject json) {
            if (json != null) {
                String url = json.optString("url", null);
                long size = json.optLong("size");
                int customType = json.optInt("customType", 0);
                Map<String, String> ext = Utils.fromJson(json.optString("ext"));
                return new CustomContent(customType, url, size, ext);
            }
            return null;
        }
    }

    /**
     * Link preview of type 102 with a url, title, text and picture url; the constructor sets its
     * size to 0.
     */
    public static class LinkContent extends MediaContent implements LinkedContent {

        private String linkTitle;
        private String linkText;
        private String linkPicUrl;

        public LinkContent(String url, String title, String text, String picurl) {
            super(102, url, 0);
            this.linkTitle = title;
            this.linkText = text;
            this.linkPicUrl = picurl;
        }

        @Override
        public String title() {
            return linkTitle;
        }

        @Override
        public String text() {
            return linkText;
        }

        @Override
        public String picUrl() {
            return linkPicUrl;
        }

        @Override
        protected JSONObject toJsonObject() {
            JSONObject json = new JSONObject();
            try {
                // Title, text and picture url are written as top-level keys, so a link first
                // parsed from a custom type 16 message with an "ext" map is written back in the
                // type 102 layout.
                json.put("tp", contentType);
                json.put("url", mediaUrl);
                json.put("txt", linkText);
                json.put("title", linkTitle);
                json.put("picUrl", linkPicUrl);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            return json;
        }

        private static LinkContent parseLink(JSONObject json) {
            if (json != null) {
                String url = json.optString("url", null);
                String title = json.optString("title", null);
                String text = json.optString("txt", null);
                String picUrl = json.optString("picUrl", null);
                return new LinkContent(url, title, text, picUrl);
            }
            return null;
        }
    }

    /**
     * File attachment of type 4 carrying a file name and a file type besides its url and size.
     */
    public static class FileContent extends MediaContent implements com.alibaba.wukong.im.MessageContent.FileContent {

        public String name, mimeType;

        @Override
        public String fileName() {
            return name;
        }

        @Override
        public String fileType() {
            return mimeType;
        }

        public FileContent(String url, long size, String fileName, String fileType) {
            super(4, url, size);
            this.name = fileName;
            this.mimeType = fileType;
        }

        @Override
        protected JSONObject toJsonObject() {
            JSONObject json = new JSONObject();
            try {
                json.put("tp", contentType);
                json.put("url", mediaUrl);
                json.put("size", mediaSize);
                json.put("fileName", name);
                json.put("fileType", mimeType);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            return json;
        }

        private static BaseContent.FileContent parseFile(JSONObject json) {
            if (json != null) {
                String url = json.optString("url", null);
                long size = json.optLong("size");
                String fileName = json.optString("fileName", null);
                String fileType = json.optString("fileType", null);
                return new BaseContent.FileContent(url, size, fileName, fileType);
            }
            return null;
        }
    }

    /**
     * Voice message of type 3 whose constructors set size to 0; the payload is described by a
     * duration and a volume list.
     */
    public static class AudioContent extends MediaContent implements com.alibaba.wukong.im.MessageContent.AudioContent {

        /**
         * Raw bytes that only the four-argument constructor sets; they are not serialized, so
         * parseAudio always yields null data.
         */
        private byte[] data;

        @Override
        public long duration() {
            return duration;
        }

        @Override
        public List<Integer> volumns() {
            return volumns;
        }

        @Override
        public byte[] getData() {
            return data;
        }

        public long duration;
        public List<Integer> volumns;

        public AudioContent(String url, long duration, List<Integer> volumns) {
            super(3, url, 0);
            this.duration = duration;
            this.volumns = volumns;
        }

        public AudioContent(String url, long duration, List<Integer> volumns, byte[] data) {
            super(3, url, 0);
            this.duration = duration;
            this.volumns = volumns;
            this.data = data;
        }

        @Override
        protected JSONObject toJsonObject() {
            JSONObject json = new JSONObject();
            try {
                json.put("tp", contentType);
                json.put("url", mediaUrl);
                json.put("duration", duration);
                // Volumes are stored as a comma-joined string under the key "volumns", which
                // parseAudio reads back with parseVolumes.
                json.put("volumns", joinVolumes(volumns));
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            return json;
        }


        private static BaseContent.AudioContent parseAudio(JSONObject json) {
            if (json != null) {
                String url = json.optString("url", null);
                long duration = json.optLong("duration");
                List<Integer> volumes = parseVolumes(json.optString("volumns", null));
                return new BaseContent.AudioContent(url, duration, volumes);
            }
            return null;
        }
    }

    /**
     * Picture message of type 2 with a picture type and a file type; width and height are not
     * stored but read from the media url.
     */
    public static class ImageContent extends MediaContent implements com.alibaba.wukong.im.MessageContent.ImageContent {

        @Override
        public int picType() {
            return picType;
        }

        private int picType;

        /**
         * In-memory bytes only; toJsonObject omits them and parseImage passes null.
         */
        private byte[] data;

        public ImageContent(String url, long size, int picType) {
            super(2, url, size);
            this.picType = picType;

        }

        public ImageContent(String url, long size, int picType, int fileType, byte[] data) {
            super(2, url, size);
            this.picType = picType;
            this.fileType = fileType;
            this.data = data;

        }

        @Override
        protected JSONObject toJsonObject() {
            JSONObject json = new JSONObject();
            try {
                json.put("tp", contentType);
                json.put("url", mediaUrl);
                json.put("size", mediaSize);
                json.put("picType", picType);
                json.put("fileType", fileType);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            return json;
        }

        private static BaseContent.ImageContent parseImage(JSONObject json) {
            if (json != null) {
                String url = json.optString("url", null);
                long size = json.optLong("size");
                int picType = json.optInt("picType");
                int fileType = json.optInt("fileType");
                return new BaseContent.ImageContent(url, size, picType, fileType, null);
            }
            return null;
        }

        @Override
        public int getWidth() {
            try {
                // Each call re-derives a MediaId from mediaUrl; a url that yields no MediaId or
                // fails to encode gives a width of 0.
                MediaId mediaId = MediaIdManager.transferToMediaIdObj(MediaIdManager.transferToMediaIdFromUrl(mediaUrl));
                return mediaId == null ? 0 : mediaId.getWidth();
            } catch (MediaIdEncodingException e) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        public int getHeight() {
            try {
                // Same lookup as getWidth, with the same 0 result on failure.
                MediaId mediaId = MediaIdManager.transferToMediaIdObj(MediaIdManager.transferToMediaIdFromUrl(mediaUrl));
                return mediaId == null ? 0 : mediaId.getHeight();
            } catch (MediaIdEncodingException e) {
                e.printStackTrace();
            }
            return 0;
        }
        private int fileType;
        @Override
        public int fileType() {
            return fileType;
        }

        @Override
        public byte[] getData() {
            return data;
        }
    }

    /**
     * Shared base for url-backed contents, holding the url and byte size that subclasses serialize
     * under "url" and "size".
     */
    public abstract static class MediaContent extends BaseContent implements com.alibaba.wukong.im.MessageContent.MediaContent {

        public String mediaUrl;

        protected long mediaSize;

        public MediaContent(int type, String url, long size) {
            super(type);
            mediaUrl = url;
            mediaSize = size;
        }

        @Override
        public String url() {
            return mediaUrl;
        }

        @Override
        public long size() {
            return mediaSize;
        }
    }

    /**
     * Plain text of type 1, stored under the key "txt".
     */
    public static class TextContent extends BaseContent implements com.alibaba.wukong.im.MessageContent.TextContent {

        private String textBody;

        public TextContent(String text) {
            super(1);
            this.textBody = text;
        }

        @Override
        public String text() {
            return textBody;
        }

        @Override
        protected JSONObject toJsonObject() {
            JSONObject json = new JSONObject();
            try {
                json.put("tp", contentType);
                json.put("txt", textBody);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            return json;
        }

        private static BaseContent.TextContent parseText(JSONObject json) {
            if (json != null) {
                // A missing "txt" key yields a TextContent with null text rather than no content.
                String text = json.optString("txt", null);
                return new BaseContent.TextContent(text);
            }
            return null;
        }
    }
}
