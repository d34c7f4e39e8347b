/*
 * Stand-in for the AMap location SDK (com.amap.api.location), which can't be had here: a location
 * fix with its administrative area.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	private AMapLocException mexception = new AMapLocException(0, "success");
	private String mprovince;
	private String mcity;
	private String madCode;
	private String mcityCode;

	public AMapLocation(String provider) {
		super(provider);
	}

	public AMapLocException getAMapException() {
		return mexception;
	}

	public void setAMapException(AMapLocException exception) {
		mexception = exception;
	}

	public String getProvince() {
		return mprovince;
	}

	public void setProvince(String province) {
		mprovince = province;
	}

	public String getCity() {
		return mcity;
	}

	public void setCity(String city) {
		mcity = city;
	}

	public String getAdCode() {
		return madCode;
	}

	public void setAdCode(String adCode) {
		madCode = adCode;
	}

	public String getCityCode() {
		return mcityCode;
	}

	public void setCityCode(String cityCode) {
		mcityCode = cityCode;
	}
}
