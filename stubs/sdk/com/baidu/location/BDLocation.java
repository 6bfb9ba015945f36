// Stand-in for the Baidu location SDK: one location fix as LocationClient hands it to its
// listeners. A failed fix carries Double.MIN_VALUE as longitude and latitude.
package com.baidu.location;

public class BDLocation {
	private final double latitude;
	private final double longitude;

	BDLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
