/*
 * Binds remote images to Android views, either as an ImageView's drawable or as a view's
 * background, through a decoded-drawable memory cache, a raw-bytes tier, a disk cache and
 * downloads issued by the request layer. updateImage turns a URL into a key, keeps whatever the
 * view already holds for that key, and otherwise tries decoded drawables, then cached bytes, and
 * finally joins or starts a download. Views waiting on the same key share one list in
 * downloadingViews. DownloadReceiver decodes the response and posts a DownloadResult to a
 * main-looper handler, which caches the image and applies it to each waiting view, or clears that
 * view's tags and reports the error. View tags record the bound key and either the shown drawable
 * or the in-flight Request, and activity lifecycle callbacks pause, resume and cancel request
 * groups named by activity and list-view keys.
 */
package image;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.HealthSender;
import com.alibaba.doraemon.Priority;
import com.alibaba.doraemon.cache.Cache;
import com.alibaba.doraemon.cache.CacheEntity;
import com.alibaba.doraemon.image.ImageDecoder;
import com.alibaba.doraemon.image.ImageMagician;
import com.alibaba.doraemon.image.RequestListener;
import com.alibaba.doraemon.image.UrlParser;
import com.alibaba.doraemon.impl.request.OutInputStream;
import com.alibaba.doraemon.lifecycle.ActivityLifecycleCallbacksCompat;
import com.alibaba.doraemon.lifecycle.LifecycleMonitor;
import com.alibaba.doraemon.request.InnerRequestListener;
import com.alibaba.doraemon.request.Request;
import com.alibaba.doraemon.request.RequestInputStream;
import com.alibaba.doraemon.request.Response;
import com.alibaba.doraemon.request.ResponseReceiver;
import com.alibaba.doraemon.utils.CallbackUtils;
import com.alibaba.doraemon.utils.CommonUtils;
import com.alibaba.doraemon.utils.ScrollListenerHooker;

import image.ImageMemoryCache.BitmapBytes;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Image loader implementation.
 *
 * @see ImageMagician
 */

@SuppressLint("NewApi")
public class ImageMagicianImpl extends ActivityLifecycleCallbacksCompat implements ImageMagician {

    private static final String TAG = "ImageMagicianImpl";

    // view tag keys
    private static final int VIEW_DATATAG_BACKGROUND_DRAWABLE = 428216579;
    /**
     * Paired with the background-drawable tag: this one holds the url key and the other holds a
     * RecyclingDrawable or a pending Request; updateImage compares the pair to skip reloading the
     * same image.
     */
    private static final int VIEW_DATATAG_BACKGROUNDREQUEST_URLKEY = 538052376;
    /**
     * Foreground counterpart of the background-drawable tag: it holds a RecyclingDrawable once the
     * image is shown, or the Request while it loads, and releaseBinded handles either.
     */
    private static final int VIEW_DATATAG_IMG_DRAWABLE = 427951653;
    private static final int VIEW_DATATAG_ASSERT_URLKEY = 425070865;
    /**
     * Holds the AbsListView or Context that trackView chose; it decides the request group and the
     * fast-scroll lookup, and its presence marks the view as already tracked.
     */
    private static final int VIEW_DATATAG_LISTVIEW = 425071122;
    /**
     * Per-view decoder, read before the activity's decoder and the default decoder.
     */
    private static final int VIEW_DATATAG_IMAGE_DECODER = 538183687;

    // request tag keys
    private static final int REQUEST_IMG_LOAD_URL_TAGKEY = 537920277;
    /**
     * preDownloadImage sets no decoder; updateImage adds one when it adopts that request from
     * downloadingRequests, and without one DownloadReceiver decodes nothing and reports failure.
     */
    private static final int REQUEST_DECODER_TAG_KEY = 538183191;

    // handler message codes
    private static final int RESPONSE_DOWNLOAD_OK = 6553;
    /**
     * MessageHandler2 treats a message as success only when it carries this OK code and the result
     * has a non-null drawable.
     */
    private static final int RESPONSE_DOWNLOAD_FAIL = 8208;

    /**
     * Last resumed activity; MessageHandler2 passes the cached drawable only to views whose
     * context is this exact instance.
     */
    private Activity activity;
    /**
     * listViewKey strings of lists with fast scroll on; the flag derived from it is passed to
     * imageCache.hasBytes when deciding whether cached bytes are used.
     */
    private List<String> fastScrollViews = new ArrayList<String>();
    /**
     * Parsers, decoders and listeners are looked up by activityKey first and fall back to these
     * defaults, which the setters replace when given the application context.
     */
    private UrlParser defaultUrlParser = new UrlParserImpl();
    private Map<String, UrlParser> urlParsers = new HashMap<String, UrlParser>();
    private ImageDecoder defaultDecoder = new DefaultImageDecoder();
    private Map<String, ImageDecoder> decoders = new HashMap<String, ImageDecoder>();

    /**
     * Per activity, the keys of list views hooked with ScrollListener, so lifecycle callbacks can
     * pause, resume or cancel each list's request group.
     */
    private Map<String, List<String>> listViewKeysByActivity = new HashMap<String, List<String>>();
    /**
     * Every view trackView has registered, per activity; used for redraw on resume, release on
     * stop, teardown on destroy and leak reporting.
     */
    private Map<String, List<View>> viewsByActivity = new HashMap<String, List<View>>();
    /**
     * Views waiting on each url key; a key present here means a download is bound to views, and
     * the entry is removed when the handler processes the result or when the last waiting view is
     * released.
     */
    private Map<String, List<View>> downloadingViews = new HashMap<String, List<View>>();
    /**
     * Requests started by preDownloadImage, held until updateImage adopts one or the download
     * result is handled.
     */
    private Map<String, Request> downloadingRequests = new HashMap<String, Request>();
    /**
     * Activity keys between resume and stop; when it becomes empty, trimRunnable is scheduled.
     */
    private List<String> resumedActivities = new ArrayList<String>();

    /**
     * Receivers of out-of-memory reports from both decode paths.
     */
    private List<HealthSender> healthSenders = new ArrayList<HealthSender>();

    private Map<String, RequestListener> requestListeners = new HashMap<String, RequestListener>();
    /**
     * No-op fallback, so the notify and result paths call a listener without a null check.
     */
    private RequestListener defaultRequestListener = new RequestListener() {

        @Override
        public void onRequestStateListener(View view, int state) {

        }

        @Override
        public void onProgressListener(View view, int length) {

        }

        @Override
        public void onRequestErrorListener(View view, String errorString) {

        }
    };

    /**
     * The handler is built on the main looper so download results are applied on the UI thread
     * whatever thread delivers them.
     */
    public ImageMagicianImpl(Context context) {
        ((LifecycleMonitor) Doraemon.getArtifact("LIFECYCLE")).registerActivityLifecycleCallbacks(this);
        imageCache = new ImageMemoryCache(context);
        imageCache.setListener(new CacheSizeReporter());
        handler = new Handler(Looper.getMainLooper(), new MessageHandler2());
        cacheClient = new ImageCacheClient();
        responseReceiver = new DownloadReceiver();
        resources = context.getResources();
    }

    @Override
    public void setImageDrawable(ImageView imageView, String url, AbsListView lvParent) {
        updateImage(imageView, url, false, lvParent);
    }

    @Override
    public void setImageBackground(View view, String url, AbsListView lvParent) {
        updateImage(view, url, true, lvParent);
    }

    @Override
    public void setFastScrollEnabled(AbsListView view, boolean enabled) {
        // Enabling twice keeps one entry, because of the contains check; disabling removes it.
        String viewStr = listViewKey(view);
        if (enabled) {
            if (!fastScrollViews.contains(viewStr)) {
                fastScrollViews.add(viewStr);
            }
        } else {
            fastScrollViews.remove(viewStr);
        }
    }

    /**
     * Starts a low-priority download not bound to any view, so a later updateImage for the same
     * key can adopt it instead of issuing another request.
     */
    @Override
    public void preDownloadImage(View view, final String url) {
        if (TextUtils.isEmpty(url)) {
            DoraemonLog.e(TAG, "preDownloadImage: url should not be null !");
            return;
        }
        // Checked after the empty-url test, so an empty url only logs, whatever the thread.
        CommonUtils.throwExceptionNotMainThread();
        final String urlKey = url2Key(view, url);
        if (TextUtils.isEmpty(urlKey)) {
            return;
        }
        // Nothing is started when the key is already decoded, already held as bytes, or already
        // pre-downloaded; false is the fast-scroll flag updateImage passes for views outside
        // fast-scroll lists.
        if (imageCache.isCached(urlKey) || imageCache.hasBytes(urlKey, false) || downloadingRequests.get(urlKey) != null) {
            return;
        }
        // A key already in downloadingViews means updateImage has bound a request to views, so no
        // second request is made.
        List<View> mDownloadings = downloadingViews.get(urlKey);

        if (mDownloadings == null) {
            Request imageRequest = (Request) Doraemon.getArtifact("REQUEST");
            // Stored before start so updateImage can find and adopt this request.
            downloadingRequests.put(urlKey, imageRequest);
            // Neither a decoder tag nor a request group is set here; updateImage adds both when it
            // adopts the request.
            imageRequest
                    .setCacheKey(urlKey)
                    .setTag(REQUEST_IMG_LOAD_URL_TAGKEY, getUrlSuffix(url))
                    .setCacheClient(cacheClient)
                    .setRequestUrl(url)
                    .setPriority(Priority.LOW)
                    .setResponseReceiver(responseReceiver)
                    .setRequestListener(new InnerRequestListener() {

                        @Override
                        public void onProgressListener(Request request, final int progress) {
                            // The notify methods read downloadingViews and call view listeners, so
                            // they are posted to the UI thread rather than run on the callback's
                            // thread.
                            CallbackUtils.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    notifyProgress(request, progress);
                                }
                            });
                        }

                        @Override
                        public void onRequestStateListener(Request request, final int stateCode) {
                            CallbackUtils.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    notifyState(request, stateCode);
                                }
                            });
                        }
                    });
            imageRequest.start();
        }
    }

    @Override
    public void removeImageDiskCache(View view, String url) {
        if (TextUtils.isEmpty(url)) {
            DoraemonLog.e(TAG, "removeImageDiskCache: url should not be null !");
            return;
        }
        String urlKey = url2Key(view, url);
        if (TextUtils.isEmpty(urlKey)) {
            return;
        }
        // Only the disk entry is removed.
        Cache diskCache = (Cache) Doraemon.getArtifact("IMAGECACHE");
        diskCache.remove(urlKey);
    }

    /**
     * Returns the raw disk bytes; null when the url is empty, the parser gives no key, or no entry
     * exists. The read runs on the caller's thread.
     */
    @Override
    public byte[] getImageDiskCache(View view, String url) {
        if (TextUtils.isEmpty(url)) {
            DoraemonLog.e(TAG, "getImageDiskCache: url should not be null !");
            return null;
        }
        String urlKey = url2Key(view, url);
        if (TextUtils.isEmpty(urlKey)) {
            return null;
        }
        Cache diskCache = (Cache) Doraemon.getArtifact("IMAGECACHE");
        CacheEntity entity = diskCache.read(urlKey);
        if (entity != null) {
            return entity.getCacheData();
        }
        return null;
    }

    @Override
    public void clearMemoryCache() {
        imageCache.clearAll();
    }

    @Override
    public String collectMemInfo() {
        StringBuffer info = new StringBuffer();
        info.append(imageCache.collectMemInfo());
        // collectLeakInfo also releases drawables of views detached from or hidden in their list
        // and clears the memory cache, so this report changes state.
        String reportStr = collectLeakInfo();
        if (!TextUtils.isEmpty(reportStr)) {
            info.append("\r\n").append(reportStr);
        }
        return info.toString();
    }

    @Override
    public void registerReport(HealthSender sender) {
        healthSenders.add(sender);
    }

    @Override
    public void unregisterReport(HealthSender sender) {
        healthSenders.remove(sender);
    }

    /**
     * Uses the parser registered for the view's activity, else the default; a null view always
     * uses the default. A null key is logged and returned, and callers treat it as nothing to
     * load.
     */
    public String url2Key(View view, String url) {
        String urlKey = null;
        if (view != null) {
            Context context = view.getContext();
            UrlParser urlParser = urlParsers.get(activityKey(context));
            if (urlParser != null) {
                urlKey = urlParser.url2Key(view, url);
            } else if (defaultUrlParser != null) {
                urlKey = defaultUrlParser.url2Key(view, url);
            }
            if (urlKey == null) {
                Log.e(TAG, "url 2 key result is null," + "urlparser: " + urlParser + " | " + defaultUrlParser);
            }
        } else {
            if (defaultUrlParser != null) {
                urlKey = defaultUrlParser.url2Key(view, url);
            }
            if (urlKey == null) {
                Log.e(TAG, "url 2 key result is null," + "urlparser: " + defaultUrlParser);
            }
        }
        return urlKey;
    }

    /**
     * Shared by foreground and background binding; isBackground picks which pair of tags is used,
     * so one view can carry a foreground and a background binding at once.
     */
    private void updateImage(final View view, final String url, final boolean isBackground, AbsListView lvParent) {
        if (view == null) {
            Log.i(TAG, "setImageDrawable has null param: " + url);
            return;
        }
        // A null url unbinds this side: it clears the tags and the shown drawable, then releases
        // the old binding, recycling a drawable or leaving a download's waiting list.
        if (url == null) {
            Object oldBinded = isBackground ? view.getTag(VIEW_DATATAG_BACKGROUND_DRAWABLE) : view.getTag(VIEW_DATATAG_IMG_DRAWABLE);
            if (isBackground) {
                view.setTag(VIEW_DATATAG_BACKGROUNDREQUEST_URLKEY, null);
                view.setTag(VIEW_DATATAG_BACKGROUND_DRAWABLE, null);
                if (Build.VERSION.SDK_INT >= 16) {
                    view.setBackground(null);
                } else {
                    view.setBackgroundDrawable(null);
                }
            } else {
                view.setTag(VIEW_DATATAG_IMG_DRAWABLE, null);
                view.setTag(VIEW_DATATAG_ASSERT_URLKEY, null);
                if (view instanceof ImageView) {
                    ((ImageView) view).setImageDrawable(null);
                }
            }
            releaseBinded(oldBinded, view);
            return;
        }

        // Asserted only after the null-url path, so unbinding does not check the thread.
        CommonUtils.throwExceptionNotMainThread();
        String urlKey = url2Key(view, url);

        // A parser returning null leaves the view's current binding untouched.
        if (urlKey == null) {
            return;
        }

        Object binded;
        String bindedUrlkey; // url key currently bound to the view
        if (isBackground) {
            binded = view.getTag(VIEW_DATATAG_BACKGROUND_DRAWABLE);
            bindedUrlkey = (String) view.getTag(VIEW_DATATAG_BACKGROUNDREQUEST_URLKEY);
        } else {
            bindedUrlkey = (String) view.getTag(VIEW_DATATAG_ASSERT_URLKEY);
            binded = view.getTag(VIEW_DATATAG_IMG_DRAWABLE);
        }

        // Same key already bound: a loaded drawable is only set again if the view now shows
        // something else, and a pending Request is left to finish, so no lookup or download
        // happens.
        if (urlKey.equals(bindedUrlkey) && (binded instanceof RecyclingDrawable || binded instanceof Request))// is same key
        {
            if (binded instanceof RecyclingDrawable) {
                Drawable realBinded = ((RecyclingDrawable) binded);
                // For foreground binding the view is cast to ImageView here and in
                // applyImageDrawable, so foreground calls need an ImageView.
                Drawable realTag = isBackground ? view.getBackground() : ((ImageView) view).getDrawable();
                if (realBinded != realTag) {
                    if (isBackground) {
                        if (Build.VERSION.SDK_INT >= 16) {
                            view.setBackground((Drawable) binded);
                        } else {
                            view.setBackgroundDrawable((Drawable) binded);
                        }
                    } else {
                        ((ImageView) view).setImageDrawable((RecyclingDrawable) binded);
                    }
                }
            }
            return;
        }
        // The view is registered with its activity and list before any load, so lifecycle
        // callbacks and scroll pausing cover it.
        trackView(view, lvParent);

        // The key tag is written before loading; MessageHandler2 compares the foreground key tag
        // with the result key to choose foreground or background.
        if (isBackground) {
            view.setTag(VIEW_DATATAG_BACKGROUNDREQUEST_URLKEY, urlKey);
        } else {
            view.setTag(VIEW_DATATAG_ASSERT_URLKEY, urlKey);
        }

        // First tier: a decoded drawable already in memory.
        Drawable drawable = imageCache.getDrawable(urlKey);
        if (drawable != null) {
            if (isBackground) {
                applyBackgroundDrawable(drawable, view, url, urlKey);
            } else {
                applyImageDrawable(drawable, view, url, urlKey);
            }
            // Animatable drawables are started on every bind from this tier.
            if (drawable instanceof Animatable) {
                ((Animatable) drawable).start();
            }
        } else {
            // The tag trackView just set; a list parent enables the fast-scroll lookup, while a
            // Context parent leaves it false.
            Object parent = view.getTag(VIEW_DATATAG_LISTVIEW);
            boolean isFastScroll = false;
            if (parent != null && parent instanceof AbsListView) {
                isFastScroll = fastScrollViews.contains(listViewKey((AbsListView) parent));
                if (Doraemon.getDebugMode()) {
                    Log.i(TAG, "  listview=" + listViewKey((AbsListView) parent) + "  listview isFastScroll=" + isFastScroll);
                }
            }

            // Second tier: raw bytes kept in memory; the decoder is the view's tag, else the
            // activity's decoder, else the default.
            if (imageCache.hasBytes(urlKey, isFastScroll)) {
                BitmapBytes drawableBytes = imageCache.getBitmapBytes(urlKey);
                ImageDecoder decoder = (ImageDecoder) view.getTag(VIEW_DATATAG_IMAGE_DECODER);
                if (decoder == null) {
                    decoder = decoders.get(activityKey(view.getContext()));
                }
                if (decoder == null) {
                    decoder = defaultDecoder;
                }
                if (drawableBytes != null) {

                    OutInputStream outInputStream = null;
                    try {
                        byte[] bytes = drawableBytes.bytes;
                        // The byte array is wrapped together with its length into the stream type
                        // the decoder accepts.
                        outInputStream = OutInputStream.fromInputStream(new ByteArrayInputStream(bytes), bytes.length);
                        BitmapDrawable bitmapDrawable = decoder.decode(outInputStream, resources, url, drawableBytes.contentType, urlKey);
                        // Cached only when no entry exists yet, then read back so the view gets
                        // the cache's copy; a null decode, an existing entry or a null read falls
                        // through to the download path below.
                        if (bitmapDrawable != null && !imageCache.isCached(urlKey)) {
                            imageCache.put(urlKey, bitmapDrawable, null);
                            drawable = imageCache.getDrawable(urlKey);
                            if (drawable != null) {
                                if (isBackground) {
                                    applyBackgroundDrawable(drawable, view, url, urlKey);
                                } else {
                                    applyImageDrawable(drawable, view, url, urlKey);
                                }
                                return;
                            }
                        }
                    } catch (OutOfMemoryError e) {
                        if (healthSenders.size() > 0) {
                            StringBuilder info = new StringBuilder("Decode OutOfMemoryError\t");
                            info.append("decoder: ").append(decoder.getClass().getName()).append("\t");
                            info.append("url: ").append(url).append("\t");
                            info.append("urlKey: ").append(urlKey).append("\n");

                            for (HealthSender sender : healthSenders) {
                                sender.report(HealthSender.HEALTH_TYPE_OOM, info.toString());
                            }
                        }
                        throw e;
                    } finally {
                        if (outInputStream != null) {
                            try {
                                outInputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            // Third tier: download. A missing list means no request is bound to views for this key
            // yet.
            List<View> mDownloadings = downloadingViews.get(urlKey);
            Request imageRequest;
            if (mDownloadings == null) {
                ImageDecoder decoder = (ImageDecoder) view.getTag(VIEW_DATATAG_IMAGE_DECODER);
                if (decoder == null) {
                    decoder = decoders.get(activityKey(view.getContext()));
                }
                if (decoder == null) {
                    decoder = defaultDecoder;
                }
                // Adopts a request from preDownloadImage; it is already started, so only the
                // decoder and a group are added to it.
                imageRequest = downloadingRequests.remove(urlKey);
                if (imageRequest != null) {
                    imageRequest.setTag(REQUEST_DECODER_TAG_KEY, decoder);
                    // parent is never null here because trackView set it: a Context parent groups
                    // the request under the activity key, otherwise under the list key, which lets
                    // lifecycle and scrolling pause and resume it.
                    if (parent != null && parent instanceof Context) {
                        imageRequest.addReqest2Group(activityKey((Context) parent));
                    } else {
                        imageRequest.addReqest2Group(listViewKey((AbsListView) parent));
                    }
                } else {
                    imageRequest = (Request) Doraemon.getArtifact("REQUEST");
                    imageRequest
                            .setCacheKey(urlKey)
                            .setTag(REQUEST_IMG_LOAD_URL_TAGKEY, getUrlSuffix(url))
                            .setTag(REQUEST_DECODER_TAG_KEY, decoder)
                            .setCacheClient(cacheClient)
                            .setRequestUrl(url)
                            .setPriority(Priority.LOW)
                            .setResponseReceiver(responseReceiver)
                            .setRequestListener(new InnerRequestListener() {

                                @Override
                                public void onProgressListener(Request request, final int progress) {
                                    CallbackUtils.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            notifyProgress(request, progress);
                                        }
                                    });
                                }

                                @Override
                                public void onRequestStateListener(Request request, final int stateCode) {
                                    CallbackUtils.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            notifyState(request, stateCode);
                                        }
                                    });
                                }
                            });
                    if (parent != null && parent instanceof Context) {
                        imageRequest.addReqest2Group(activityKey((Context) parent));
                    } else {
                        imageRequest.addReqest2Group(listViewKey((AbsListView) parent));
                    }

                    imageRequest.start();
                }

                // The list is created for adopted and new requests alike, marking the key as in
                // flight for later calls.
                mDownloadings = new ArrayList<View>();
                downloadingViews.put(urlKey, mDownloadings);
            } else {
                // Joins a running download by reading the request from the first waiting view: its
                // background tag when that request has this key, otherwise its foreground tag;
                // this view's group is then added to the request too.
                Object backgroundTag = mDownloadings.get(0).getTag(VIEW_DATATAG_BACKGROUND_DRAWABLE);
                imageRequest = backgroundTag instanceof Request ? (Request) backgroundTag : null;
                if (imageRequest == null || !urlKey.equals(imageRequest.getCacheKey())) {
                    imageRequest = (Request) mDownloadings.get(0).getTag(VIEW_DATATAG_IMG_DRAWABLE);
                }
                if (parent != null && parent instanceof Context) {
                    imageRequest.addReqest2Group(activityKey((Context) parent));
                } else {
                    imageRequest.addReqest2Group(listViewKey((AbsListView) parent));
                }
            }

            // The old binding on this side is released before the request takes its place, which
            // can cancel an older download that no other view waits on.
            if (isBackground) {
                binded = view.getTag(VIEW_DATATAG_BACKGROUND_DRAWABLE);
                releaseBinded(binded, view);
                view.setTag(VIEW_DATATAG_BACKGROUND_DRAWABLE, imageRequest);
            } else {
                binded = view.getTag(VIEW_DATATAG_IMG_DRAWABLE);
                releaseBinded(binded, view);
                view.setTag(VIEW_DATATAG_IMG_DRAWABLE, imageRequest);
            }

            // The contains check keeps each view listed once per key.
            if (!mDownloadings.contains(view)) {
                mDownloadings.add(view);
            }
        }

    }

    /**
     * Sends one request's progress to every view waiting on its key, each through its activity's
     * listener or the default.
     */
    private void notifyProgress(Request request, int progress) {
        String urlKey = request.getCacheKey();
        List<View> views = downloadingViews.get(urlKey);
        if (views != null) {
            for (View view : views) {
                RequestListener listener = requestListeners.get(activityKey(view.getContext()));
                if (listener != null) {
                    listener.onProgressListener(view, progress);
                } else {
                    defaultRequestListener.onProgressListener(view, progress);
                }
            }
        }
    }

    /**
     * Same fan-out as notifyProgress, for state codes.
     */
    private void notifyState(Request request, int state) {
        String urlKey = request.getCacheKey();
        List<View> views = downloadingViews.get(urlKey);
        if (views != null) {
            for (View view : views) {
                RequestListener listener = requestListeners.get(activityKey(view.getContext()));
                if (listener != null) {
                    listener.onRequestStateListener(view, state);
                } else {
                    defaultRequestListener.onRequestStateListener(view, state);
                }
            }
        }
    }

    /**
     * A drawable is recycled; a Request drops this view from its key's waiting list and is
     * cancelled with false once no view waits. A request whose key has no list is left untouched.
     */
    private void releaseBinded(Object binded, View view) {
        if (binded != null) {
            if (binded instanceof RecyclingDrawable) {
                ((RecyclingDrawable) binded).recycle();
            } else if (binded instanceof Request) {
                List<View> views = downloadingViews.get(((Request) binded).getCacheKey());
                if (views != null) {
                    views.remove(view);
                    if (views.size() == 0) {
                        downloadingViews.remove(((Request) binded).getCacheKey());
                        ((Request) binded).cancel(false);
                    }
                }
            }
        }
    }

    /**
     * The application context replaces the default decoder; any other context stores one under its
     * activityKey, removed again in onActivityDestroyed. Null arguments are ignored without a log.
     */
    @Override
    public void setDecoder(Context context, ImageDecoder decoder) {
        if (context != null && decoder != null) {
            CommonUtils.throwExceptionNotMainThread();
            if (context.getApplicationContext() == context) {
                defaultDecoder = decoder;
            } else {
                decoders.put(activityKey(context), decoder);
            }
        }
    }

    /**
     * Same rule as setDecoder: the application context replaces the default listener, others
     * register per activity.
     */
    @Override
    public void setRequestListener(Context context, RequestListener listener) {
        if (context != null && listener != null) {
            CommonUtils.throwExceptionNotMainThread();
            if (context.getApplicationContext() == context) {
                defaultRequestListener = listener;
            } else {
                requestListeners.put(activityKey(context), listener);
            }
        }
    }

    /**
     * Same rule again for url parsers, which url2Key consults on every call.
     */
    @Override
    public void setUrlParser(Context context, UrlParser parser) {
        if (context != null && parser != null) {
            CommonUtils.throwExceptionNotMainThread();
            if (context.getApplicationContext() == context) {
                defaultUrlParser = parser;
            } else {
                urlParsers.put(activityKey(context), parser);
            }
        }
    }

    /**
     * Carries a finished download to the main-thread handler; drawable and bytes are null on
     * failure, and errorDescription is null on success.
     */
    class DownloadResult {
        public String url;
        public String urlKey;
        public BitmapDrawable drawable;
        public BitmapBytes bitmapBytes;
        public String errorDescription;
    }

    /**
     * Decodes the response on whatever thread calls onRequestFinsh and only hands the result to
     * the main-looper handler, leaving the shared maps alone.
     */
    class DownloadReceiver implements ResponseReceiver {
        public DownloadReceiver() {
        }

        @Override
        public void onRequestFinsh(Request request, Response response) {
            String urlKey = request.getCacheKey();
            Message downloadMsg = Message.obtain();
            boolean success = false;
            DownloadResult result = new DownloadResult();
            // Success needs the success flag, status 200, a decoder tag, a body and a non-null
            // decoded drawable; anything else becomes RESPONSE_DOWNLOAD_FAIL with the response's
            // error description.
            if (response.isSuccess() && response.getStatusCode() == 200) {
                BitmapDrawable drawable = null;
                BitmapBytes bitmapBytes = null;
                ImageDecoder decoder = (ImageDecoder) request.getTag(REQUEST_DECODER_TAG_KEY);
                if (decoder != null) {
                    // An empty header falls back to the url suffix stored when the request was
                    // built, which is null when the url has no dot.
                    String contentType = response.getResponseHeader("Content-Type");
                    if (TextUtils.isEmpty(contentType)) {
                        contentType = (String) request.getTag(REQUEST_IMG_LOAD_URL_TAGKEY);
                    }
                    if (response.getResponseBody() != null) {
                        byte[] bytes = null;
                        RequestInputStream is = null;
                        try {
                            is = response.getResponseBody();
                            long len = is.length();
                            // if body < 1M,we consider cache it
                            if (len < 1024 * 1024) {
                                // For example a 2 MB body is decoded but leaves bytes null, so no
                                // bitmapBytes are built and that image cannot later be re-decoded
                                // from the bytes tier.
                                bytes = is.toBytes();
                            }
                            drawable = decoder.decode(is, resources, request.getRequestUrl(), contentType, request.getCacheKey());
                            String requestUrl = request.getRequestUrl();
                            // The stored contentType is the text after the last dot of the request
                            // url, not the header; with no dot, lastIndexOf gives -1 and the whole
                            // url is used.
                            String fileSuffix = requestUrl.substring(requestUrl.lastIndexOf('.') + 1, requestUrl.length());
                            if (drawable != null && bytes != null) {
                                bitmapBytes = new BitmapBytes();
                                bitmapBytes.key = urlKey;
                                bitmapBytes.contentType = fileSuffix;
                                bitmapBytes.bytes = bytes;
                                int width = drawable.getBitmap().getWidth();
                                int height = drawable.getBitmap().getHeight();
                                // size counts pixels, not bytes: a 200 x 100 bitmap gives 20000.
                                bitmapBytes.size = width * height;
                            }
                        } catch (OutOfMemoryError e) {
                            if (healthSenders.size() > 0) {
                                StringBuilder info = new StringBuilder("Decode OutOfMemoryError\t");
                                info.append("decoder: ").append(decoder.getClass().getName()).append("\t");
                                info.append("url: ").append(request.getRequestUrl()).append("\t");
                                info.append("urlKey: ").append(urlKey).append("\n");

                                for (HealthSender sender : healthSenders) {
                                    sender.report(HealthSender.HEALTH_TYPE_OOM, info.toString());
                                }
                            }
                            throw e;
                        } finally {
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

                if (drawable != null) {
                    result.drawable = drawable;
                    result.bitmapBytes = bitmapBytes;
                    success = true;
                }
            }

            if (success) {
                downloadMsg.what = RESPONSE_DOWNLOAD_OK;
                result.errorDescription = null;
            } else {
                downloadMsg.what = RESPONSE_DOWNLOAD_FAIL;
                result.drawable = null;
                result.bitmapBytes = null;
                result.errorDescription = response.getErrorDescription();
            }
            result.url = request.getRequestUrl();
            result.urlKey = urlKey;

            downloadMsg.obj = result;
            // Shared state is only changed in MessageHandler2, on the main looper.
            handler.sendMessage(downloadMsg);
        }
    }

    /**
     * For each finished download on the main thread: caches a new drawable, drops the key from
     * both in-flight maps, then either applies the image to each waiting view or clears that
     * view's tags and reports the error.
     */
    class MessageHandler2 implements Handler.Callback {
        @SuppressLint("NewApi")
        @Override
        public boolean handleMessage(Message msg) {
            DownloadResult result = (DownloadResult) msg.obj;
            List<View> views = downloadingViews.get(result.urlKey);
            // Done before applying so the views read the cache's copy; an existing entry for the
            // key is kept as it is.
            if (result.drawable != null && !imageCache.isCached(result.urlKey)) {
                imageCache.put(result.urlKey, result.drawable, result.bitmapBytes);
            }
            // image download completed,remove;
            downloadingViews.remove(result.urlKey);
            downloadingRequests.remove(result.urlKey);

            if (views != null) {
                if (msg.what == RESPONSE_DOWNLOAD_OK && result.drawable != null) {
                    for (View view : views) {
                        BitmapDrawable drawable = null;
                        // only views of the last resumed activity get the cached drawable
                        if (view.getContext() == activity) {
                            drawable = imageCache.getDrawable(result.urlKey);
                        }

                        // The foreground key tag decides the side, so a view waiting on this key
                        // for both sides gets only the foreground applied.
                        if (result.urlKey.equals(view.getTag(VIEW_DATATAG_ASSERT_URLKEY))) {
                            applyImageDrawable(drawable, view, result.url, result.urlKey);
                        } else {
                            applyBackgroundDrawable(drawable, view, result.url, result.urlKey);
                        }

                        RequestListener listener = requestListeners.get(activityKey(view.getContext()));
                        if (listener != null) {
                            // After applying, the listener gets state code 3; failures go to the
                            // error callback instead.
                            listener.onRequestStateListener(view, 3);
                        } else {
                            defaultRequestListener.onRequestStateListener(view, 3);
                        }
                    }
                } else {
                    for (View view : views) {
                        // Both tags are cleared so that a later updateImage with the same url is
                        // not stopped by the same-key check and starts a new download.
                        if (result.urlKey.equals(view.getTag(VIEW_DATATAG_ASSERT_URLKEY))) {
                            view.setTag(VIEW_DATATAG_ASSERT_URLKEY, null);
                            view.setTag(VIEW_DATATAG_IMG_DRAWABLE, null);
                        } else {
                            view.setTag(VIEW_DATATAG_BACKGROUNDREQUEST_URLKEY, null);
                            view.setTag(VIEW_DATATAG_BACKGROUND_DRAWABLE, null);
                        }
                        RequestListener listener = requestListeners.get(activityKey(view.getContext()));
                        if (listener != null) {
                            listener.onRequestErrorListener(view, result.errorDescription);
                        } else {
                            defaultRequestListener.onRequestErrorListener(view, result.errorDescription);
                        }
                    }
                }
            }
            // Drops the drawable reference held by the message's result object.
            result.drawable = null;

            return false;
        }
    }

    /**
     * Pauses a list's request group while it scrolls and resumes it 100 ms after the last
     * throttled scroll event.
     */
    class ScrollListener extends ScrollListenerHooker.OnScrollHookListener {
        private long lastScrollTime = 0;
        private String name = null;
        /**
         * Reads name when it runs, so it resumes the list seen at the last throttled event.
         */
        private Runnable runnable = new Runnable() {

            @Override
            public void run() {
                Request request = (Request) Doraemon.getArtifact("REQUEST");
                request.addReqest2Group(name);
                request.resumeGroupRequest();
            }
        };

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            long current = System.currentTimeMillis();
            // At most one pause per 50 ms, and each one reschedules the resume: events at 0, 60
            // and 120 ms leave the resume at 220 ms, while an event at 30 ms is skipped and the
            // resume stays at 100 ms.
            if (current - lastScrollTime > 50) {
                name = listViewKey(view);
                Request request = (Request) Doraemon.getArtifact("REQUEST");
                request.addReqest2Group(name);
                request.pauseGroupRequset();

                handler.removeCallbacks(runnable);
                handler.postDelayed(runnable, 100);

                lastScrollTime = current;
            }
            super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            super.onScrollStateChanged(view, scrollState);
        }
    }

    /**
     * Does the bookkeeping once per view: the first call stores the parent (lvParent, else the
     * context) and adds the view to its activity's list; later calls keep that first parent even
     * if lvParent changes.
     */
    private void trackView(View view, AbsListView lvParent) {
        Context context = view.getContext();
        Object parent = view.getTag(VIEW_DATATAG_LISTVIEW);
        if (parent == null) {
            parent = lvParent != null ? lvParent : context;
            view.setTag(VIEW_DATATAG_LISTVIEW, parent);

            String activityString = activityKey(context);
            List<View> views = viewsByActivity.get(activityString);
            if (views == null) {
                views = new ArrayList<View>();
                viewsByActivity.put(activityString, views);
            }
            views.add(view);

        }

        // Each list gets at most one ScrollListener, checked by class, and its key is recorded
        // once under the activity.
        if (parent instanceof AbsListView) {
            if (!ScrollListenerHooker.examHookedbyClass((AbsListView) parent, ScrollListener.class)) {
                ScrollListenerHooker.hookScrollListener((AbsListView) parent, new ScrollListener());
                String activityStr = activityKey(context);
                List<String> listviews = listViewKeysByActivity.get(activityStr);

                if (listviews == null) {
                    listviews = new ArrayList<String>();
                    listViewKeysByActivity.put(activityStr, listviews);
                }

                String listViewStr = listViewKey((AbsListView) parent);
                if (!listviews.contains(listViewStr)) {
                    listviews.add(listViewStr);
                }
            }
        }
    }

    /**
     * Class name followed by hashCode, e.g. class a.B with hash 1234 gives "a.B1234"; used as map
     * key and as a request group name.
     */
    private String activityKey(Context context) {
        return context.getClass().getName() + context.hashCode();
    }

    /**
     * Decimal hashCode string, used for fastScrollViews, listViewKeysByActivity and request group
     * names.
     */
    private String listViewKey(AbsListView view) {
        return String.valueOf(view.hashCode());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    /**
     * Records the activity, redraws its tracked views, resumes its lists' groups and its own
     * group, cancels a pending trim, and marks it resumed.
     */
    @Override
    public final void onActivityResumed(Activity activity) {
        this.activity = activity;
        String activityString = activityKey(activity);
        List<View> views = viewsByActivity.get(activityString);
        if (views != null) {
            for (View view : views) {
                // isHardwareAccelerated needs API 11, so only accelerated views on such versions
                // are invalidated.
                if (Build.VERSION.SDK_INT >= 11 && view.isHardwareAccelerated()) {
                    view.invalidate();
                }
            }
        }

        List<String> listViews = listViewKeysByActivity.get(activityString);
        if (listViews != null) {
            Request request = null;
            for (String listKey : listViews) {
                request = (Request) Doraemon.getArtifact("REQUEST");
                request.addReqest2Group(listKey);
                request.resumeGroupRequest();
            }
        }

        Request request = (Request) Doraemon.getArtifact("REQUEST");
        request.addReqest2Group(activityString);
        request.resumeGroupRequest();

        // Resuming within 10 seconds of the last stop cancels the scheduled trim.
        handler.removeCallbacks(trimRunnable);
        if (!resumedActivities.contains(activityString)) {
            resumedActivities.add(activityString);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    /**
     * Runs only when no activity has been resumed for 10 seconds, as scheduled by
     * onActivityStopped.
     */
    private Runnable trimRunnable = new Runnable() {

        @Override
        public void run() {
            DoraemonLog.d(TAG, "run mBGRunnable");
            imageCache.onEnterBackground();
        }
    };

    /**
     * Releases the RecyclingDrawables shown by the activity's views, pauses its list and activity
     * groups, and schedules trimRunnable once no activity stays resumed.
     */
    @Override
    public final void onActivityStopped(Activity activity) {
        String activityString = activityKey(activity);
        List<View> views = viewsByActivity.get(activityString);
        if (views != null) {
            Drawable drawable = null;
            for (View view : views) {
                drawable = view.getBackground();
                if (drawable != null && drawable instanceof RecyclingDrawable) ((RecyclingDrawable) drawable).release();
                if (view instanceof ImageView) {
                    drawable = ((ImageView) view).getDrawable();
                    if (drawable != null && drawable instanceof RecyclingDrawable) ((RecyclingDrawable) drawable).release();
                }
            }
        }

        List<String> listViews = listViewKeysByActivity.get(activityString);
        if (listViews != null) {
            Request request = null;
            for (String listKey : listViews) {
                request = (Request) Doraemon.getArtifact("REQUEST");
                request.addReqest2Group(listKey);
                request.pauseGroupRequset();
            }
        }

        Request request = (Request) Doraemon.getArtifact("REQUEST");
        request.addReqest2Group(activityString);
        request.pauseGroupRequset();

        handler.removeCallbacks(trimRunnable);
        resumedActivities.remove(activityString);
        DoraemonLog.d(TAG, activityString + " onStop. mResumeActivitys.size=" + resumedActivities.size());
        if (resumedActivities.size() == 0) {
            // 10 * 1000 is 10000 ms; an earlier pending trim was removed above, so only one is
            // queued.
            handler.postDelayed(trimRunnable, 10 * 1000l);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    /**
     * Drops the activity's parser, decoder and listener, unbinds every tracked view and clears its
     * four binding tags, cancels its list and activity groups with true, and forgets its
     * registrations.
     */
    @Override
    public final void onActivityDestroyed(Activity activity) {
        String activityString = activityKey(activity);
        urlParsers.remove(activityString);
        decoders.remove(activityString);
        requestListeners.remove(activityString);

        List<View> views = viewsByActivity.get(activityString);
        if (views != null) {
            for (View view : views) {
                // Releasing first means a pending request loses this view as a waiter and is
                // cancelled if no view remains.
                Object binded = view.getTag(VIEW_DATATAG_BACKGROUND_DRAWABLE);
                releaseBinded(binded, view);
                if (Build.VERSION.SDK_INT >= 16) {
                    view.setBackground(null);
                } else {
                    view.setBackgroundDrawable(null);
                }

                // The foreground binding is released only for ImageViews, the only views given
                // one.
                if (view instanceof ImageView) {
                    binded = view.getTag(VIEW_DATATAG_IMG_DRAWABLE);
                    releaseBinded(binded, view);
                    ((ImageView) view).setImageDrawable(null);
                }

                view.setTag(VIEW_DATATAG_BACKGROUND_DRAWABLE, null);
                view.setTag(VIEW_DATATAG_IMG_DRAWABLE, null);
                view.setTag(VIEW_DATATAG_ASSERT_URLKEY, null);
                view.setTag(VIEW_DATATAG_BACKGROUNDREQUEST_URLKEY, null);
            }
        }
        List<String> listViews = listViewKeysByActivity.get(activityString);
        if (listViews != null) {
            Request request = null;
            for (String listKey : listViews) {
                request = (Request) Doraemon.getArtifact("REQUEST");
                request.addReqest2Group(listKey);
                request.cancelGroupRequest(true);
            }

        }

        Request request = (Request) Doraemon.getArtifact("REQUEST");
        request.addReqest2Group(activityString);
        request.cancelGroupRequest(true);

        listViewKeysByActivity.remove(activityString);
        viewsByActivity.remove(activityString);
        // Only the fast-scroll entries for this activity's lists are removed.
        if (listViews != null) {
            // listViews was read before its map entry was removed, so it still names this
            // activity's lists here.
            fastScrollViews.removeAll(listViews);
        }
    }

    /**
     * Puts a decoded drawable in memory with no bytes entry.
     */
    protected void cacheDrawable(String key, BitmapDrawable drawable) {
        imageCache.put(key, drawable, null);
    }

    protected BitmapDrawable getCachedDrawable(String key) {
        return imageCache.getDrawable(key);
    }

    /**
     * Text after the last dot, or null with no dot: "x/a.png" gives "png", and "a.png?w=1" gives
     * "png?w=1".
     */
    private String getUrlSuffix(String url) {
        String suffix = null;
        int index = url.lastIndexOf('.');
        if (index != -1) {
            suffix = url.substring(index + 1, url.length());
        }
        return suffix;
    }

    /**
     * Walks up the parent chain until it meets parent or runs out; a detached view has no parent
     * and gives false.
     */
    private boolean isDescendant(View child,View parent){
        boolean found=false;
        ViewParent ancestor=child.getParent();
        while(ancestor!=null){
            if(ancestor==parent){
                found=true;
                break;
            }
            ancestor=ancestor.getParent();
        }
        return found;
    }

    /**
     * Logs every bound RecyclingDrawable not yet recycled, grouped by activity key, and releases
     * it when the view has left its list or is GONE; views parented by a Context are logged but
     * never released. Returns the collected lines.
     */
    protected String collectLeakInfo() {
        Set<Map.Entry<String, List<View>>> activitys = viewsByActivity.entrySet();
        List<String> leakLog = new ArrayList<String>();
        StringBuilder leakStrBuilder = new StringBuilder();

        for (Map.Entry<String, List<View>> activity : activitys) {
            List<View> views = activity.getValue();
            for (View view : views) {
                boolean needUnbind=false;
                Object parent = view.getTag(VIEW_DATATAG_LISTVIEW);
                if (parent != null && parent instanceof AbsListView) {
                    if(!isDescendant(view,(View)parent)){
                      needUnbind=true;
                    }else{
                        if(view.getVisibility()==View.GONE){
                            needUnbind=true;
                        }
                    }
                }
                Object bound = view.getTag(VIEW_DATATAG_IMG_DRAWABLE);
                if (bound instanceof RecyclingDrawable && !((RecyclingDrawable) bound).isRecycled()) {
                    leakLog.add("leak drawable, memory size: " + ((RecyclingDrawable) bound).getMemorySize() + " url: " + ((RecyclingDrawable) bound).getUrl() + " view: " + view.hashCode());
                    if(needUnbind){
                        ((RecyclingDrawable) bound).release();
                    }
                }
                bound = view.getTag(VIEW_DATATAG_BACKGROUND_DRAWABLE);
                if (bound instanceof RecyclingDrawable && !((RecyclingDrawable) bound).isRecycled()) {
                    leakLog.add("leak background, memory size: " + ((RecyclingDrawable) bound).getMemorySize() + " url: " + ((RecyclingDrawable) bound).getUrl() + " view: " + view.hashCode());
                    if(needUnbind){
                        ((RecyclingDrawable) bound).release();
                    }
                }
            }

            if (leakLog.size() > 0) {
                DoraemonLog.w("image_memory_state","Activity :" + activity.getKey());
                leakStrBuilder.append("Activity :" + activity.getKey() + "\n");

                for (String log : leakLog) {
                    DoraemonLog.w("image_memory_state",log);
                    leakStrBuilder.append(log + "\n");
                }
                leakLog.clear();
            }
            imageCache.clearAll();
        }
        return leakStrBuilder.toString();
    }

    /**
     * The view's current drawable goes to RecyclingDrawable.create only when it is not itself a
     * RecyclingDrawable; the previous binding is released before the new drawable is tagged and
     * shown.
     */
    private void applyImageDrawable(Drawable realDrawable, View view, String url, String key) {
        Drawable oldDrawable = ((ImageView) view).getDrawable();
        if(oldDrawable instanceof RecyclingDrawable){
            oldDrawable = null;
        }
        Drawable drawable = RecyclingDrawable.create(realDrawable,url, this,oldDrawable, view, key);
        Object binded = view.getTag(VIEW_DATATAG_IMG_DRAWABLE);
        releaseBinded(binded, view);
        view.setTag(VIEW_DATATAG_IMG_DRAWABLE, drawable);
        ((ImageView) view).setImageDrawable(drawable);
    }

    /**
     * Background version of applyImageDrawable, with the same release-before-bind order and the
     * API 16 setter split.
     */
    private void applyBackgroundDrawable(Drawable realDrawable, View view, String url, String key) {
        Drawable oldDrawable = view.getBackground();
        if(oldDrawable instanceof RecyclingDrawable){
            oldDrawable = null;
        }
        Drawable drawable = RecyclingDrawable.create(realDrawable,url, this,oldDrawable, view, key);
        Object binded = view.getTag(VIEW_DATATAG_BACKGROUND_DRAWABLE);
        releaseBinded(binded, view);
        if (Build.VERSION.SDK_INT >= 16) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
        view.setTag(VIEW_DATATAG_BACKGROUND_DRAWABLE, drawable);
    }

    /**
     * Calls collectLeakInfo when the cache reports its limit exceeded, for its release and
     * clearing side effects; the returned report is discarded.
     */
    class CacheSizeReporter implements MemoryListener{
        @Override
        public void onMemoryExceeded(long maxMemSize, long currentMemSize) {
            collectLeakInfo();
        }
    }

    /**
     * The image goes into memory only when it is non-null and its key is not cached. The disk
     * write below depends only on size: sourceData must be under 100 KB (102400 bytes). That write
     * runs on a worker thread.
     */
    @Override
    public void fillImage2Cache(Bitmap image, byte[] sourceData, String key, String fileSuffix) {
        if (image != null && !imageCache.isCached(key)) {
            BitmapBytes bitmapBytes = new BitmapBytes();
            bitmapBytes.key = key;
            bitmapBytes.contentType = fileSuffix;
            bitmapBytes.bytes = sourceData;
            imageCache.put(key, new BitmapDrawable(resources, image), bitmapBytes);
        }
        // sourceData must be non-null here; for example 50000 bytes is written to disk and 200000
        // is not.
        if(sourceData.length < 100 * 1024){
            com.alibaba.doraemon.threadpool.Thread writeCacheThread = (com.alibaba.doraemon.threadpool.Thread) Doraemon.getArtifact("THREAD");
            writeCacheThread.start(new Runnable(){
                @Override
                public void run() {
                    // A null suffix is written as an empty Content-Type value.
                    String fileSuffixTemp = "";
                    if(fileSuffix != null){
                        fileSuffixTemp = fileSuffix;
                    }
                    Cache diskCache = (Cache) Doraemon.getArtifact("IMAGECACHE");
                    Map<String,String> headers = new HashMap<String,String>();
                    headers.put("Content-Type",fileSuffixTemp);
                    byte[] headerBytes = CommonUtils.map2JSONString(headers).getBytes();
                    // The suffix is stored as Content-Type, the same suffix-for-type fallback
                    // DownloadReceiver uses when a header is empty.
                    diskCache.write(key, sourceData, headerBytes);
                }
            });

        }
    }

    /**
     * Assigned once in the constructor and used by every path above.
     */
    private ImageMemoryCache imageCache;
    private Handler handler;
    private ImageCacheClient cacheClient;
    private DownloadReceiver responseReceiver;
    private Resources resources;
}
