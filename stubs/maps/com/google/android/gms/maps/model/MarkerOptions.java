// Stand-in for Google Maps (the Android Maps API), written for this project.
package com.google.android.gms.maps.model;

/**
 * What a new marker looks like and where it goes.
 */
public class MarkerOptions {
	LatLng position;
	BitmapDescriptor icon;
	String title;

	/**
	 * Google Maps rejects a null position; this stub accepts it.
	 */
	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}
}
