// Stand-in for the Baidu location SDK: BDLocation, one location result (a fix from Android's
// LocationManager, or an error type with no coordinates).
package com.baidu.location;

public class BDLocation {

	/**
	 * These codes are numbered 1 to 6 here, while the Baidu SDK gives GPS fixes 61 and network
	 * fixes 161.
	 */
	public static final int TypeGpsLocation = 1;
	public static final int TypeNetWorkLocation = 2;
	public static final int TypeOffLineLocation = 3;
	public static final int TypeServerError = 4;
	public static final int TypeNetWorkException = 5;
	public static final int TypeCriteriaException = 6;

	private final int locType;
	private final double latitude;
	private final double longitude;
	private final String city;

	public BDLocation(int locType, double latitude, double longitude, String city) {
		this.locType = locType;
		this.latitude = latitude;
		this.longitude = longitude;
		this.city = city;
	}

	public int getLocType() {
		return locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getCity() {
		return city;
	}
}
