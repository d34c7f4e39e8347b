/*
 * Holds decoded bitmaps and, separately, their encoded bytes in memory, each within its own byte
 * budget. Each tier pairs a HashMap for lookup with a list ordered from oldest to most recently
 * used: hits move to the end, and eviction walks from the front. Bitmap entries carry a use count.
 * getDrawable raises it, and a later put with the same key lowers it. Only entries at zero are
 * evicted; their bitmap is recycled and the wrapper is pooled. Budgets come from the device memory
 * class and are trimmed further on low memory or in the background.
 */
package image;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.doraemon.DoraemonLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ImageMemoryCache {

	/**
	 * size decides whether the entry is cacheable. Budget accounting uses bytes.length instead.
	 */
	public static class BitmapBytes {
		public byte[] bytes;
		public long size;
		public String key;
		public String contentType;
	}

	private Map<String, BitmapReference> referenceMap;
	private List<BitmapReference> referenceList;
	/**
	 * Sum of byteSize over the bitmap entries in the map, compared with maxMemory after each
	 * insert.
	 */
	private long memoryOccupied;
	private long maxMemory;
	
	/**
	 * Head of a singly linked free list threaded through nextRecycled. recycledCount is its
	 * length, capped at MAX_POOL_SIZE.
	 */
	private BitmapReference recycledReference;
	private int recycledCount;
	private final int MAX_POOL_SIZE = 50;
	
	private MemoryListener listener;

	private boolean bytesCacheEnabled;
	private long bytesOccupied;
	private long maxBytesMemory;
	/**
	 * Target for both tiers in onEnterBackground, and for bytes under low memory. Reset to half of
	 * maxBytesMemory once the memory class is known.
	 */
	private long trimThreshold;
	/**
	 * Encoded images whose size is not below this never enter the bytes tier. It drops to 90000 on
	 * slower CPUs.
	 */
	private long maxCacheableSize;
	private long fastScrollMaxSize;


	private Map<String, BitmapBytes> bytesEntryMap;
	private List<BitmapBytes> bytesEntryList;

	@SuppressLint("NewApi")
	public ImageMemoryCache(Context context) {
		referenceMap = new HashMap<String, BitmapReference>();
		referenceList = new ArrayList<BitmapReference>();
		memoryOccupied = 0;
		maxMemory = 1024 * 1024 * 10;
		recycledReference = null;
		recycledCount = 0;
		
		bytesCacheEnabled = true;
		bytesOccupied = 0;
		maxBytesMemory = 1024 * 1024 * 5;
		trimThreshold = 1024 * 1024 * 2;
		maxCacheableSize = 640 * 1000;
		fastScrollMaxSize = 90 * 1000;
		bytesEntryMap = new HashMap<String, BitmapBytes>();
		bytesEntryList = new ArrayList<BitmapBytes>();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			((Application) context.getApplicationContext()).registerComponentCallbacks(new LowMemoryListener());
		}

		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am != null) {
			int memClass = am.getMemoryClass();
			if (memClass != 0) {
				// Memory class is in megabytes. A class of 48 gives 48*1024*256 = 12 MiB (a
				// quarter) for bitmaps and 6 MiB (an eighth) for bytes.
				maxMemory = memClass * 1024 * 256;// 使用 1/4 内存
				maxBytesMemory = memClass * 1024 * 128;// 使用 1/8 内存
			}

			// Clamped to 4–20 MiB. For example, class 128 would give 32 MiB and is cut to 20 MiB.
			maxMemory = maxMemory > (1024 * 1024 * 20) ? (1024 * 1024 * 20) : maxMemory;
			maxMemory = maxMemory < (1024 * 1024 * 4) ? (1024 * 1024 * 4) : maxMemory;

			// The bytes budget is clamped to 2–10 MiB.
			maxBytesMemory = maxBytesMemory > (1024 * 1024 * 10) ? (1024 * 1024 * 10) : maxBytesMemory;
			maxBytesMemory = maxBytesMemory < (1024 * 1024 * 2) ? (1024 * 1024 * 2) : maxBytesMemory;

			
			trimThreshold = maxBytesMemory / 2;
			//根据cpu HZ判断低端机型直接修改缓存阈值
			long cpuHZ = 0;
			String hzString = readCpuMaxFreq();
			if(!TextUtils.isEmpty(hzString)) {
				cpuHZ = Long.parseLong(hzString);
			}
			DoraemonLog.d("ImageMemoryCache", "cpu HZ =>>>>>" + cpuHZ);
			// The sysfs value is in kHz, so 1500000 is 1.5 GHz. An unreadable value leaves cpuHZ
			// at 0, which also takes this path.
			if(cpuHZ <= 1500000L) {
				maxCacheableSize = 90 * 1000;
			}
			
			DoraemonLog.d("ImageMemoryCache", "using memory mMaxMemory=" + (maxMemory / 1024 / 1024) + "M");
			DoraemonLog.d("ImageMemoryCache", "using memory mMaxMemory2=" + (maxBytesMemory / 1024 / 1024) + "M");
		}
	}
	
	public BitmapDrawable getDrawable(String key) {
		BitmapReference reference = referenceMap.get(key);

		// A hit counts as one more user and moves to the list end, so eviction, which walks from
		// the front, reaches it last.
		if (reference != null && !reference.recycled) {
			reference.mCount++;
			if (referenceList.remove(reference)) {
				referenceList.add(reference);
			}
			return reference.drawable;
		}

		// A recycled wrapper still in the map is dropped here, so later lookups miss cleanly.
		if (reference != null) {
			referenceMap.remove(key);
			referenceList.remove(reference);
		}
		return null;
	}

	public BitmapBytes getBitmapBytes(String key) {
		BitmapBytes tmpBitmapBytes = bytesEntryMap.get(key);
		// Only the order changes. A bytes entry has no use count, so it can be evicted while a
		// caller still holds it.
		if (tmpBitmapBytes != null && bytesEntryList.remove(tmpBitmapBytes)) {
			bytesEntryList.add(tmpBitmapBytes);
		}

		return tmpBitmapBytes;
	}

	public void put(String key, BitmapDrawable bitmapDrawable, BitmapBytes bitmapBytes) {
		BitmapReference reference = referenceMap.get(key);

		// An existing key is never replaced. The call releases one use taken by getDrawable, and
		// the new drawable and bytes are ignored.
		if (reference != null) {
			if (!reference.recycled && reference.mCount > 0) {
				reference.mCount--;
				if (reference.mCount == 0) {
					reference.drawable.unscheduleSelf(null);
				}
			} else if (reference.recycled) {
				referenceMap.remove(key);
				referenceList.remove(reference);
			}
		} else {
			// A bitmap that is already recycled is refused, and nothing is cached for the key.
			if (bitmapDrawable.getBitmap().isRecycled()) {
				DoraemonLog.w("ImageMagician", "add a recycled bitmap" + key);
				return;
			}

			BitmapReference bitmapReference = obtainReference(key, bitmapDrawable);

			memoryOccupied += bitmapReference.byteSize;

			// Eviction runs before the new entry joins the list, so it cannot evict the entry
			// being inserted.
			if (memoryOccupied > maxMemory) {
				evictMemory(false);
			}

			referenceMap.put(key, bitmapReference);
			referenceList.add(bitmapReference);
			// Bytes are kept only for a new bitmap key whose size is strictly below
			// maxCacheableSize. They never overwrite an existing bytes entry.
			if(bytesCacheEnabled && bitmapBytes != null && bitmapBytes.size < maxCacheableSize) {
				BitmapBytes tmpBitmapBytes = bytesEntryMap.get(key);
				if(tmpBitmapBytes == null) {
					bytesEntryMap.put(key, bitmapBytes);
					bytesEntryList.add(bitmapBytes);
					bytesOccupied += bitmapBytes.bytes.length;
					
					// Runs after the append, so older bytes entries are removed first.
					evictBytes(false);
				}
			}
		}
	}

	public boolean isCached(String key) {
		BitmapReference reference = referenceMap.get(key);
		// Unlike getDrawable, this changes neither the use count nor the order.
		if (reference != null && !reference.recycled) {
			return true;
		}

		if (reference != null) {
			referenceMap.remove(key);
			referenceList.remove(reference);
		}

		return false;
	}

	public boolean hasBytes(String key, boolean isFastScroll) {
		BitmapBytes tmpBitmapBytes =  bytesEntryMap.get(key);
		// With fastScrollMaxSize at 90000, a 120000-byte entry reports false during a fast scroll
		// and true otherwise.
		return tmpBitmapBytes != null && !(isFastScroll && tmpBitmapBytes.size > fastScrollMaxSize);
	}
	
	public void onEnterBackground() {
		Iterator<BitmapReference> it = referenceList.iterator();

		// Walks oldest first and skips entries in use until bitmap memory drops below
		// trimThreshold. Each removed wrapper is cleared and pooled after its bitmap is recycled.
		while (it.hasNext() && memoryOccupied >= trimThreshold) {
			BitmapReference mBitmapRef = it.next();
			if (mBitmapRef.mCount == 0) {
				memoryOccupied -= mBitmapRef.byteSize;

				it.remove();
				referenceMap.remove(mBitmapRef.key);

				mBitmapRef.recycled = true;
				mBitmapRef.drawable.getBitmap().recycle();
				mBitmapRef.drawable = null;
				mBitmapRef.key = null;
				mBitmapRef.byteSize = 0;
				mBitmapRef.nextRecycled = null;
				recycleReference(mBitmapRef);
			}

			DoraemonLog.d("ImageMemoryCache", "enterBackground mMemeoryOccupy=" + memoryOccupied);
		}
		
		
		Iterator<BitmapBytes> it2 = bytesEntryList.iterator();

		// Bytes entries have no use count, so they are removed in order until the total is below
		// the threshold.
		while (it2.hasNext() && bytesOccupied >= trimThreshold) {
			BitmapBytes bitmapBytes =  it2.next();

			bytesOccupied -= bitmapBytes.bytes.length;

			it2.remove();
			bytesEntryMap.remove(bitmapBytes.key);

			DoraemonLog.d("ImageMemoryCache", "enterBackground mMemeoryOccupy2=" + bytesOccupied);
		}
	}

	class LowMemoryListener implements ComponentCallbacks {
		@Override
		public void onConfigurationChanged(Configuration newConfig) {
		}

		@Override
		public void onLowMemory() {
			// With lowMemory set, evictMemory ignores maxMemory and recycles every unused bitmap,
			// while bytes are cut to trimThreshold.
			evictMemory(true);
			evictBytes(true);
		}

	}

	public void clearAll() {
		Iterator<BitmapReference> it = referenceList.iterator();

		while (it.hasNext()) {
			BitmapReference mBitmapRef = it.next();
			// Bitmaps still in use survive clearAll, but every bytes entry is dropped.
			if (mBitmapRef.mCount != 0) {
				continue;
			}

			memoryOccupied -= mBitmapRef.byteSize;

			it.remove();
			referenceMap.remove(mBitmapRef.key);

			mBitmapRef.recycled = true;
			mBitmapRef.drawable.getBitmap().recycle();
			mBitmapRef.key = null;
			mBitmapRef.byteSize = 0;
			mBitmapRef.nextRecycled = null;
			recycleReference(mBitmapRef);
		}
		
		Iterator<BitmapBytes> it2 = bytesEntryList.iterator();

		while (it2.hasNext()) {
			BitmapBytes bitmapBytes =  it2.next();

			bytesOccupied -= bitmapBytes.bytes.length;
			it2.remove();
			bytesEntryMap.remove(bitmapBytes.key);
		}
	}
	
	public String collectMemInfo() {
		String s = "\r\rMemory1 size: " + memoryOccupied + "\r" + "maxSize: " + maxMemory;
		String s1 = "\r\rMemory2 size: " + bytesOccupied + "\r" + "maxSize: "  + maxBytesMemory + "\n";
		
		return s + s1;
	}

	private void evictMemory(boolean lowMemory) {
		Iterator<ImageMemoryCache.BitmapReference> it = referenceList.iterator();

		while (it.hasNext()) {
			// The check comes before next(). With lowMemory false, the walk stops once usage is
			// below maxMemory; with true, it visits the whole list.
			if (memoryOccupied < maxMemory && !lowMemory)
				break;

			BitmapReference mBitmapRef = it.next();
			if (mBitmapRef.mCount != 0) {
				continue;
			}

			memoryOccupied -= mBitmapRef.byteSize;

			it.remove();
			referenceMap.remove(mBitmapRef.key);

			mBitmapRef.recycled = true;
			mBitmapRef.drawable.getBitmap().recycle();
			mBitmapRef.drawable = null;
			mBitmapRef.key = null;
			mBitmapRef.byteSize = 0;
			mBitmapRef.nextRecycled = null;
			recycleReference(mBitmapRef);
		}

		// If in-use entries keep usage above the budget, the listener gets the limit and the
		// current total.
		if (listener != null && memoryOccupied > maxMemory) {
			listener.onMemoryExceeded(maxMemory, memoryOccupied);
		}
	}
	
	/**
	 * The limit is maxBytesMemory, or trimThreshold under low memory. Oldest entries go first.
	 */
	private void evictBytes(boolean lowMemory) {
		long threshold = maxBytesMemory;
		if(lowMemory) {
			threshold = trimThreshold;
		}
		Iterator<BitmapBytes> it = bytesEntryList.iterator();
		while (it.hasNext()) {
			// Checked before each removal. For example, with a 2 MiB threshold and 2.5 MiB held,
			// removing one 600 KB entry ends the loop.
			if (bytesOccupied < threshold)
				break;

			BitmapBytes bitmapBytes =  it.next();

			bytesOccupied -= bitmapBytes.bytes.length;
			it.remove();
			bytesEntryMap.remove(bitmapBytes.key);
		}
	}

	public void setListener(MemoryListener listener) {
		this.listener = listener;
	}

	/**
	 * Obtains an instance of BitmapReference from the pool if available.
	 * If the pool is empty, a new instance is created.
	 * 
	 * @param key the cache key of the reference
	 * @param bitmapDrawable the drawable to associate with the reference
	 * @return the bound reference
	 */
	private BitmapReference obtainReference(String key, BitmapDrawable bitmapDrawable) {
		BitmapReference reused;
		
		if (recycledReference != null) {
			reused = recycledReference;
			recycledReference = reused.nextRecycled;
			
			reused.bind(key, bitmapDrawable);
			
			recycledCount--;
		} else {
			BitmapReference newReference = new BitmapReference();
			reused = newReference.bind(key, bitmapDrawable);
		}
		
		return reused;
	}
	
	/**
	 * Only the bare wrapper is pooled. Once 50 are held, extra wrappers are left to the garbage
	 * collector.
	 */
	private void recycleReference(BitmapReference mReference) {
		if (recycledCount < MAX_POOL_SIZE) {
			mReference.nextRecycled = recycledReference;
			recycledReference = mReference;
			
			recycledCount++;
		}
	}
	
	/**
	 * Runs cat on cpu0's cpuinfo_max_freq and returns the first line of its output, or an empty
	 * string if starting or reading the process throws IOException.
	 */
	private String readCpuMaxFreq() {
        ProcessBuilder cmd;
        StringBuilder stringBuilder = new StringBuilder();
        String result = "";
        try {
            String[] args = { "/system/bin/cat",
                    "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq" };
            cmd = new ProcessBuilder(args);
            Process process = cmd.start();
            InputStream in = process.getInputStream();
            try {
                byte[] re = new byte[24];
                int n;
                while ((n = in.read(re)) != -1) {
                	stringBuilder.append(new String(re, 0, n));
                }
            } finally {
                in.close();
                process.destroy();
            }
            result = stringBuilder.toString();
            int index = result.indexOf('\n');
            if(index == -1) {
            	index = result.length();
            }
    		result = result.substring(0, index);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return result;
    }

	@SuppressLint("NewApi")
	class BitmapReference {
		public BitmapDrawable drawable;
		public long byteSize;
		public String key;
		
		/**
		 * Number of getDrawable hits not yet released by put. Only entries at zero can be evicted.
		 */
		public int mCount;
		public boolean recycled;
		
		/**
		 * Link to the next pooled wrapper. It is cleared whenever the wrapper is bound to a
		 * bitmap.
		 */
		BitmapReference nextRecycled;
		
		public BitmapReference() {
			mCount = 0;
			recycled = false;
		}
		
		public BitmapReference bind(String key, BitmapDrawable d) {
			this.nextRecycled = null;
			this.mCount = 0;
			this.drawable = d;
			// getByteCount exists from API 12. Older releases compute the same figure as row bytes
			// times height, so a 100x100 ARGB_8888 bitmap gives 400 × 100 = 40000.
			if (Build.VERSION.SDK_INT >= 12) {
				this.byteSize = d.getBitmap().getByteCount();
			} else {
				this.byteSize = d.getBitmap().getRowBytes() * d.getBitmap().getHeight();
			}

			this.recycled = false;
			this.key = key;
			
			return this;
		}
	}
}
