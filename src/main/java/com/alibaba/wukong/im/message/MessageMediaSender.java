/*
 * Uploads the local media an outgoing message points to, then sends the message. When the upload
 * service reports a media id, the content's URL is rewritten to its HTTP form, the cached message
 * is updated and the message goes to the RPC layer. sendMedia picks a path by content type. Single
 * media content needs one upload. Multi-part content uploads each non-empty local file at the same
 * time and sends only after every upload has reported back. sendStreamed follows the single path
 * but ties the upload to the message's audio stream controller. Content whose URL is not local is
 * sent straight away. Errors reach the callback as codes 101002, 101005 or 101008.
 */
package com.alibaba.wukong.im.message;

import android.util.Log;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.im.MessageContent;
import com.alibaba.wukong.im.trace.TraceUtil;
import com.alibaba.wukong.im.upload.UploadService;
import com.alibaba.wukong.im.utils.Utils;
import com.selrovel.protocol.media.MediaIdEncodingException;
import com.selrovel.protocol.media.MediaIdManager;

import image.BaseContent;
import image.UploadObserver;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

/**
 * Keeps no state for any one send; everything a send needs lives in the final locals captured by
 * the observers it creates.
 */
public class MessageMediaSender {

    @Inject
    protected MessageRpc mMessageRpc;
    @Inject
    protected MessageCache mMessageCache;
    @Inject
    protected UploadService mUploadService;

    @Inject
    protected MessageMediaSender() {

    }

    /**
     * Null content fails with 101002. Content that is neither MediaContent nor MultiContent
     * matches neither branch, so nothing is sent and the callback is never called.
     */
    public void sendMedia(final MessageImpl message, final Callback<MessageImpl> callback) {

        if (message.content == null) {
            if (callback != null) {
                callback.onException("101002",
                        "PARAMETER_ERR:  messageContent is null");
            }
            return;
        }

        if (message.content instanceof BaseContent.MediaContent) {
            final BaseContent.MediaContent mediaContent = (BaseContent.MediaContent) message.content;
            uploadMediaAndSend(mediaContent, message, callback);
        } else if (message.content instanceof BaseContent.MultiContent) {
            final BaseContent.MultiContent multiContent = (BaseContent.MultiContent)message.content;
            uploadMultiAndSend(multiContent, message, callback);
        }
    }

    /**
     * Unless the content is MediaContent and the message has an audio stream controller, this
     * method does nothing and never calls the callback.
     */
    public void sendStreamed(final MessageImpl message, final Callback<MessageImpl> callback) {

        final AudioStreamControllerImpl controller = message.audioStreamController;
        if (message.content instanceof BaseContent.MediaContent && controller != null) {
            final BaseContent.MediaContent mediaContent = (BaseContent.MediaContent)message.content;

            // A URL that is already remote needs no upload, so the message goes straight to the
            // RPC layer.
            if (!Utils.isLocalUrl(mediaContent.mediaUrl)) {
                mMessageRpc.sendMessage(message, callback);
                return;
            }

            UploadObserver observer = new UploadObserver() {
                @Override
                public void onProgress(String fileId, int total, int uploaded, int percent) {
                    if (callback != null) {
                        callback.onProgress(message, percent);
                    }
                }

                @Override
                public void onSuccess(String fileId, String mediaId) {
                    TraceUtil.logInfo("[TAG] MsgSender upldStream finish", "Upld suc");
                    try {
                        // If the conversion throws, the caller gets 101005 and the message is
                        // neither cached nor sent.
                        mediaContent.mediaUrl = MediaIdManager.transferToHttpUrl(mediaId);
                    } catch (MediaIdEncodingException e) {
                        Log.e("MessageMediaSender", "transfer mediaid to url failed");
                        if (callback != null) {
                            callback.onException("101005", "UPLOAD_ERR");
                        }
                        return;
                    }

                    // This check runs only after the URL has been rewritten. If the controller
                    // state is 2 here, the send ends with 101008 rather than caching and sending,
                    // even though mediaUrl already holds the HTTP URL.
                    if (controller.getState() == 2) {
                        if (callback != null) {
                            callback.onException("101008", "CANCELED_ERR");
                        }
                    } else {
                        String cid = message.conversation().conversationId();
                        mMessageCache.updateContent(cid, message, mediaContent);
                        mMessageRpc.sendMessage(message, callback);
                    }
                }

                @Override
                public void onFailed(String fileId, int code, String reason) {
                    TraceUtil.logError("[TAG] MsgSender upldStream fail", "Upld err " + code + " " + reason);
                    if (callback != null) {
                        // If the upload fails after the controller has reached state 2, the
                        // failure is reported as a cancel (101008), not as an upload error.
                        if (controller.getState() == 2) {
                            callback.onException("101008", "CANCELED_ERR");
                        } else {
                            callback.onException("101005", "UPLOAD_ERR");
                        }
                    }
                }
            };
            // The handle returned by uploadFileByPath goes to the same controller whose state the
            // observer checks above.
            controller.setController(mUploadService.uploadFileByPath(mediaContent.mediaUrl, observer));
        }
    }

    private void uploadMediaAndSend(final BaseContent.MediaContent mediaContent, final MessageImpl message, final Callback<MessageImpl> callback) {
        // Same flow as sendStreamed but with no cancel check. mediaContent is changed in place, so
        // the cache update and the send both see the HTTP URL.
        if (!Utils.isLocalUrl(mediaContent.mediaUrl)) {
            mMessageRpc.sendMessage(message, callback);
            return;
        }

        UploadObserver observer = new UploadObserver() {
            @Override
            public void onProgress(String fileId, int total, int uploaded, int percent) {
                if (callback != null) {
                    callback.onProgress(message, percent);
                }
            }

            @Override
            public void onSuccess(String fileId, String mediaId) {
                TraceUtil.logInfo("[TAG] MsgSender upldOne finish", "Upld suc");
                try {
                    mediaContent.mediaUrl = MediaIdManager.transferToHttpUrl(mediaId);
                } catch (MediaIdEncodingException e) {
                    Log.e("MessageMediaSender", "transfer mediaid to url failed");
                    if (callback != null) {
                        callback.onException("101005", "UPLOAD_ERR");
                    }
                    return;
                }
                String cid = message.conversation().conversationId();
                mMessageCache.updateContent(cid, message, mediaContent);
                mMessageRpc.sendMessage(message, callback);
            }

            @Override
            public void onFailed(String fileId, int code, String reason) {
                TraceUtil.logError("[TAG] MsgSender upldOne fail", "Upld err " + code + " " + reason);
                if (callback != null) {
                    callback.onException("101005", "UPLOAD_ERR");
                }
            }
        };
        mUploadService.uploadFile(mediaContent.mediaUrl, observer);
    }

    private void uploadMultiAndSend(final BaseContent.MultiContent multiContent, final MessageImpl message, final Callback<MessageImpl> callback) {

        // Maps each local media part to its byte length. Parts whose File.length() is 0 are left
        // out and never uploaded; File.length() also returns 0 for a file that does not exist.
        HashMap<BaseContent.MediaContent, Long> localMediaMap = new HashMap<BaseContent.MediaContent, Long>();
        long totalLength = 0;

        for (MessageContent c : multiContent.contents()) {
            if (c instanceof BaseContent.MediaContent) {
                BaseContent.MediaContent mc = (BaseContent.MediaContent)c;
                if (Utils.isLocalUrl(mc.mediaUrl)) {
                    long len = new File(mc.mediaUrl).length();
                    if (len != 0) {
                        totalLength += len;
                        localMediaMap.put(mc, len);
                    }
                }
            }
        }

        // Reached when no part is a local, non-empty file, for example when every part is remote.
        // The message is then sent at once.
        if (totalLength == 0) {
            mMessageRpc.sendMessage(message, callback);
            return;
        }

        // The count is taken before any upload starts, so every observer compares against the same
        // total.
        final int totalCount = localMediaMap.size();
        // finished counts the uploads that ended, whether they succeeded or failed. The upload that
        // brings it to totalCount decides the outcome.
        final AtomicInteger finished = new AtomicInteger(0);
        // Starts true and is cleared by any failed upload or failed URL conversion. Only the
        // upload that finishes last reads it.
        final AtomicBoolean success = new AtomicBoolean(true);
        final AtomicInteger totalProgress = new AtomicInteger(0);
        for (final Map.Entry<BaseContent.MediaContent, Long> entry : localMediaMap.entrySet()) {
            final long len = entry.getValue();
            // This file's share of the overall progress: a 300-byte file in a 1000-byte batch gets
            // factor 0.3.
            final float factor = (float)len / (float)totalLength;
            final AtomicInteger curProgress = new AtomicInteger(0);
            mUploadService.uploadFile(entry.getKey().mediaUrl, new UploadObserver() {
                @Override
                public void onProgress(String fileId, int total, int uploaded, int percent) {
                    // Only forward movement counts. inc is this file's new percent minus the last
                    // one it reported, scaled by factor and added to the shared total. For
                    // example, with factor 0.3, a jump from 0 to 50 adds (int)(50*0.3)=15.
                    // Truncation can leave the sum short of 100, so any total of 99 or more is
                    // shown as 100.
                    int inc = percent - curProgress.intValue();
                    if (inc > 0) {
                        curProgress.set(percent);
                        if (callback != null) {
                            int p = totalProgress.addAndGet((int)(inc * factor));
                            p = p >= 99 ? 100 : p;
                            callback.onProgress(message, p);
                        }
                    }
                }

                @Override
                public void onSuccess(String fileId, String mediaId) {
                    TraceUtil.logInfo("[TAG] MsgSender upldMulti finish", "Upld suc");
                    try {
                        // Each part rewrites only its own URL. If the conversion fails, the part
                        // still counts as finished but marks the whole batch as failed.
                        entry.getKey().mediaUrl = MediaIdManager.transferToHttpUrl(mediaId);
                    } catch (MediaIdEncodingException e) {
                        Log.e("MessageMediaSender", "transfer mediaId to url failed");
                        success.set(false);
                    }
                    String cid = message.conversation().conversationId();
                    // The whole multiContent is re-cached each time a part succeeds, including
                    // when that part's conversion failed.
                    mMessageCache.updateContent(cid, message, multiContent);
                    // With 3 parts, only the callback whose incrementAndGet returns 3 sends the
                    // message or reports 101005. Earlier finishers return without doing either.
                    int r = finished.incrementAndGet();
                    if (r >= totalCount) {
                        if (success.get()) {
                            mMessageRpc.sendMessage(message, callback);
                        } else {
                            if (callback != null) {
                                callback.onException("101005", "UPLOAD_ERR");
                            }
                        }

                    }
                }

                @Override
                public void onFailed(String fileId, int code, String reason) {
                    TraceUtil.logError("[TAG] MsgSender upldMulti fail", "Upld err " + code + " " + reason);
                    success.set(false);
                    // A failure also counts as finished. If it is the last one, it reports 101005
                    // here. Otherwise the last onSuccess sees success as false and reports 101005
                    // instead.
                    int r = finished.incrementAndGet();
                    if (r >= totalCount) {
                        if (callback != null) {
                            callback.onException("101005", "UPLOAD_ERR");
                        }
                    }
                }
            });
        }
    }
}
