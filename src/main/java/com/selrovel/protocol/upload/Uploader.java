/*
 * Uploads a local file to a server in fragments through four request kinds: begin, fragment,
 * commit and rollback. uploadFile is the entry point. It validates the file, builds an Uploader,
 * copies any resume state from UploaderExtra, registers the path in the shared static map and
 * calls prepare. Each reply callback starts the next step, so progress runs as a chain of
 * callbacks rather than a loop. In streaming mode the file is still growing: a FileObserver
 * triggers fragment sends and only whole fragments go out until commitStreaming lets the chain
 * send the tail and commit. The static map lets the final success or failure reach the caller at
 * most once per registration.
 */
package com.selrovel.protocol.upload;

import android.os.FileObserver;
import android.os.SystemClock;
import android.text.TextUtils;

import app.auth.Logger;
import app.auth.LoggerRegistry;
import app.auth.MessageAttrs;
import app.auth.UploadReplyCallback;
import app.auth.UploadResponseParser;
import app.auth.UploadResult;

import image.MediaType;

import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.CRC32;

public class Uploader {

    static Logger logger = LoggerRegistry.getLogger();

    /**
     * Keys under which commit stores reply values in resMapping, the map handed to the success
     * callback; a media id is written under both URI and THUMB.
     */
    public static final String URI = "up-uri";
    public static final String THUMB = "up-thumb";
    public static final String HD = "up-hd";
    public static final String MEDIA_ID = "up-media";

    /**
     * Sentinel task id meaning no begin reply has arrived yet; interrupt and commitStreaming test
     * for it.
     */
    private static final String UPLOAD_START_ID = "-1";

    /**
     * Request paths for the begin, fragment, commit and rollback steps.
     */
    private static final String UPLOAD_BEGIN = "/up/pre";
    private static final String UPLOAD_EXECUTE = "/up/frag";
    private static final String UPLOAD_COMMIT = "/up/ci";
    private static final String UPLOAD_ROLLBACK = "/up/abt";

    /**
     * Header names: UP_IP carries the server address as a decimal long, UP_REQUEST carries
     * "upId;upIdx;mediaType" plus optional flags and checksum, and UP_RESPONSE is parsed by
     * UploadResponseParser.
     */
    static String UP_IP = "uip";
    static String UP_REQUEST = "up-req";
    static String UP_RESPONSE = "up-resp";

    static String DOWN_REQUEST = "down-req";
    static String DOWN_RESPONSE = "down-resp";

    /**
     * Key under which interrupt's success stores the rolled-back task id in resMapping.
     */
    private static final String UPLOAD_ID = "upId";

    /**
     * Measured from construction; the success log reports the time since then in milliseconds.
     */
    final long startTime = SystemClock.elapsedRealtime();

    /**
     * Path to true, put by uploadFile and removed by the callback wrapper; only the first removal
     * forwards a result to the caller.
     */
    private final static Map<String, Boolean> uploaders = new ConcurrentHashMap<String, Boolean>();

    private String uploadUrl = null;
    private File file = null;
    /**
     * Total reported with progress; refreshed in prepare and on each fragment reply, since a
     * streamed file keeps growing.
     */
    private int fileLength = 0;
    private final String fileName;
    private String mimeType = null;


    private MediaType mediaType = null;
    private volatile boolean isPrivate = false;
    private volatile boolean isStreaming = false;
    /**
     * True lets the fragment chain continue on its own and commit when data runs out; streaming
     * uploads start false until commitStreaming flips it.
     */
    private volatile AtomicBoolean canRecursive = new AtomicBoolean(false);

    private volatile boolean isHd = false, isAvatar = false;

    private volatile boolean isMediaId = false;

    private String token = null, userAgent = null;
    /**
     * Replaced by the server's task id, and replaced again whenever a reply carries a different
     * id.
     */
    private volatile String upId = UPLOAD_START_ID;
    /**
     * Fragment size in bytes; the default applies only until the begin reply or a resume sets it.
     */
    private volatile int upFrag = 100000;
    /**
     * Index of the next fragment the server expects, taken from each reply.
     */
    private volatile int upIdx = -1;

    // 标识上传是否被中断
    private volatile boolean interrupted = false;

    /**
     * Server address from the UP_IP header; setHead echoes it back once it is positive.
     */
    private volatile long uploadIp;

    private final Map<String, String> resMapping = new HashMap<String, String>();


    public Uploader(final String uploadUrl, final File file, final String mimeType, boolean isStreaming) {


        this.uploadUrl = uploadUrl;
        this.file = file;


        // Keeps only the suffix from the first dot, so "clip.tar.gz" becomes "a.tar.gz"; only that
        // suffix feeds the media type lookup.
        this.fileName = "a" + this.file.getName().substring(this.file.getName().indexOf("."));

        this.mediaType = UploadResponseParser.getMediaType(fileName);

        // uploadFile catches this and reports UNKNOWN_ERROR.
        if (mediaType == null) {
            throw new IllegalArgumentException("Unsupported file: " + fileName);
        }

        this.mimeType = mimeType;

        this.isStreaming = isStreaming;

        // A whole file may chain straight through; a streamed file must wait for commitStreaming.
        this.canRecursive.set(!this.isStreaming);

    }

    public void prepare(final long timeout) {
        final Request request = Request.newRequest(UPLOAD_BEGIN);

        String upHead = getUpRequestHead();

        String flag = getFlags(false);

        // For a fresh whole-file upload the header is "-1;-1;" plus the media type value and a
        // trailing ";", because getFlags(false) returns an empty string there, not null.
        request.header(UP_REQUEST, upHead + (flag == null ? "" : (";" + flag)));

        setHead(request);

        try {

            this.fileLength = (int) file.length();

            // The fragment listener is handed to UploadReplyCallback, whose own handling covers
            // statuses other than OK.
            LWP.ask(request, new UploadReplyCallback(getFragListener(timeout)) {
                @Override
                public void on(Response response) {
                    switch (response.status()) {
                        case OK:
                            UploadResult upResponse = UploadResponseParser.parse(response.header(UP_RESPONSE), response.payload());
                            // The reply decides the task id, fragment size and starting index,
                            // overriding any resume values sent in the header.
                            upId = upResponse.getTaskId();
                            setUpFrag(upResponse.getUpFrag());
                            upIdx = upResponse.getUpIdx();

                            String tmp = response.header(UP_IP);

                            if (tmp != null) {
                                uploadIp = Long.valueOf(tmp);
                            }

                            // A stream not yet committed is watched for growth; otherwise, whole
                            // files and streams committed before this reply start the chain now.
                            if (isStreaming && !canRecursive.get()) {
                                uploadStreamFile(timeout, file.getAbsolutePath());
                            } else {
                                uploadFragRecursiveIfNeed(timeout, getFragListener(timeout));
                            }
                            break;
                        default:
                            super.on(response);
                            break;
                    }
                }
            });

        } catch (Exception ex) {
            // Exceptions raised while sending the request are reported through uploadCallback as
            // UNKNOWN_ERROR.
            uploadCallback.onFailed(getExtra(), ErrorMsg.UNKNOWN_ERROR);
        }
    }

    /**
     * Keeps the server size unless it would yield more than ten fragments; then it uses a tenth of
     * the file, capped at 50000. Example: file 600000, server 50000 gives 12 > 10, so 60000,
     * capped to 50000. With file 300000 and server 100000 the ratio is 3, so 100000 stays. A
     * streamed file that is still empty gives 0 and keeps the server size. svrFrag must be
     * positive, since zero makes the division throw ArithmeticException.
     */
    private void setUpFrag(int svrFrag) {
        if (file.length() / svrFrag > 10L) {
            upFrag = (int) (file.length() / 10L);
            if (upFrag > 50000) {
                upFrag = 50000;
            }
        } else {
            upFrag = svrFrag;
        }
    }

    /**
     * Sends the fragment at upIdx together with every flag and a CRC32 of the whole file. If the
     * reply keeps the same task id, the upload is done. If the id changed, the server has begun a
     * new task, so the chain resumes from the index it returns.
     */
    public void commit(final long timeout, final Uploader.OnCommitListener listener) {

        if (interrupted) {
            listener.onFailed(ErrorMsg.CLIENT_INTERRUPT);
            return;
        }


        final Request request = Request.newRequest(UPLOAD_COMMIT);


        String upHead = getUpRequestHead();
        String flag = getFlags(true);
        // Reads the entire file again to checksum it.
        String chkSum = getCheckSum();


        // For example "id;idx;type;flag=hd&pri;crc32=12345"; the flag part is absent when no flag
        // is set.
        request.header(UP_REQUEST, upHead + (flag == null ? "" : (";" + flag)) + ";" + chkSum);
        setHead(request);


        byte[] fragBuf = null;
        try {
            fragBuf = getFragBuf(upIdx);
        } catch (IOException ex) {
            listener.onFailed(ErrorMsg.UNKNOWN_ERROR);
            return;
        }
        // A null buffer means upIdx is at or past the end, so the commit goes out without a
        // payload.
        if (fragBuf != null) {
            request.payload(fragBuf);
        }

        LWP.ask(request, new UploadReplyCallback(listener) {
            public void processOk(Response response) throws IOException {

                String upResp = response.header(UP_RESPONSE);

                UploadResult upResponse = UploadResponseParser.parse(upResp, response.payload());


                String progressUpId = upResponse.getTaskId();


                if (upId.equals(progressUpId)) {


                    if (upResponse.getUrl() != null) {
                        resMapping.put(URI, upResponse.getUrl());
                    }

                    if (upResponse.getThumbUrl() != null) {
                        resMapping.put(THUMB, upResponse.getThumbUrl());
                    }

                    if (upResponse.getHd() != null) {
                        resMapping.put(HD, upResponse.getHd());
                    }

                    if (upResponse.getMediaId() != null) {
                        // A media id overwrites any URI and THUMB stored just above.
                        resMapping.put(URI, upResponse.getMediaId());
                        resMapping.put(THUMB, upResponse.getMediaId());
                    }

                    callback.onSuccess();
                } else {
                    upId = progressUpId;
                    upIdx = upResponse.getUpIdx();

                    String tmp = response.header(UP_IP);

                    if (tmp != null) {
                        uploadIp = Long.valueOf(tmp);
                    }

                    uploadFragRecursiveIfNeed(timeout, getFragListener(timeout));
                }
            }

            @Override
            public void on(Response response) {
                switch (response.status()) {
                    case OK:
                        try {
                            processOk(response);
                        } catch (IOException e) {
                            e.printStackTrace();
                            listener.onFailed(ErrorMsg.FILE_READ_ERROR);
                        }
                        break;
                    default:
                        // Reset before notifying, so the UploaderExtra built in the failure
                        // callback carries index 0 and a resume restarts from the first fragment.
                        upIdx = 0;
                        listener.onFailed(ErrorMsg.UPLOAD_SERVER_ERROR);
                        break;
                }
            }
        });
    }

    /**
     * Marks a streamed file as complete. compareAndSet lets only the first call act: it installs
     * the new listener, stops the file watching and starts the chain so the partial tail can be
     * sent and committed.
     */
    public void commitStreaming(final long timeout, final Uploader.OnFileUploadListener listener) {
        logger.debug("[Upload] commit streaming: " + file.getName());

        boolean commit = canRecursive.compareAndSet(false, true);
        if (commit) {
            setOnFileCallback(listener);

            if (this.observer != null) {
                this.observer.stopWatching();
                this.observer = null;
            }

            // Until prepare returns a task id the chain waits for its reply, which starts it
            // directly because canRecursive is now set.
            if (!UPLOAD_START_ID.equalsIgnoreCase(upId)) {
                this.uploadFragRecursiveIfNeed(timeout, getFragListener(timeout));
            }
        }
    }

    /**
     * Affects only the commit flags.
     */
    public void setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    /**
     * The flag is checked at the start of commit and of each fragment step; replies already in
     * flight still arrive. The rollback header carries no flags.
     */
    public void interrupt(final long timeout, final Uploader.OnInterruptListener callback) {

        // Before prepare assigns a task id there is nothing on the server to roll back. The flag
        // still stops the steps that prepare's reply starts.
        if (UPLOAD_START_ID.equals(upId)) {
            this.interrupted = true;
            callback.onSuccess(resMapping);
            return;
        }


        this.interrupted = true;

        final Request request = Request.newRequest(UPLOAD_ROLLBACK);

        String upHead = getUpRequestHead();

        request.header(UP_REQUEST, upHead);

        setHead(request);

        LWP.ask(request, new UploadReplyCallback(callback) {
            public void processOk(Response response) throws IOException {
                resMapping.put(UPLOAD_ID, upId);
                ((OnInterruptListener) this.callback).onSuccess(resMapping);
            }

            @Override
            public void on(Response response) {
                switch (response.status()) {
                    case OK:
                        try {
                            processOk(response);
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.callback.onFailed(ErrorMsg.FILE_READ_ERROR);
                        }
                        break;
                    default:
                        this.callback.onFailed(ErrorMsg.UPLOAD_SERVER_ERROR);
                        break;
                }
            }
        });
    }

    /**
     * Reads fragment fragIdx, the bytes from fragIdx*upFrag up to upFrag long. It returns null
     * when the start is at or past the end, when an uncommitted stream has only a partial
     * fragment, or when the read returns fewer bytes. Example: length 250000 with upFrag 100000
     * gives a 50000-byte buffer at index 2 once committed, and null at index 3.
     */
    private byte[] getFragBuf(int fragIdx) throws IOException {

        int fileLength = (int) file.length();

        int tmpStart = fragIdx * upFrag;

        int fragLen = upFrag;

        byte[] src = null;
        if (tmpStart >= fileLength) {
            src = null;
        } else {
            if (upFrag + tmpStart > fileLength) {
                if (isStreaming && !canRecursive.get()) {
                    return null;
                } else {
                    fragLen = fileLength - tmpStart;
                }
            }

            src = new byte[fragLen];

            RandomAccessFile rfile = new RandomAccessFile(this.file, "r");

            rfile.seek(tmpStart);
            // A single read call; a short read makes the method return null rather than a partial
            // buffer.
            int readSize = rfile.read(src);
            close(rfile);

            if (readSize != src.length) {
                src = null;
            }
        }

        return src;
    }

    /**
     * Guard keeping at most one streaming fragment request in flight. It is set on entry and
     * cleared on reply, on error or when there is nothing to send.
     */
    AtomicBoolean askingOrNot = new AtomicBoolean(false);

    /**
     * Sends the fragment at upIdx; its reply either sends the next fragment or commits. In an
     * uncommitted stream the reply stops, and the next file change starts another step.
     */
    public void uploadFragRecursiveIfNeed(final long timeout, final Uploader.OnUploadFragListener listener) {

        if (interrupted) {
            listener.onFailed(ErrorMsg.CLIENT_INTERRUPT);
            return;
        }

        // File change events that arrive while a request is outstanding are dropped, not queued.
        if (isStreaming && !askingOrNot.compareAndSet(false, true)) {
            return;
        }

        byte[] src = null;

        try {
            src = getFragBuf(upIdx);
        } catch (IOException ex) {
            listener.onFailed(ErrorMsg.UNKNOWN_ERROR);
            askingOrNot.compareAndSet(true, false);
            return;
        }

        // Nothing complete to send yet. Release the guard and wait for more data or for commit.
        // Once committed no more data comes, so what was sent is committed, without a payload.
        if (src == null) {
            askingOrNot.compareAndSet(true, false);
            if (canRecursive.get()) {
                commit(timeout, new OnCommitListener() {
                    @Override
                    public void onSuccess() {
                        listener.onSuccess();
                    }

                    @Override
                    public void onFailed(ErrorMsg.EStatus error) {
                        listener.onFailed(error);
                    }
                });
            }
            return;
        }


        // Bytes covered once this fragment lands: index 2, size 100000 and a 50000-byte buffer
        // give 250000.
        final int offset = upFrag * upIdx + src.length;

        final Request request = Request.newRequest(UPLOAD_EXECUTE);

        request.payload(src);

        String upHead = getUpRequestHead();
        String flag = getFlags(false);
        request.header(UP_REQUEST, upHead + (flag == null ? "" : (";" + flag)));

        setHead(request);

        logger.debug("[Upload] send frag " + upHead);


        LWP.ask(request, new UploadReplyCallback(listener) {
            public void processOk(Response response) throws IOException {
                String upResp = response.header(UP_RESPONSE);

                UploadResult upResponse = UploadResponseParser.parse(upResp, response.payload());


                String progressUpId = upResponse.getTaskId();

                fileLength = (int) file.length();

                upIdx = upResponse.getUpIdx();

                int progress = offset;

                // On a new task id the reported progress is recomputed from the server's index
                // instead of the local offset.
                if (!upId.equals(progressUpId)) {
                    upId = progressUpId;

                    String tmp = response.header(UP_IP);

                    if (tmp != null) {
                        uploadIp = Long.valueOf(tmp);
                    }

                    progress = upIdx * upFrag;

                }
                listener.onUploadProcess(fileLength, progress);


                // Released before continuing so the recursive call can take the guard again.
                askingOrNot.compareAndSet(true, false);

                if (canRecursive.get()) {
                    // When at most one fragment remains, commit sends it as the commit payload.
                    // Example: length 250000 with size 100000 gives progress 200000 after index 1,
                    // leaving 50000, so the commit carries index 2. If the remainder is zero, the
                    // commit has no payload.
                    long remain = fileLength - progress;
                    if (remain <= upFrag) {
                        // it is last piece, prepare to commit
                        commit(timeout, new OnCommitListener() {
                            @Override
                            public void onSuccess() {
                                uploadCallback.onSuccess(resMapping);
                            }

                            @Override
                            public void onFailed(ErrorMsg.EStatus error) {
                                uploadCallback.onFailed(getExtra(), error);
                            }
                        });
                    } else {
                        // else, continue process
                        uploadFragRecursiveIfNeed(timeout, getFragListener(timeout));
                    }
                }
            }

            @Override
            public void on(Response response) {
                switch (response.status()) {
                    case OK:
                        try {
                            processOk(response);
                        } catch (IOException e) {
                            e.printStackTrace();
                            callback.onFailed(ErrorMsg.FILE_READ_ERROR);
                            askingOrNot.compareAndSet(true, false);
                        }
                        break;
                    default:
                        // A status other than OK ends the chain with UNKNOWN_ERROR.
                        callback.onFailed(ErrorMsg.UNKNOWN_ERROR);
                        askingOrNot.compareAndSet(true, false);
                        break;
                }
            }
        });
    }

    /**
     * Adapts fragment events to uploadCallback. The field is read when each event fires, so a
     * listener installed later by commitStreaming receives them.
     */
    protected Uploader.OnUploadFragListener getFragListener(final long timeout) {
        return new Uploader.OnUploadFragListener() {
            @Override
            public void onUploadProcess(int total, int offset) {
                uploadCallback.onUploadProcess(getExtra(), total, offset);
            }

            @Override
            public void onSuccess() {
                uploadCallback.onSuccess(resMapping);
            }

            @Override
            public void onFailed(ErrorMsg.EStatus error) {
                uploadCallback.onFailed(getExtra(), error);
            }
        };
    }

    /**
     * Snapshot of the resume state; passing it back to uploadFile sends the same task id, index,
     * fragment size and server address in the new begin request.
     */
    public UploaderExtra getExtra() {
        UploaderExtra extra = new UploaderExtra();
        extra.setFilePath(file.getPath());
        extra.setMimeType(mimeType);
        extra.setUip(uploadIp);
        extra.setUpId(upId);
        extra.setUpIdx(upIdx);
        extra.setMediaId(isMediaId);
        extra.setUpFrag(upFrag);

        return extra;
    }

    FileObserver observer = null;

    /**
     * Each MODIFY event on the path tries one fragment step; other events are ignored.
     */
    private void uploadStreamFile(final long timeout, String fileName) {
        this.observer = new FileObserver(fileName) {
            @Override
            public void onEvent(int event, String path) {

                switch (event) {

                    case FileObserver.MODIFY:
                        uploadFragRecursiveIfNeed(timeout, getFragListener(timeout));
                        break;
                    default:
                        break;
                }
            }
        };

        this.observer.startWatching();
    }

    /**
     * Close errors are ignored because the bytes have already been read.
     */
    public void close(RandomAccessFile rfile) {
        if (rfile != null) {
            try {
                rfile.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Computes the CRC32 of the whole file in 16 KB chunks; any read error yields 0.
     */
    private long crc32() {
        long cs = 0;
        InputStream is = null;
        try {
            CRC32 crc = new CRC32();

            is = new FileInputStream(file);
            byte[] bytes = new byte[16 * 1024];
            int nRead;
            while ((nRead = is.read(bytes)) > 0) {
                crc.update(bytes, 0, nRead);
            }
            is.close();
            cs = crc.getValue();
        } catch (Exception ex) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                }
            }
        }
        return cs;
    }

    /**
     * Echoes the server address once known and sets the slaver attribute on every upload request.
     */
    private void setHead(Request request) {
        if (request.url().startsWith(UPLOAD_BEGIN)) {
        }


        if (!isStreaming) {

        }

        if (uploadIp > 0) {
            request.header(UP_IP, String.valueOf(uploadIp));
        }

        request.attr(MessageAttrs.slaver).set(true);
    }

    /**
     * Null until setOnFileCallback runs; uploadFile sets it before prepare.
     */
    private OnFileUploadListener uploadCallback = null;

    /**
     * Wraps the caller's listener. Success and failure pass on only if the path is still
     * registered, and they remove it, so the first final outcome wins. Progress is always passed
     * on. commitStreaming re-wraps without registering again, so the single registration goes to
     * whichever outcome comes first.
     */
    public void setOnFileCallback(final Uploader.OnFileUploadListener listener) {

        this.uploadCallback = new OnFileUploadListener() {
            @Override
            public void onSuccess(Map<String, String> result) {
                Boolean flag = uploaders.remove(file.getPath());
                if (flag != null) {
                    listener.onSuccess(result);
                    long end = SystemClock.elapsedRealtime();
                    logger.info(String.format("[Upload] upload %s %s used %s ms", fileLength, file.getName(), (end - startTime)));
                }
            }

            @Override
            public void onFailed(UploaderExtra extra, ErrorMsg.EStatus error) {

                Boolean flag = uploaders.remove(file.getPath());
                if (flag != null) {
                    listener.onFailed(extra, error);
                    logger.warn("[Upload] " + file.getName() + ", failed, " + error);
                } else {
                    logger.warn("[Upload] " + file.getName() + ", already remove, " + error);
                }
            }

            @Override
            public void onUploadProcess(UploaderExtra extra, int total, int offset) {
                listener.onUploadProcess(extra, total, offset);
                logger.debug(String.format("[Upload] uploading %s with %s/%s", file.getName(), offset, total));
            }
        };
    }


    /**
     * Early failures call the caller's listener directly and return null. A streamed file may be
     * empty at the start, but it must exist.
     */
    public static Uploader uploadFile(final String uploadUrl, final long timeout, boolean isStreaming, UploaderExtra extra, final OnFileUploadListener listener) {

        if (extra == null || TextUtils.isEmpty(extra.getFilePath())) {
            listener.onFailed(extra, ErrorMsg.UPLOAD_PARAMETER_EMPTY);
            return null;
        }

        File file = new File(extra.getFilePath());

        if (!file.exists() || (!isStreaming && file.length() == 0)) {
            listener.onFailed(extra, ErrorMsg.FILE_SIZE_ZERO);
            logger.debug("[Upload] Upload file not exist or length zero");
            return null;
        }

        Uploader uploader = null;

        try {
            uploader = new Uploader(uploadUrl, file, extra.getMimeType(), isStreaming);
        } catch (Throwable ex) {
            listener.onFailed(extra, ErrorMsg.UNKNOWN_ERROR);
            return null;
        }

        // avatar, hd and private
        if (extra.isAvatar()) {
            uploader.isAvatar = true;
        }

        if (extra.isHd()) {
            uploader.isHd = true;
        }

        if (extra.isPrivate()) {
            uploader.isPrivate = true;
        }

        if (extra.isMediaId()) {
            uploader.isMediaId = true;
        }


        // continue upload from before
        if (extra.getUpId() != null) {
            uploader.upId = extra.getUpId();
        }

        // A resume index is kept only with a positive stored fragment size; otherwise it falls
        // back to 0 with the default size.
        if (extra.getUpIdx() > 0) {
            uploader.upIdx = extra.getUpIdx();

            int prevFrag = extra.getUpFrag();

            if (prevFrag <= 0) {
                uploader.upIdx = 0;
            } else {
                uploader.upFrag = prevFrag;
            }
        }

        if (extra.getUip() > 0) {
            uploader.uploadIp = extra.getUip();
        }

        if (extra.getToken() != null) {
            uploader.token = extra.getToken();
        }

        if (extra.getUserAgent() != null) {
            uploader.userAgent = extra.getUserAgent();
        }

        String path = file.getPath();
        // Registered before prepare so that callbacks fired during prepare find the path.
        uploaders.put(path, true);


        uploader.setOnFileCallback(listener);

        uploader.prepare(timeout);

        return uploader;
    }

    /**
     * For example "-1;-1;" plus the media type value before the first begin reply.
     */
    String getUpRequestHead() {
        return upId + ";" + upIdx + ";" + mediaType.getValue();
    }

    /**
     * Before commit: "flag=stm" for streaming, an empty string otherwise. At commit, set flags are
     * joined with '&' and the trailing '&' is cut, so avatar and private give "flag=ava&pri"; with
     * no flags it returns null.
     */
    String getFlags(boolean isCommitted) {

        String flag = null;
        if (!isCommitted) {
            if (isStreaming) {
                flag = "flag=" + (isStreaming ? "stm" : "");
            } else {
                flag = "";
            }
        } else {
            StringBuilder builder = null;
            if (isAvatar || isHd || isMediaId || isPrivate || isStreaming) {
                builder = new StringBuilder();
                builder.append("flag=");
                if (isAvatar) {
                    builder.append("ava&");
                }
                if (isHd) {
                    builder.append("hd&");
                }
                if (isMediaId) {
                    builder.append("mi&");
                }
                if (isPrivate) {
                    builder.append("pri&");
                }
                if (isStreaming) {
                    builder.append("stm&");
                }
            }

            if (builder == null) {
                flag = null;
            } else {
                flag = builder.toString().substring(0, builder.length() - 1);
            }
        }

        return flag;
    }

    private String getCheckSum() {
        return "crc32=" + crc32();
    }


    /**
     * Success receives resMapping, holding the task id under UPLOAD_ID when a rollback was sent.
     */
    public static interface OnInterruptListener extends Uploader.UploadListener {
        @Override
        void onFailed(ErrorMsg.EStatus error);

        void onSuccess(Map<String, String> res);
    }

    public static interface OnCommitListener extends Uploader.UploadListener {
    }

    public static interface OnUploadFragListener extends Uploader.UploadListener {
        void onUploadProcess(int total, int offset);
    }

    public static interface OnBeginListener extends Uploader.UploadListener {

    }

    /**
     * Caller-facing listener; failures carry an UploaderExtra that can resume the upload.
     */
    public static interface OnFileUploadListener {
        void onFailed(UploaderExtra extra, ErrorMsg.EStatus error);

        void onSuccess(Map<String, String> result);

        void onUploadProcess(UploaderExtra extra, int total, int offset);
    }


    /**
     * Base for the step listeners used inside the request chain.
     */
    public static interface UploadListener {
        void onFailed(ErrorMsg.EStatus error);

        void onSuccess();
    }

}
