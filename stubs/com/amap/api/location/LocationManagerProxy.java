/*
 * Stand-in for the AMap location SDK (com.amap.api.location), which can't be had here. It locates
 * nothing: a request is answered once, on the main thread, with the place the setting
 * standin.location gives as "province|city|adCode|cityCode|latitude|longitude" (default: Hangzhou);
 * an empty setting answers with a failed fix.
 */
package com.amap.api.location;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationManagerProxy {
	/** Setting: the place every fix reports. */
	public static final String LOCATION_PROPERTY = "standin.location";
	public static final String DEFAULT_LOCATION = "浙江省|杭州市|330100|0571|30.274|120.155";

	private final Handler mhandler = new Handler(Looper.getMainLooper());
	private final List<AMapLocationListener> mlisteners = new ArrayList<AMapLocationListener>();

	private LocationManagerProxy() {
	}

	public static LocationManagerProxy getInstance(Activity activity) {
		return new LocationManagerProxy();
	}

	/** One fix for the listener; minTime and minDistance don't matter to a place that stays. */
	public void requestLocationData(String provider, long minTime, float minDistance,
			final AMapLocationListener listener) {
		final AMapLocation location = locate(provider);
		synchronized (mlisteners) {
			mlisteners.add(listener);
		}
		mhandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (mlisteners) {
					if (!mlisteners.remove(listener))
						return;
				}
				listener.onLocationChanged(location);
			}
		});
	}

	private static AMapLocation locate(String provider) {
		AMapLocation location = new AMapLocation(provider);
		String[] parts = System.getProperty(LOCATION_PROPERTY, DEFAULT_LOCATION).split("\\|");
		if (parts.length < 4) {
			location.setAMapException(new AMapLocException(33, "no location fix"));
			return location;
		}
		location.setProvince(parts[0]);
		location.setCity(parts[1]);
		location.setAdCode(parts[2]);
		location.setCityCode(parts[3]);
		if (parts.length >= 6) {
			location.setLatitude(Double.parseDouble(parts[4]));
			location.setLongitude(Double.parseDouble(parts[5]));
		}
		location.setTime(System.currentTimeMillis());
		return location;
	}

	public void removeUpdates(AMapLocationListener listener) {
		synchronized (mlisteners) {
			mlisteners.remove(listener);
		}
	}

	public void destory() {
		synchronized (mlisteners) {
			mlisteners.clear();
		}
	}
}
