/*
 * Keeps the last known location text and its area and city codes in static fields shared by every
 * instance. The constructor seeds those fields from saved configuration, and AMap callbacks
 * refresh them once activate has started requests. setLocation accepts only a triple whose three
 * parts are all non-empty, so a partial result never overwrites earlier values. close writes the
 * current triple back to configuration so the next construction starts from it, and deactivate
 * stops updates and releases the proxy.
 */
package com.alrotro.common_utils;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;

public class LocationService implements AMapLocationListener {
    private LocationManagerProxy mlmp = null;
    private Activity mContext = null;

    private static String slocation = null;
    private static final String LOCATION = "location";
    private static String sadCode = null;
    private static final String ADCODE = "adcode";
    private static String scityCode = null;
    private static final String CITYCODE = "citycode";

    /**
     * Missing configuration entries become empty strings because setLocation calls isEmpty on each
     * argument; on a first run all three are empty, so the statics stay null.
     */
    public LocationService(Activity context) {
        mContext = context;
        // 先使用配置中保存的位置信息
        String tmpLocation = GlobalConfigure.getInstance().getConfigureService().getConfigure(LOCATION);
        if(tmpLocation == null) {
            tmpLocation = "";
        }
        String tmpAdCode = GlobalConfigure.getInstance().getConfigureService().getConfigure(ADCODE);
        if(tmpAdCode == null) {
            tmpAdCode = "";
        }
        String tmpCityCode = GlobalConfigure.getInstance().getConfigureService().getConfigure(CITYCODE);
        if (tmpCityCode == null) {
            tmpCityCode = "";
        }
        setLocation(tmpLocation,tmpAdCode,tmpCityCode);
    }

    /**
     * Only the first call creates the proxy and registers this listener; later calls do nothing
     * until deactivate sets mlmp back to null. Requests go to the "lbs" provider, which is the
     * only provider onLocationChanged accepts.
     */
    public void activate() {
        if(mlmp == null) {
            mlmp = LocationManagerProxy.getInstance(mContext);
            mlmp.requestLocationData("lbs", -1, 100, this);
        }
    }

    /**
     * Unregisters before destroying the proxy, then clears mlmp so a later activate can register
     * again.
     */
    public synchronized void deactivate() {
        if(mlmp != null) {
            mlmp.removeUpdates(this);
            mlmp.destory();
            mlmp = null;
        }
    }

    /**
     * Persists only a complete triple; the statics are still null when no valid fix or saved value
     * has been seen, and this check skips that case.
     */
    public void close() {
        LocationInfo tmpLocation = this.getLocation();
        if (tmpLocation.location == null || tmpLocation.location.isEmpty() ||
                tmpLocation.adCode == null || tmpLocation.adCode.isEmpty() ||
                tmpLocation.cityCode == null || tmpLocation.cityCode.isEmpty()) {
            return;
        }
        GlobalConfigure.getInstance().getConfigureService().setConfigure(LOCATION, tmpLocation.location);
        GlobalConfigure.getInstance().getConfigureService().setConfigure(ADCODE, tmpLocation.adCode);
        GlobalConfigure.getInstance().getConfigureService().setConfigure(CITYCODE, tmpLocation.cityCode);
    }

    /**
     * Plain snapshot holder returned by getLocation; changing it does not affect the stored
     * statics.
     */
    public static class LocationInfo {
        public String location;
        public String adCode;
        public String cityCode;
    }
    /**
     * Copies the three statics under the class lock that setLocation also holds, so a reader never
     * sees a mix of old and new values.
     */
    public static synchronized LocationInfo getLocation() {
        LocationInfo location = new LocationInfo();
        location.location = slocation;
        location.adCode = sadCode;
        location.cityCode = scityCode;
        return location;
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    @Override
    public void onLocationChanged(Location location) {

    }

    /**
     * A null result or a non-zero error code returns without touching the stored values; the error
     * is logged only when the result object exists.
     */
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        String tmpLocation = "";
        if (aMapLocation == null || aMapLocation.getAMapException().getErrorCode() != 0) {
            if (aMapLocation != null) {
                Log.e("GAODE LBS", "Errcode:" + aMapLocation.getAMapException().getErrorMessage());
            }
            return;
        }
        // Province and city are joined with no separator, so province "A" and city "B" give "AB";
        // a null part is simply left out.
        if ("lbs".equals(aMapLocation.getProvider())) {
            // 位置信息格式: 省 市
            if (aMapLocation.getProvince() != null) {
                tmpLocation += aMapLocation.getProvince();
            }
            if (aMapLocation.getCity() != null) {
                tmpLocation += aMapLocation.getCity();
            }
            String tmpAdCode = aMapLocation.getAdCode();
            String tmpCityCode = aMapLocation.getCityCode();
            LocationService.setLocation(tmpLocation, tmpAdCode, tmpCityCode);
        }
    }

    /**
     * All-or-nothing update: if any part is empty, all three statics keep their previous values.
     */
    private static synchronized void setLocation(String location, String adCode, String cityCode) {
        if (location.isEmpty() || adCode.isEmpty() || cityCode.isEmpty()) {
            return;
        }
        slocation = location;
        sadCode = adCode;
        scityCode = cityCode;
    }
}
