/*
 * Static helpers that treat any string starting with "@" as a media id: the marker is stripped and
 * the rest is handed to the shared MediaUrlBuilder, which decodes it into a MediaId, builds an
 * access URL or builds a stored file name. Strings that are not media ids are mostly returned
 * unchanged; the check methods return false instead. The GIF helpers build a JPG MediaId that
 * copies the GIF's burn flag, size and sequence, and use it to address the first frame.
 * transferToMediaIdFromUrl works in reverse: it guesses an id from a URL and keeps the guess only
 * if building the URL again gives the identical string.
 */
package com.selrovel.protocol.media;

import image.MediaType;
import image.MediaUrlBuilder;

/**
 * Description : 这是媒体id的工具类，得出媒体的正式url，或者得到原始文件名
 */
public class MediaIdManager {
    /**
     * 如果你的字符串以@开头，那么它就是个mediaID！请在对url等其它数据编码的时候，尽量不要让它@开头
     */
    public static boolean isMediaIdUri(String mediaId) {
        // A null input gives false rather than an exception, and a bare "@" fails the length
        // check.
        return mediaId != null && mediaId.trim().startsWith("@") && mediaId.length() > 1;
    }


    /**
     * 先验证是否是mediaId串，如果是后在转换成真实url串
     *
     * @return 真实url或者原字符串
     */
    public static String transferTo(final String sourceString, boolean downloadable) throws MediaIdEncodingException {
        // When downloadable is false, even a valid media id is returned unchanged. Only the
        // throwable's message, not the throwable itself, is carried into the new exception.
        if (downloadable && isMediaIdUri(sourceString)) {
            try {
                // substring(1) drops the "@" marker. The null thumb and the two false flags ask
                // for the plain URL, with no thumbnail or webp variant.
                return MediaUrlBuilder.getInstance().getMediaUrl(sourceString.substring(1), null, false, false);
            } catch (Throwable e) {
                throw new MediaIdEncodingException(e.getMessage());
            }
        }
        return sourceString;
    }

    /**
     * 转换url/mediaId到文件名
     *
     * @return 文件名
     */
    public static String transferToTfsFile(final String mediaIdStr, final String thumb) throws MediaIdEncodingException {
        if (isMediaIdUri(mediaIdStr)) {
            String mediaId = mediaIdStr.substring(1);
            MediaUrlBuilder urlBuilder = MediaUrlBuilder.getInstance();
            MediaId mediaIdObj = urlBuilder.decodeMediaId(mediaId);
            String tfsFileName = null;
            boolean webp = false;
            // Thumb parameters are read only when the decoded type's name begins with IMAGE; for
            // any other type the file name is built without a thumbnail part.
            if (thumb != null && mediaIdObj.getType().toString().startsWith("IMAGE")) {
                // thumb is split on "&". For example, "s=200x200&webp" sets tfsFileName to
                // "200x200" and webp to true. A bare "s=" is skipped, and a later "s=" entry
                // overwrites an earlier one.
                String[] thumbArray = thumb.split("&");
                for (String aThumbArray : thumbArray) {
                    if (aThumbArray.length() > 2 && aThumbArray.startsWith("s=")) {
                        tfsFileName = aThumbArray.substring(aThumbArray.indexOf("s=") + 2);
                    } else if ("webp".equalsIgnoreCase(aThumbArray)) {
                        webp = true;
                    }
                }
            }
            // tfsFileName is still null here when no usable "s=" entry was found.
            String fileName = urlBuilder.getFileName(mediaIdObj, mediaId, tfsFileName);
            if (webp) {
                // The suffix is appended to the finished name, so "name" becomes "name_.webp".
                fileName = fileName + "_.webp";
            }
            return fileName;
        } else {
            return mediaIdStr;
        }
    }

    /**
     * 读取mediaId的类型
     *
     * @param sourceString 媒体id
     * @param type         将要比较的类型
     * @return 是否属于此类型
     */
    public static boolean checkMediaType(final String sourceString, final MediaType type) throws MediaIdEncodingException {
        // A null type or a non-id string returns false before the builder is touched.
        if (type == null || !isMediaIdUri(sourceString)) {
            return false;
        }
        MediaUrlBuilder urlBuilder;
        try {
            urlBuilder = MediaUrlBuilder.getInstance();
            MediaType mediaType = urlBuilder.decodeMediaId(sourceString.substring(1)).getType();
            return mediaType.equals(type);
        } catch (Throwable e) {
            throw new MediaIdEncodingException(e);
        }
    }

    /**
     * 读取MediaId对象的类型，无需再解析字符串
     *
     * @param mediaId 对象
     * @param type    将要比较的类型
     * @return 是否属于此类型
     */
    public static boolean checkMediaType(final MediaId mediaId, final MediaType type) throws MediaIdEncodingException {
        // This overload never decodes anything, so it returns false on a null object or a null
        // type instead of throwing.
        if (type == null || mediaId == null || mediaId.getType()==null) {
            return false;
        }
        return mediaId.getType().equals(type);
    }


    /**
     * 不带参数的图片类型url转换
     */
    public static String transferToHttpUrl(final String sourceString) throws MediaIdEncodingException {
        // Same as transferToHttpWithParas with no thumb and webp set to false.
        return transferToHttpWithParas(sourceString, null, false);
    }

    /**
     * 转换字符串到media url
     */
    public static String transferToHttpWithParas(final String sourceString, final String thumb, final boolean webp) throws MediaIdEncodingException {
        if (isMediaIdUri(sourceString)) {
            try {
                // Unlike transferTo, there is no downloadable gate here, and thumb and webp are
                // passed through to the builder.
                return MediaUrlBuilder.getInstance().getMediaUrl(sourceString.substring(1), thumb, false, webp);
            } catch (Throwable e) {
                throw new MediaIdEncodingException(e);
            }
        }
        return sourceString;
    }

    /**
     * MediaId对象转换字符串
     */
    public static String transferToMediaIdFrom(MediaId mediaId) throws MediaIdEncodingException {
        if (mediaId == null) {
            throw new MediaIdEncodingException("mediaId object empty");
        }
        // A new builder is created here rather than the shared getInstance one. The encoded text
        // gets the "@" marker that the other methods look for.
        MediaUrlBuilder urlBuilder = new MediaUrlBuilder();
        return "@" + urlBuilder.encodeMediaId(mediaId);
    }

    /**
     * 得到原始的文件名，mediaId串有效时一并使用
     */
    public static String transferToOriginalFileName(MediaId mediaIdObj, String mediaId) throws MediaIdEncodingException {
        // A valid id string is passed without its "@" alongside the object. Otherwise null is
        // passed, leaving getFileName to work from the object alone.
        if (isMediaIdUri(mediaId)) {
            return MediaUrlBuilder.getInstance().getFileName(mediaIdObj, mediaId.substring(1), null);
        }
        return MediaUrlBuilder.getInstance().getFileName(mediaIdObj, null, null);
    }

    /**
     * 转换mediaId串到文件名称
     */
    public static String transferToOriginalFileName(String sourceString) throws MediaIdEncodingException {
        if (isMediaIdUri(sourceString)) {
            String mediaId = sourceString.substring(1);
            MediaId mediaIdObj = MediaUrlBuilder.getInstance().decodeMediaId(mediaId);
            // No thumbnail part is requested, so this yields the original file name.
            return MediaUrlBuilder.getInstance().getFileName(mediaIdObj, mediaId, null);
        }
        return sourceString;
    }

    /**
     * String 转换 MedaId对象
     */
    public static MediaId transferToMediaIdObj(String mediaIdStr) throws MediaIdEncodingException {
        if (isMediaIdUri(mediaIdStr)) {
            MediaId mediaIdObj;
            MediaUrlBuilder urlBuilder;
            try {
                urlBuilder = MediaUrlBuilder.getInstance();
                mediaIdObj = urlBuilder.decodeMediaId(mediaIdStr.substring(1));
            } catch (Throwable e) {
                throw new MediaIdEncodingException(e);
            }
            return mediaIdObj;
        }
        // Non-id input yields null here rather than the input string.
        return null;
    }


    //=========================mediaId下载辅助类===================================

    /**
     * 获取到GIF的第一帧文件
     */
    public static String getGifThumbFileName(String sourceString) throws MediaIdEncodingException {
        if (isMediaIdUri(sourceString)) {
            String mediaId = sourceString.substring(1);
            MediaId mediaIdObj = MediaUrlBuilder.getInstance().decodeMediaId(mediaId);
            // A non-GIF id gets its own original file name, built from the decoded object only,
            // because null is passed as the id string.
            if (!checkMediaType(mediaIdObj, MediaType.IMAGE_GIF)) {
                return transferToOriginalFileName(mediaIdObj,null);
            }
            // The first frame is addressed through a JPG MediaId that copies burn, height,
            // sequence and width from the GIF. Every other field keeps whatever the MediaId
            // constructor sets.
            MediaId thumbMediaIdObj = new MediaId(MediaType.IMAGE_JPG);
            thumbMediaIdObj.setBurn(mediaIdObj.isBurn());
            thumbMediaIdObj.setHeight(mediaIdObj.getHeight());
            thumbMediaIdObj.setSequence(mediaIdObj.getSequence());
            thumbMediaIdObj.setWidth(mediaIdObj.getWidth());
            return transferToOriginalFileName(thumbMediaIdObj,null);
        }
        return sourceString;
    }

    /**
     * 获取到gif的第一帧图片地址
     */
    public static String getGifThumbHttpUrl(String sourceString, final String thumb, final boolean webp) throws MediaIdEncodingException {
        if (isMediaIdUri(sourceString)) {
            String mediaId = sourceString.substring(1);
            MediaId mediaIdObj = MediaUrlBuilder.getInstance().decodeMediaId(mediaId);
            // A non-GIF id gets its normal URL, built with the same thumb and webp arguments.
            if (!checkMediaType(mediaIdObj, MediaType.IMAGE_GIF)) {
                return transferToHttpWithParas(sourceString, thumb, webp);
            }
            MediaId thumbMediaIdObj = new MediaId(MediaType.IMAGE_JPG);
            thumbMediaIdObj.setBurn(mediaIdObj.isBurn());
            thumbMediaIdObj.setHeight(mediaIdObj.getHeight());
            thumbMediaIdObj.setSequence(mediaIdObj.getSequence());
            thumbMediaIdObj.setWidth(mediaIdObj.getWidth());
            String thumbMediaId = MediaUrlBuilder.getInstance().encodeMediaId(thumbMediaIdObj);
            // The encoded JPG id gets the "@" marker again, so transferToHttpWithParas treats it
            // as a media id.
            return transferToHttpWithParas("@" + thumbMediaId, thumb, webp);
        }
        return sourceString;
    }

    /*
     * 尝试对url进行解码，获得原始mediaId，但是准确率不100%。
     * 请仅在特殊情况下使用
     * */
    public static String transferToMediaIdFromUrl(String url) {
        // Only strings that are not already media ids are parsed; an id is returned unchanged at
        // the end.
        if (!isMediaIdUri(url)) {
            int lastDotIdx = url.lastIndexOf(".");
            if (lastDotIdx > 7 && lastDotIdx < url.length() - 1) {
                String fileType = url.substring(lastDotIdx + 1);
                fileType = ("image_" + fileType).toUpperCase();
                MediaType type = null;
                // An extension with no matching IMAGE_ constant leaves type null, which selects
                // the old-format branch.
                try {
                    type = MediaType.valueOf(fileType);
                } catch (Throwable ignore) {
                }
                int lastSlash = url.lastIndexOf("/");
                // The dot must lie in the last path segment.
                if (lastSlash < lastDotIdx) {
                    String subString;
                    String mediaUri;
                    if (type != null) {//新版
                        subString = url.substring(lastSlash + 1, lastDotIdx);
                        // Continuing the example, "abc_1_2" loses "_2" and then "_1", which leaves
                        // "abc" and the candidate "@abc".
                        for (int i = 0; i < 2; i++) {//去掉两个_后缀，为mediaId
                            int lastUnderLineIdx = subString.lastIndexOf("_");
                            // Fewer than two underscore suffixes, or an underscore at position 0,
                            // means the name does not fit the new format, so the URL is returned
                            // as is.
                            if (lastUnderLineIdx > 0) {
                                subString = subString.substring(0, lastUnderLineIdx);
                            } else {
                                return url;
                            }
                        }
                        mediaUri = "@" + subString;
                    } else {//老版
                        // In the old format, the whole last segment without its extension is taken
                        // as the id.
                        mediaUri = "@" + url.substring(lastSlash + 1, lastDotIdx);
                    }
                    try {
                        String newUrl = transferToHttpUrl(mediaUri);
                        // The candidate is kept only if rebuilding the URL from it reproduces the
                        // input exactly. On a mismatch or an encoding error, control falls through
                        // and the original url is returned.
                        if (url.equals(newUrl)) {//下载地址没有改变，同一个mediaId
                            return mediaUri;
                        }
                    } catch (MediaIdEncodingException ignore) {
                    }
                }
            }
        }
        return url;
    }

    public static void setDefaultDomain(String publicHost, String privateHost) {
        // Both hosts are handed to the static MediaUrlBuilder.configure.
        MediaUrlBuilder.configure(publicHost, privateHost);
    }

}
