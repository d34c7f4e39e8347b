/*
 * Stand-in for the AMap location SDK (com.amap.api.location), which can't be had here: the
 * listener LocationManagerProxy reports to.
 */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
	void onLocationChanged(AMapLocation location);
}
