/*
 * Stores cache entries on disk through a lazily created DiskCache, picking external storage or the
 * app's internal cache directory and sizing it from that volume's total capacity. Every public
 * operation first checks the volatile diskCache field and, if it is still null, calls the
 * synchronized initCache. The directory and factor setters therefore only take effect when called
 * before the first operation. When initialization fails, operations return null, false or 0, and
 * the next call tries again.
 */
package image;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.doraemon.cache.Cache;
import com.alibaba.doraemon.cache.CacheEntity;

import java.io.File;

/**
 * 实现的缓存服务。
 */

public class CacheImpl implements Cache {
	private final String TAG = "Cache";
	/**
	 * 应用的上下文
	 */
	private Context appContext;
	/**
	 * 本地磁盘缓存实现的框架
	 */
	private volatile DiskCache diskCache;
	/**
	 * 用户设置的缓存路径
	 */
	private String cacheDir = null;
	/**
	 * sdcard总空间中可供缓存的比值
	 */
	private float sdcardFactor = 1;
	/**
	 * app能够使用的缓存空间占总空间的比值
	 */
	private float appCacheFactor = 1;
	/**
	 * sdcard缓存空间计算用的除数
	 */
	private final int sdcardDivisor = 204;
	/**
	 * 应用内部缓存空间计算用的除数
	 */
	private final int appDivisor = 512;
	/**
	 * 最小的应用内部缓存空间
	 */
	private final int minAppCacheSize = 5 * 1024 * 1024;
	/**
	 * 最小的本地存储缓存空间
	 */
	private final int minSdcardCacheSize = 20 * 1024 * 1024;
	/**
	 * 默认的缓存文件名
	 */
	private final String cacheFileName = "chocolate.cache";

	/**
	 * Keeps only the application context, so the cache does not hold on to an activity.
	 */
	public CacheImpl(Context appContext) {
		this.appContext = appContext.getApplicationContext();
	}

	@Override
	public void setCacheDir(String cacheDir) {
		this.cacheDir = cacheDir;
	}

	@Override
	public void setSdcardFactor(float factor) {
		this.sdcardFactor = factor;
	}

	@Override
	public void setAppCacheFactor(float factor) {
		this.appCacheFactor = factor;
	}

	@Override
	public CacheEntity read(String key) {
		DiskCache.Entry cache = null;
		SimpleCacheEntity entity = null;
		// The unlocked null check skips the synchronized initCache once the cache exists;
		// initCache checks again under its lock so only one DiskCache is created.
		if (diskCache != null || initCache()) {
			cache = diskCache.get(key);
			if (cache != null) {
				entity = new SimpleCacheEntity(cache.data, cache.description);
			}

		}
		return entity;
	}

	@Override
	public boolean write(String key, byte[] value, byte[] description) {
		boolean result = false;
		if (diskCache != null || initCache()) {
			result = diskCache.write(key, value, description);
		}
		return result;
	}

	@Override
	public boolean remove(String key) {
		boolean result = false;
		if (diskCache != null || initCache()) {
			result = diskCache.remove(key);
		}
		return result;
	}

	@Override
	public long getCacheSize() {
		long size = 0;
		if (diskCache != null || initCache()) {
			size = diskCache.getCacheSize();
		}
		return size;
	}

	@Override
	public boolean clear() {
		boolean result = false;
		if (diskCache != null || initCache()) {
			result = diskCache.clear();
		}
		return result;
	}

	@Override
	public void close() {
		if (diskCache != null || initCache()) {
			diskCache.close();
		}
	}

	/**
	 * 初始化缓存，创建diskCache
	 * 
	 * @return diskCache是否可用
	 */
	private synchronized boolean initCache() {
		if (diskCache != null) {
			return true;
		}
		// An unset directory becomes empty so the File constructors below receive a non-null child
		// path.
		if (cacheDir == null) {
			cacheDir = "";
		}

		String sdcarddir = null;
		String state = Environment.getExternalStorageState();
		// Internal storage is used when external storage is not mounted or the sdcard factor is
		// zero; if appCacheFactor is also zero, no cache is created and initCache returns false.
		if (state == null || !state.equals(Environment.MEDIA_MOUNTED)
				|| sdcardFactor == 0) {
			if (appCacheFactor != 0 && appContext.getCacheDir() != null) {
				sdcarddir = appContext.getCacheDir().getAbsolutePath();
				StatFs statfs = new StatFs(sdcarddir);
				long totalSize = 0;
				if (android.os.Build.VERSION.SDK_INT >= 18) {
					totalSize = statfs.getBlockSizeLong()
							* statfs.getBlockCountLong();
				} else {
					// Older platforms return int block values, so one is widened to long before
					// multiplying, which keeps large volumes from overflowing.
					totalSize = (long) statfs.getBlockSize()
							* statfs.getBlockCount();
				}

				// Example: a 1,024,000,000-byte volume with factor 0.5 gives 1,024,000,000 × 0.5 /
				// 512 = 1,000,000 bytes, which is below minAppCacheSize, so the size becomes
				// 5,242,880.
				long cacheSize = (long) (totalSize * appCacheFactor / appDivisor);
				cacheSize = cacheSize > minAppCacheSize ? cacheSize
						: minAppCacheSize;
				Log.i(TAG, "app cache dir; size：" + cacheSize);
				File resolvCacheDir = new File(sdcarddir, cacheDir);
				resolvCacheDir = new File(
						resolveCacheFile(appContext,
								resolvCacheDir.getAbsolutePath(), cacheFileName));
				// DiskCache.create takes an int size, so the long is capped at Integer.MAX_VALUE
				// before the cast.
				diskCache = DiskCache.create(resolvCacheDir.getAbsolutePath(),
						(int) Math.min(cacheSize, Integer.MAX_VALUE));
			}
		} else {
			// On SDK 8 and later the app-specific external cache directory is preferred, with the
			// external storage root as the fallback when it is unavailable; older versions use the
			// root only.
			if (android.os.Build.VERSION.SDK_INT >= 8) {
				if (appContext.getExternalCacheDir() != null) {
					sdcarddir = appContext.getExternalCacheDir()
							.getAbsolutePath();
				}
				if (TextUtils.isEmpty(sdcarddir)) {
					sdcarddir = Environment.getExternalStorageDirectory()
							.getAbsolutePath();
				}
			} else {
				if (Environment.getExternalStorageDirectory() != null) {
					sdcarddir = Environment.getExternalStorageDirectory()
							.getAbsolutePath();
				}
			}
			StatFs statfs = new StatFs(sdcarddir);
			long totalSize = 0;
			if (android.os.Build.VERSION.SDK_INT >= 18) {
				totalSize = statfs.getBlockSizeLong()
						* statfs.getBlockCountLong();
			} else {
				totalSize = (long) statfs.getBlockSize()
						* statfs.getBlockCount();
			}

			// Example: a 1,020,000,000-byte volume with factor 1 gives 1,020,000,000 / 204 =
			// 5,000,000 bytes, which is under minSdcardCacheSize, so 20,971,520 bytes is used.
			long cacheSize = (long) (totalSize * sdcardFactor / sdcardDivisor);
			cacheSize = cacheSize > minSdcardCacheSize ? cacheSize
					: minSdcardCacheSize;
			Log.i(TAG, "sdcard dir; size：" + cacheSize);

			File file = new File(sdcarddir, cacheDir);
			String cacheFilePath = resolveCacheFile(appContext,
					file.getAbsolutePath(), cacheFileName);

			diskCache = DiskCache.create(cacheFilePath,
					(int) Math.min(cacheSize, Integer.MAX_VALUE));
		}
		return diskCache != null;
	}

	/**
	 * Builds the cache file path inside a subdirectory named after the current process, so each
	 * process of the app gets its own file. The process is found by matching this pid among the
	 * running app processes. If no match is found, the file sits directly in cacheDir.
	 */
	private String resolveCacheFile(Context context, String cacheDir,
			String cacheFileName) {
		int pid = android.os.Process.myPid();
		ActivityManager mActivityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
				.getRunningAppProcesses()) {
			if (appProcess.pid == pid) {
				File processDir = new File(cacheDir, appProcess.processName);
				File chocolateCacheFile = new File(processDir, cacheFileName);
				return chocolateCacheFile.getAbsolutePath();
			}
		}

		File chocolateCacheFile = new File(cacheDir, cacheFileName);
		return chocolateCacheFile.getAbsolutePath();
	}
}
