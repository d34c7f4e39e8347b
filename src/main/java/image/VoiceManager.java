/*
 * Implements the AudioMagician voice contract on Android MediaPlayer and MediaRecorder. A path
 * without a scheme, or a file: or content: URI, is opened as a descriptor and played at once. Any
 * other URL is fetched through a Request, and ResponseHandler writes the body to a reused temp
 * file and plays that file. preDownloadUrls and pendingRequests, guarded by the preDownloadUrls
 * monitor, keep at most one queued request per URL, so playing a URL that is already being
 * pre-downloaded only retags that request. Recording writes AMR to a new file while a timer
 * collects amplitude samples, and listener callbacks are posted through
 * CallbackUtils.runOnUiThread.
 */
package image;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.Priority;
import com.alibaba.doraemon.audio.AudioMagician;
import com.alibaba.doraemon.audio.OnPlayListener;
import com.alibaba.doraemon.audio.OnRecordListener;
import com.alibaba.doraemon.audio.SampleConverter;
import com.alibaba.doraemon.cache.Cache;
import com.alibaba.doraemon.request.Request;
import com.alibaba.doraemon.request.Response;
import com.alibaba.doraemon.request.ResponseReceiver;
import com.alibaba.doraemon.utils.CallbackUtils;
import com.alibaba.doraemon.utils.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class VoiceManager implements AudioMagician {

    /**
     * Used as the log tag and also as the thread group name in both update2RemoteUrl overloads.
     */
    private static final String TAG = VoiceManager.class.getSimpleName();

    // 录音器和播放器
    private MediaRecorder recorder = null;
    /**
     * Created by startLocalPlayback and cleared by stopPlayer or releaseFailedPlayer; seekTo
     * treats null as nothing loaded and starts a new playback instead of seeking in place.
     */
    private MediaPlayer player = null;

    // 预下载队列
    private List<String> preDownloadUrls = new ArrayList<String>();
    /**
     * Kept in step with preDownloadUrls, with the same URL keys and the same lock. onRequestFinsh
     * removes both entries together, and startRemotePlayback looks up the in-flight request here
     * to retag it.
     */
    private Map<String, Request> pendingRequests = new HashMap<String, Request>();
    private FileOutputStream unusedOutputStream = null;
    // 语音下载的文件输出流
    private RandomAccessFile tempRandomFile = null;
    // 播放的update定时器
    private Timer progressTimer;
    /**
     * Recreated together with progressTimer by each startProgressTimer call and nulled together by
     * cancelProgressTimer.
     */
    private TimerTask progressTask;
    // 播放的.update时间间隔(默认150ms)
    private int progressIntervalMs = 150;
    // 录音采样的时间间隔(默认66ms)
    private int sampleIntervalMs = 66;
    // 录音采样的定时器
    private Timer sampleTimer;
    /**
     * Fires every sampleIntervalMs, so the 66 ms default gives about 15 amplitude samples per
     * second of recording.
     */
    private TimerTask sampleTask;
    // 录音开始的时间(ms)
    private long recordStartTime = 0;
    // 录音的文件
    private File recordFile;
    // 录音的输出格式
    private int outputFormat = MediaRecorder.OutputFormat.AMR_NB;
    // 录音的比特率（默认5525）
    private int bitRate = 5525;
    // 录音的音频源
    private int audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
    // 每次采样点集合
    private LinkedList<Integer> amplitudeSamples = new LinkedList<Integer>();
    // 采样值转换器
    private SampleConverter sampleConverter = null;
    /**
     * Needed for the content resolver in openLocalStream and for the storage directories in
     * createRecordFile.
     */
    private Context mContext;
    /**
     * Attached to every Request started here, both pre-downloads and playback fetches.
     */
    private AudioCacheClient cacheClient;
    /**
     * A single handler serves all requests; it tells them apart by the cache key and the position
     * and pre-download tags on each request.
     */
    private ResponseHandler responseReceiver;
    // url
    private String currentUrl;
    // 播放监听器
    private OnPlayListener playListener;
    // 录音监听器
    private OnRecordListener recordListener;
    // 缓存的文件地址
    private String tempFilePath;

    /**
     * Only stores the context and builds the shared helpers; no player, recorder or timer exists
     * until play, seekTo or record is called.
     */
    public VoiceManager(Context context) {
        mContext = context;
        cacheClient = new AudioCacheClient();
        responseReceiver = new ResponseHandler();
    }

    /**
     * An empty URL is logged and ignored. Both playback and recording are stopped before the new
     * URL and listener are stored. Position -1 tells the start methods not to seek, because
     * startLocalPlayback seeks only when pos >= 0.
     */
    @Override
    public void play(String url, OnPlayListener listener) {
        if (TextUtils.isEmpty(url)) {
            DoraemonLog.d(TAG, "Url audio playing is null");
            return;
        }
        CommonUtils.throwExceptionNotMainThread();

        // 停止之前播放的
        stopPlayer();
        stopRecord();

        // 播放当前音乐
        currentUrl = url;
        playListener = listener;

        // 播放
        if (isLocalFile(url)) {
            startLocalPlayback(url, -1);
        } else {
            startRemotePlayback(url, -1);
        }
    }

    /**
     * Acts only when url equals currentUrl and the player is playing, otherwise nothing happens.
     * The progress timer is cancelled so no progress ticks arrive while paused, and the listener
     * gets state 3.
     */
    @Override
    public void pause(String url) {
        CommonUtils.throwExceptionNotMainThread();
        if (!TextUtils.isEmpty(url)) {
            // compareTo != 0 is plain string inequality, so a URL that differs only in case counts
            // as a different track and is ignored.
            if (TextUtils.isEmpty(currentUrl) || url.compareTo(currentUrl) != 0) {
                return;
            }

            // 暂停播放
            if (player != null && player.isPlaying()) {
                player.pause();
                cancelProgressTimer();
                CallbackUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (playListener != null) {
                            playListener.onPlayStateListener(currentUrl, 3);
                        }
                    }
                });
            }
        }
    }

    /**
     * Mirror of pause for a player that is loaded but not playing: it starts the player, restarts
     * the progress timer and reports state 5. A player that is already playing is left alone.
     */
    @Override
    public void resume(String url) {
        CommonUtils.throwExceptionNotMainThread();
        if (!TextUtils.isEmpty(url)) {
            if (TextUtils.isEmpty(currentUrl) || url.compareTo(currentUrl) != 0) {
                return;
            }

            // 恢复暂停
            if (player != null && !player.isPlaying()) {
                player.start();
                startProgressTimer();
                CallbackUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (playListener != null) {
                            playListener.onPlayStateListener(currentUrl, 5);
                        }
                    }
                });
            }
        }
    }

    /**
     * If url is not the current track or no player exists, this behaves like play but passes
     * position through so playback starts there after prepare. Otherwise it seeks the live player
     * in place. Unlike play, an empty url returns without logging.
     */
    @Override
    public void seekTo(String url, int position, OnPlayListener listener) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        CommonUtils.throwExceptionNotMainThread();
        if (TextUtils.isEmpty(currentUrl) || url.compareTo(currentUrl) != 0 || player == null) {
            // 停止之前播放的
            stopPlayer();
            stopRecord();

            // 播放当前音乐
            currentUrl = url;
            playListener = listener;

            // 播放
            if (isLocalFile(url)) {
                startLocalPlayback(url, position);
            } else {
                startRemotePlayback(url, position);
            }
        } else {
            // Both branches end with the player started, so seeking a paused track also resumes
            // it. The playing branch pauses and cancels the progress timer before seeking, then
            // restarts the timer before start.
            if (player.isPlaying()) {
                // 先暂停
                player.pause();
                cancelProgressTimer();
                // 使用seekTo
                player.seekTo(position);
                startProgressTimer();
                // 恢复播放
                player.start();
            } else {
                // 使用seekTo
                player.seekTo(position);
                startProgressTimer();
                // 恢复播放
                player.start();
            }
        }
    }

    /**
     * Starts a low-priority fetch for a remote URL, so a later play of the same URL can reuse the
     * in-flight request. Local URLs and URLs already queued are ignored. The tags mark the request
     * as pre-download only with position -1, so ResponseHandler discards the result unless
     * startRemotePlayback later flips the flag.
     */
    @Override
    public void preDownloadAudio(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (isLocalFile(url)) {
            return;
        }
        CommonUtils.throwExceptionNotMainThread();
        // The contains check and both inserts run under the same lock that onRequestFinsh and
        // startRemotePlayback use, so a URL has at most one queued request at a time.
        synchronized (preDownloadUrls) {
            if (preDownloadUrls.contains(url)) {
                return;
            }
            Request audioRequest = (Request)Doraemon.getArtifact("REQUEST");
            preDownloadUrls.add(url);
            // 维持住request的引用
            pendingRequests.put(url, audioRequest);
            // 标签537986566: 播放位置; 537986823: 是否仅预下载
            audioRequest.setCacheKey(url).setCacheClient(cacheClient).setRequestUrl(url)
                    .setPriority(Priority.LOW).setTag(537986566, -1).setTag(537986823, true)
                    .setResponseReceiver(responseReceiver);
            audioRequest.start();
        }
    }

    /**
     * Stops only when url matches the current track; an empty or different url does nothing, and a
     * recording in progress is not touched.
     */
    @Override
    public void stop(String url) {
        CommonUtils.throwExceptionNotMainThread();
        if (!TextUtils.isEmpty(url)) {
            if (TextUtils.isEmpty(currentUrl) || url.compareTo(currentUrl) != 0) {
                return;
            }
            stopPlayer();
        }
    }

    /**
     * Returns the absolute path of the new recording, or null when setup failed or a recorder is
     * already active. In that second case the call does nothing at all, and the new listener is
     * not stored. Playback is stopped first so the player and the recorder are never active
     * together from this path.
     */
    @Override
    public String record(OnRecordListener listener) {
        CommonUtils.throwExceptionNotMainThread();
        String filePath = null;

        // 停止播放音乐
        stopPlayer();

        // 开始录音
        try {
            if (recorder == null) {
                recordListener = listener;
                recorder = new MediaRecorder();
                // MediaRecorder needs the audio source set before the output format, and the
                // encoder set after it. All of this must come before prepare.
                recorder.setAudioSource(audioSource);
                recorder.setAudioEncodingBitRate(bitRate);
                recorder.setOutputFormat(outputFormat);
                // The encoder is AMR_NB whatever outputFormat setRecordParams chose.
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                // Clears the field, stops and releases the failing recorder, stops sampling and
                // drops the collected samples, then reports error code 3. recordListener is nulled
                // so the error is reported once and a later stopRecord finds nothing to complete.
                recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                    @Override
                    public void onError(MediaRecorder mr, int what, int extra) {
                        DoraemonLog.d(TAG, "MediaRecorder error type:" + what
                                + " extra-code:" + extra);
                        recorder = null;
                        mr.stop();
                        mr.release();
                        cancelSampleTimer();
                        amplitudeSamples.clear();
                        CallbackUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (recordListener != null) {
                                    recordListener.onRecordErrorListener(3);
                                    recordListener = null;
                                }
                            }
                        });
                    }
                });
                recordFile = createRecordFile();
                recorder.setOutputFile(recordFile.getAbsolutePath());
                recorder.prepare();
                recorder.start();
                // 开始采样
                startSampleTimer();
                // 录音开始
                recordStartTime = System.currentTimeMillis();
                if (recordFile != null) {
                    filePath = recordFile.getAbsolutePath();
                }
                final String finalPath = filePath;
                // onRecordStart receives the same path that this method returns.
                CallbackUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (recordListener != null) {
                            recordListener.onRecordStart(finalPath);
                        }
                    }
                });
            }
        } catch (RuntimeException e) {
            // Covers runtime failures from MediaRecorder setup, prepare or start. Everything built
            // so far is reset and released, the partial file is deleted and code 3 is reported, so
            // the next record call starts again from a null recorder.
            DoraemonLog.e(TAG, CommonUtils.getStackMsg(e));
            cancelSampleTimer();
            amplitudeSamples.clear();
            if (recorder != null) {
                recorder.reset();
                recorder.release();
                recorder = null;
            }
            if (recordFile != null) {
                recordFile.delete();
                recordFile = null;
            }
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (recordListener != null) {
                        recordListener.onRecordErrorListener(3);
                        recordListener = null;
                    }
                }
            });
        } catch (IOException e) {
            // Same teardown as the runtime case but reported as code 1; prepare is the call in
            // this block that declares IOException.
            DoraemonLog.e(TAG, CommonUtils.getStackMsg(e));
            cancelSampleTimer();
            amplitudeSamples.clear();
            if (recorder != null) {
                recorder.reset();
                recorder.release();
                recorder = null;
            }
            if (recordFile != null) {
                recordFile.delete();
                recordFile = null;
            }
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (recordListener != null) {
                        recordListener.onRecordErrorListener(1);
                        recordListener = null;
                    }
                }
            });
        }

        return filePath;
    }

    /**
     * Finishes the current recording and gives the listener the file path, a copy of all amplitude
     * samples and the elapsed milliseconds. The sample timer is cancelled first so no tick appends
     * to amplitudeSamples while it is copied. With no active recorder it only clears the samples,
     * which is what play and seekTo rely on when they call it.
     */
    @Override
    public void stopRecord() {
        CommonUtils.throwExceptionNotMainThread();

        // 停止采样
        try {
            cancelSampleTimer();
            if (recorder != null) {
                recorder.stop();

                // Elapsed time is measured by the wall clock, e.g. a recording started at 10000 ms
                // and stopped at 13500 ms reports 3500.
                final long sampleDuration = System.currentTimeMillis() - recordStartTime;
                // The snapshot must be taken here because the finally block clears
                // amplitudeSamples before the posted callback runs; 1200 is only the initial
                // capacity, and the list grows past it.
                final ArrayList<Integer> allSamples = new ArrayList<Integer>(1200);
                allSamples.addAll(amplitudeSamples);

                CallbackUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (recordListener != null) {
                            // Completion fires only while both the listener and the file are still
                            // set, and both are cleared afterwards so the file is reported once.
                            if (recordFile != null) {
                                recordListener.onRecordCompleted(recordFile.getAbsolutePath(), allSamples, sampleDuration);
                                recordListener = null;
                                recordFile = null;
                            }
                        }
                    }
                });
            }
        } catch (RuntimeException e) {
            // MediaRecorder.stop throws a RuntimeException when no valid data was captured, for
            // example when it is stopped right after start. The unusable file is then deleted and
            // code 3 is reported.
            DoraemonLog.e(TAG, CommonUtils.getStackMsg(e));
            if (recordFile != null) {
                recordFile.delete();
                recordFile = null;
            }
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (recordListener != null) {
                        recordListener.onRecordErrorListener(3);
                        recordListener = null;
                    }
                }
            });
        } finally {
            // Release runs on both the success and failure paths, so recorder is null afterwards
            // and the next record call can create a fresh one.
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
            amplitudeSamples.clear();
        }
    }

    /**
     * The new values take effect only for the next recorder that record creates; a recording in
     * progress keeps its settings. Returns this so the setters can be chained.
     */
    @Override
    public AudioMagician setRecordParams(int bitRate, int outputFormat) {
        CommonUtils.throwExceptionNotMainThread();
        // 设置录音比特率
        this.bitRate = bitRate;
        // 设置录音输出音频格式
        this.outputFormat = outputFormat;

        return this;
    }

    @Override
    public AudioMagician setAudioSource(int source) {
        // Like setRecordParams, this affects only recorders created after the call.
        CommonUtils.throwExceptionNotMainThread();
        // 设置录音的音频源
        audioSource = source;

        return this;
    }

    @Override
    public AudioMagician setSampleConverter(SampleConverter converter) {
        // When set, sampleAmplitude applies the converter to each raw getMaxAmplitude reading
        // before storing it; null keeps the raw values.
        CommonUtils.throwExceptionNotMainThread();
        // 设置采样的转换器
        sampleConverter = converter;

        return this;
    }

    @Override
    public void update2RemoteUrl(final String filePath, final String url) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }
        com.alibaba.doraemon.threadpool.Thread thread = ((com.alibaba.doraemon.threadpool.Thread)Doraemon.getArtifact("THREAD"));
        thread.addThread2Group(TAG);
        thread.setGroupConcurrents(1);
        thread.start(new Runnable() {
            @Override
            public void run() {
                Cache cache = (Cache)Doraemon.getArtifact("AUDIOCACHE");
                FileInputStream fileInputStream = null;
                ByteArrayOutputStream out = null;
                try {
                    File file = new File(filePath);
                    fileInputStream = new FileInputStream(file);
                    // 把文件写入到cache中
                    out = new ByteArrayOutputStream();
                    // Reads in 2048-byte chunks; a 5000-byte file takes reads of 2048, 2048 and
                    // 904 before -1 ends the loop.
                    byte[] buffer = new byte[2048];
                    int len = 0;
                    while ((len = fileInputStream.read(buffer, 0, buffer.length)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    // The file is deleted only after the cache write; a read failure skips both
                    // the write and the deletion, so the file stays on disk.
                    cache.write(url, out.toByteArray(), null);
                    // 删除文件
                    file.delete();
                } catch (FileNotFoundException e) {
                    DoraemonLog.e(TAG, CommonUtils.getStackMsg(e));
                } catch (IOException e) {
                    DoraemonLog.e(TAG, CommonUtils.getStackMsg(e));
                } finally {
                    // Both streams are closed on every path, and a failure to close is only
                    // logged.
                    try {
                        if (fileInputStream != null) {
                            fileInputStream.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        DoraemonLog.e(TAG, CommonUtils.getStackMsg(e));
                    }
                }
            }
        });
    }

    @Override
    public void update2RemoteUrl(final byte[] bytes, final String url) {
        if (bytes == null) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }
        com.alibaba.doraemon.threadpool.Thread thread = ((com.alibaba.doraemon.threadpool.Thread)Doraemon.getArtifact("THREAD"));
        thread.addThread2Group(TAG);
        thread.setGroupConcurrents(1);
        thread.start(new Runnable() {
            @Override
            public void run() {
                Cache cache = (Cache)Doraemon.getArtifact("AUDIOCACHE");
                cache.write(url, bytes, null);
            }
        });
    }

    /**
     * For each finished request it reads the tags and removes the URL from both maps under the
     * lock. It then plays the body only when the request is not a pure pre-download and its URL is
     * still currentUrl.
     */
    class ResponseHandler implements ResponseReceiver {

        public ResponseHandler() {

        }

        @Override
        public void onRequestFinsh(Request request, final Response response) {
            // 播放
            String urlKey = request.getCacheKey();
            final int pos;
            boolean preDownload;
            synchronized (preDownloadUrls) {
                // Every request built in this class sets both tags, so these casts find an Integer
                // and a Boolean.
                pos = (Integer)request.getTag(537986566);
                preDownload = (Boolean)request.getTag(537986823);
                preDownloadUrls.remove(urlKey);
                pendingRequests.remove(urlKey);
            }
            // A finished pre-download stops here; because its URL has left preDownloadUrls, a
            // later play starts a new request rather than waiting on this one.
            if (!preDownload) {
                // A response for a URL the user has since moved away from is dropped without any
                // callback.
                if (currentUrl != null && currentUrl.compareTo(urlKey) == 0) {
                    // 播放本地文件
                    if (response.isSuccess() && response.getStatusCode() == 200) {
                        if (response.getResponseBody() != null) {
                            // 写入到缓存文件中
                            try {
                                // One temp file is created on the first remote play and then
                                // reused: later responses truncate it with setLength(0) and
                                // overwrite it, so tempFilePath stays the same. sync forces the
                                // bytes to disk before MediaPlayer opens the file by path.
                                if (tempRandomFile == null) {
                                    File tmpFile = File.createTempFile("doraemon_audio", "amr");
                                    tempRandomFile = new RandomAccessFile(tmpFile, "rw");
                                    tempRandomFile.write(response.getResponseBody().toBytes());
                                    tempRandomFile.getFD().sync();
                                    tempFilePath = tmpFile.getAbsolutePath();
                                } else {
                                    tempRandomFile.setLength(0);
                                    tempRandomFile.write(response.getResponseBody().toBytes());
                                    tempRandomFile.getFD().sync();
                                }
                            } catch (IOException e) {
                                // A failed write reports error code 1 and clears currentUrl
                                // instead of starting playback.
                                DoraemonLog.e(TAG, CommonUtils.getStackMsg(e));
                                CallbackUtils.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (playListener != null) {
                                            playListener.onPlayErrorListener(currentUrl, 1);
                                            playListener = null;
                                        }
                                        currentUrl = null;
                                    }
                                });
                                return;
                            }
                            // Playback is posted to the UI thread, where the other player methods
                            // run; pos carries the position given to play (-1) or to seekTo.
                            CallbackUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    startLocalPlayback(tempFilePath, pos);
                                }
                            });
                        }
                        return;
                    } else {
                        // 停止播放
                        CallbackUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (playListener != null) {
                                    playListener.onPlayErrorListener(currentUrl, 4);
                                    playListener = null;
                                }
                                currentUrl = null;
                            }
                        });
                    }
                }
            }
        }

    }

    /**
     * The scheme match is case-sensitive, and a null scheme counts as local, so plain filesystem
     * paths are played directly.
     */
    private boolean isLocalFile(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (TextUtils.isEmpty(scheme) || scheme.compareTo("file") == 0 || scheme.compareTo("content") == 0) {
            return true;
        }
        return false;
    }

    /**
     * Opens the three kinds of input that isLocalFile accepts: content URIs through the content
     * resolver, file URIs by their path component, and anything else as a plain path.
     * AutoCloseInputStream closes the descriptor when the stream closes, and the caller closes the
     * stream.
     */
    private FileInputStream openLocalStream(String path) throws IOException {
        Uri uri = Uri.parse(path);
        String scheme = uri.getScheme();
        if ("content".equals(scheme)) {
            return new ParcelFileDescriptor.AutoCloseInputStream(
                    mContext.getContentResolver().openFileDescriptor(uri, "r"));
        }
        if ("file".equals(scheme)) {
            return new FileInputStream(uri.getPath());
        }
        return new FileInputStream(path);
    }

    /**
     * Unlike stopPlayer, it skips stop and the state-2 callback. That suits a player that never
     * started or has already reported an error; it only releases the player and clears the field.
     */
    private void releaseFailedPlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Builds a new player on a descriptor, prepares it synchronously, seeks when pos >= 0, starts
     * the progress timer and plays. Failures report error codes through playListener: 5 for a
     * missing descriptor, 2 for argument, state or security errors, 1 for I/O errors and 3 for
     * errors the player raises later. Each failure path releases the player.
     */
    private void startLocalPlayback(String path, final int pos) {
        FileInputStream fis = null;
        try {
            try {
                player = new MediaPlayer();
                player.reset();

                fis = openLocalStream(path);
                // A stream without a descriptor reports error code 5 and releases the new player.
                if (fis != null && fis.getFD() != null) {
                    // 播放
                    player.setDataSource(fis.getFD());
                    // State 1 reports that the player has been prepared.
                    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            CallbackUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (playListener != null) {
                                        playListener.onPlayStateListener(currentUrl, 1);
                                    }
                                }
                            });
                        }
                    });
                    // On completion the listener gets state 6 and currentUrl is cleared, then the
                    // timer is cancelled and the player is stopped and released.
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            CallbackUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (playListener != null) {
                                        playListener.onPlayStateListener(currentUrl, 6);
                                        playListener = null;
                                    }
                                    currentUrl = null;
                                }
                            });
                            // 取消播放
                            cancelProgressTimer();
                            stopPlayer();
                        }
                    });
                    // Reports error code 3 and releases the player without calling stop, which
                    // MediaPlayer does not allow in its error state. Returning false marks the
                    // error as not handled.
                    player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            DoraemonLog.d(TAG, "MediaPlayer error type:" + what
                                    + " extra-code:" + extra);
                            CallbackUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (playListener != null) {
                                        playListener.onPlayErrorListener(currentUrl, 3);
                                        playListener = null;
                                    }
                                    currentUrl = null;
                                }
                            });
                            // 取消播放
                            cancelProgressTimer();
                            releaseFailedPlayer();
                            return false;
                        }
                    });

                    // prepare blocks the calling thread until the source is ready; the seek comes
                    // after it because MediaPlayer accepts seekTo only once prepared.
                    player.prepare();
                    if (pos >= 0) {
                        player.seekTo(pos);
                    }
                    // The timer starts before playback begins, but notifyProgress skips ticks
                    // while the position is still 0, so the first ticks report nothing.
                    startProgressTimer();
                    player.start();
                } else {
                    // 停止播放
                    CallbackUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (playListener != null) {
                                playListener.onPlayErrorListener(currentUrl, 5);
                                playListener = null;
                            }
                            currentUrl = null;
                        }
                    });
                    releaseFailedPlayer();
                }
            } catch (IllegalArgumentException e) {
                // Argument errors from setDataSource, prepare or seekTo report code 2, as the two
                // catches below do.
                DoraemonLog.e(TAG, CommonUtils.getStackMsg(e));
                CallbackUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (playListener != null) {
                            playListener.onPlayErrorListener(currentUrl, 2);
                            playListener = null;
                        }
                        currentUrl = null;
                    }
                });
                releaseFailedPlayer();
            } catch (IllegalStateException e) {
                DoraemonLog.e(TAG, CommonUtils.getStackMsg(e));
                CallbackUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (playListener != null) {
                            playListener.onPlayErrorListener(currentUrl, 2);
                            playListener = null;
                        }
                        currentUrl = null;
                    }
                });
                releaseFailedPlayer();
            } catch (SecurityException e) {
                DoraemonLog.e(TAG, CommonUtils.getStackMsg(e));
                CallbackUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (playListener != null) {
                            playListener.onPlayErrorListener(currentUrl, 2);
                            playListener = null;
                        }
                        currentUrl = null;
                    }
                });
                releaseFailedPlayer();
            } catch (IOException e) {
                // I/O errors from opening the stream or from prepare report code 1.
                DoraemonLog.e(TAG, CommonUtils.getStackMsg(e));
                CallbackUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (playListener != null) {
                            playListener.onPlayErrorListener(currentUrl, 1);
                            playListener = null;
                        }
                        currentUrl = null;
                    }
                });
                releaseFailedPlayer();
            }
        } finally {
            // MediaPlayer keeps its own reference to the descriptor, so the input stream is closed
            // here on every path, including after a successful start.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    DoraemonLog.e(TAG, CommonUtils.getStackMsg(e));
                }
            }
        }
    }

    /**
     * If the URL already has a request in flight, for example from preDownloadAudio, that request
     * is reused. Its tags switch to this position and to playback, so ResponseHandler plays it on
     * arrival, and no second request is made. Otherwise a new request is registered under the lock
     * and started after the lock is released.
     */
    private void startRemotePlayback(String url, int pos) {
        Request audioRequest = (Request)Doraemon.getArtifact("REQUEST");
        synchronized (preDownloadUrls) {
            if (preDownloadUrls.contains(url)) {
                // 更改request
                audioRequest = pendingRequests.get(url);
                if (audioRequest != null) {
                    audioRequest.setTag(537986566, pos);
                    audioRequest.setTag(537986823, false);
                }
                return;
            }
            preDownloadUrls.add(url);
            // 维持住request的引用
            pendingRequests.put(url, audioRequest);
        }
        audioRequest.setCacheKey(url).setCacheClient(cacheClient).setRequestUrl(url)
                .setPriority(Priority.LOW).setTag(537986566, pos).setTag(537986823, false)
                .setResponseReceiver(responseReceiver);
        audioRequest.start();
    }

    /**
     * Used for explicit stops and before every new playback or recording. It stops and releases
     * the player and cancels the timer. A posted callback gives state 2 to whichever listener is
     * set when it runs, then clears the listener and currentUrl.
     */
    private void stopPlayer() {
        if (player != null) {
            player.stop();
            player.release();
            cancelProgressTimer();
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (playListener != null) {
                        playListener.onPlayStateListener(currentUrl, 2);
                        playListener = null;
                    }
                    currentUrl = null;
                }
            });
            player = null;
        }
    }

    /**
     * Ticks at once and then every progressIntervalMs, so 150 ms gives about six or seven ticks
     * per second. The ticks run on a timer thread named VoicePlayer, and each one only posts
     * notifyProgress to the UI thread.
     */
    private void startProgressTimer() {
        progressTimer = new Timer("VoicePlayer");
        progressTask = new TimerTask() {
            @Override
            public void run() {
                notifyProgress();
            }
        };
        progressTimer.schedule(progressTask, 0, progressIntervalMs);
    }

    /**
     * Reads the player on the UI thread and reports only while it is playing with a positive
     * duration and position, e.g. 1200 of 8000 ms. An exception from a player in a bad state is
     * logged and that tick is skipped.
     */
    private void notifyProgress() {
        CallbackUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (playListener != null && player != null && player.isPlaying()
                            && player.getDuration() > 0 && player.getCurrentPosition() > 0) {
                        playListener.onProgressListener(currentUrl, player.getCurrentPosition(),
                                player.getDuration());
                    }
                } catch (Exception e) {
                    DoraemonLog.e(TAG, CommonUtils.getStackMsg(e));
                }
            }
        });
    }

    /**
     * Each part is cancelled and then nulled, so repeated calls do nothing; pause, seekTo,
     * stopPlayer and the player listeners all call it.
     */
    public void cancelProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
    }

    /**
     * Each tick runs on the VoiceRecorderSample timer thread: it first stores a new sample, then
     * reports the recent ones.
     */
    private void startSampleTimer() {
        sampleTimer = new Timer("VoiceRecorderSample");
        sampleTask = new TimerTask() {
            @Override
            public void run() {
                sampleAmplitude();
                notifyRecordSamples();
            }
        };
        sampleTimer.schedule(sampleTask, 0, sampleIntervalMs);
    }

    /**
     * getMaxAmplitude returns the peak since its previous call, so each stored value covers one
     * sampling interval. A reading that throws is skipped rather than stored as 0.
     */
    private void sampleAmplitude() {
        int amplitude = 0;
        if (recorder != null) {
            try {
                amplitude = recorder.getMaxAmplitude();
                // 做转换
                if (sampleConverter != null) {
                    amplitude = sampleConverter.convertTo(amplitude);
                }
                amplitudeSamples.add(amplitude);
            } catch (RuntimeException e) {
                DoraemonLog.e(TAG, CommonUtils.getStackMsg(e));
            }
        }
    }

    /**
     * Sends at most the latest 50 samples. With 120 stored, subList(70, 120) sends the last 50;
     * with 30 stored, all 30 are sent. The copy is built on the timer thread, so the listener gets
     * its own list.
     */
    private void notifyRecordSamples() {
        final LinkedList<Integer> instantSamples = new LinkedList<Integer>();
        if (amplitudeSamples.size() <= 50) {
            instantSamples.addAll(amplitudeSamples);
        } else {
            int cnt = amplitudeSamples.size();
            instantSamples.addAll(amplitudeSamples.subList(cnt - 50, cnt));
        }
        // 回调采样点
        final long sampleDuration = System.currentTimeMillis() - recordStartTime;
        CallbackUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (recordListener != null) {
                    recordListener.notifySampleResult(sampleDuration, instantSamples);
                }
            }
        });
    }

    /**
     * Like cancelProgressTimer, repeated calls do nothing once both fields are null.
     */
    private void cancelSampleTimer() {
        if (sampleTimer != null) {
            sampleTimer.cancel();
            sampleTimer = null;
        }
        if (sampleTask != null) {
            sampleTask.cancel();
            sampleTask = null;
        }
    }

    /**
     * Prefers the app-specific external files folder and falls back to the external storage root
     * when that folder is null or empty. It uses the internal files folder when storage is not
     * mounted or the external folder cannot be created. Each choice adds a doraemon_records
     * subfolder, and the file itself is not created here.
     */
    private File createRecordFile() {
        File file = null;
        File dir = null;
        String state = Environment.getExternalStorageState();
        if (state != null && state.equals(Environment.MEDIA_MOUNTED)) {
            // getExternalFilesDir exists only from API level 8, so older devices go straight to
            // the external storage root.
            if (android.os.Build.VERSION.SDK_INT >= 8) {
                File externalDir = mContext.getExternalFilesDir("");
                String sdcardPath = externalDir != null ? externalDir.getAbsolutePath() : null;
                if (TextUtils.isEmpty(sdcardPath)) {
                    sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                }
                dir = new File(sdcardPath, "doraemon_records");
            } else {
                String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                dir = new File(sdcardPath, "doraemon_records");
            }
            if (!dir.isDirectory()) {
                if (!dir.mkdirs()) {
                    dir = null;
                }
            }
        }
        if (dir == null) {
            String appPath = mContext.getFilesDir().getAbsolutePath();
            dir = new File(appPath, "doraemon_records");
            if (!dir.isDirectory()) {
                dir.mkdirs();
            }
        }
        // The millisecond timestamp gives each recording its own file name.
        file = new File(dir, "record" + System.currentTimeMillis() + ".amr");

        return file;
    }

}
