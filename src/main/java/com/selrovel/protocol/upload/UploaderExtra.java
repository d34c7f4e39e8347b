/*
 * A mutable holder handed to an upload, with plain getters and setters over the file's path and
 * type, the server task fields and a few boolean flags, plus a map of extra string parameters that
 * grows through putParameter or through the map itself.
 */
package com.selrovel.protocol.upload;

import java.util.HashMap;
import java.util.Map;

/**
 * What an upload needs to start or to resume: the file, its flags, and the server task it belongs
 * to (upId, upIdx, upFrag, uip) once one exists.
 */
public class UploaderExtra {

    private String filePath;
    private String mimeType;
    private String upId;
    private String token;
    private String userAgent;
    private long uip;
    private int upIdx;
    private int upFrag;
    private boolean mediaId;
    private boolean isPrivate;
    private boolean avatar;
    private boolean hd;
    /**
     * Created once and never replaced, so every caller of getParameters sees this same map.
     */
    private final Map<String, String> parameters = new HashMap<String, String>();

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getUpId() {
        return upId;
    }

    public void setUpId(String upId) {
        this.upId = upId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public long getUip() {
        return uip;
    }

    public void setUip(long uip) {
        this.uip = uip;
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

    public boolean isMediaId() {
        return mediaId;
    }

    public void setMediaId(boolean mediaId) {
        this.mediaId = mediaId;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public void setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    public boolean isAvatar() {
        return avatar;
    }

    public boolean isHd() {
        return hd;
    }

    /**
     * Returns the live map, not a copy: entries put into it show up here and in later calls.
     */
    public Map<String, String> getParameters() {
        return parameters;
    }

    /**
     * A second put with the same key replaces the earlier value; being a HashMap, it keeps no
     * order among keys.
     */
    public void putParameter(String key, String value) {
        parameters.put(key, value);
    }
}
