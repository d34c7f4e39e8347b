/*
 * Wraps a single ImageCache that fetches http and https images and returns each one either at
 * once, when getImage finds it ready, or later through onImageLoaded. onImageLoaded matches the
 * cache's request ID to the callback stored for it. mcallbackMap links the two paths: an entry
 * lasts from the request until its image is delivered or the load throws.
 */
package com.alrotro.common_utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.URLUtil;

import edu.mit.mobile.android.imagecache.ImageCache;

import java.util.HashMap;

public class CacheService implements ImageCache.OnImageLoadListener {

	private static CacheService mInstance = null;
	private Context mcontext = null;

	private ImageCache mcache = null;

	private HashMap<Integer, CacheServiceCallBack> mcallbackMap = null;

	public interface CacheServiceCallBack {
		public void loadImageCallBack(String url, Drawable icon);
	}

	private CacheService(Context context) {
		mcontext = context;

		/*
		 * Register an image cache to hold bitmaps and avoid re-downloading
		 * images on multiple network requests.
		 */
		mcache = new ImageCache(context, Bitmap.CompressFormat.PNG, 100);

		// 1024 * 1024 * 20 = 20,971,520 bytes, i.e. 20 MiB.
		mcache.setCacheMaxSize(1024 * 1024 * 20);

		// get notified when an image has been loaded
		mcache.registerOnImageLoadListener(this);

		mcallbackMap = new HashMap<Integer, CacheServiceCallBack>();
	}

	/**
	 * Lazy and unsynchronized; it takes its context from GlobalConfigure, so it only works after
	 * that Application's onCreate has stored its instance.
	 */
	public static CacheService getInstance() {

		if (mInstance == null) {
			Context c = GlobalConfigure.getInstance();
			mInstance = new CacheService(c);
		}

		return mInstance;
	}

	public Drawable getImage(String url, int width, int height,
			CacheServiceCallBack callback) {
		Drawable icon = null;

		// Non-web URLs return null without ever reaching the callback.
		if (!URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url))
			return null;

		int id = mcache.getNewID();
		try {

			// The callback is stored before loadImage so that a completion reported for this ID
			// can find it. When the image comes back at once, it is removed again so the callback
			// does not fire for a result the caller already has.
			mcallbackMap.put(id, callback);

			icon = mcache.loadImage(id, Uri.parse(url), width,
					height);
			if (icon != null)
				mcallbackMap.remove(id);

		} catch (Exception e) {
			Log.e("CacheService", "Failed to load image: " + url, e);
			// The caller waits for its callback, so the failure is delivered as a null image.
			final CacheServiceCallBack failed = mcallbackMap.remove(id);
			final String failedUrl = url;
			if (failed != null) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						failed.loadImageCallBack(failedUrl, null);
					}
				});
			}
			icon = null;
		}

		return icon;
	}

	@Override
	public void onImageLoaded(int id, Uri uri, Drawable icon) {
		// IDs with no stored callback, such as ones already answered, are ignored.
		CacheServiceCallBack callback = mcallbackMap.get(id);
		if (callback != null) {
			callback.loadImageCallBack(uri.toString(), icon);
			mcallbackMap.remove(id);
		}

	}

}
