/*
 * Immutable latitude and longitude pair; MyUtil.getBDPoint reads one and returns a converted one.
 */
package com.bean;

public class LocationPoint {
	private double lat;
	private double lon;

	public LocationPoint(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}
}
