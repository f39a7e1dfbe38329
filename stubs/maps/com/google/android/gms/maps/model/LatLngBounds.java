// Stand-in for Google Maps (the Android Maps API), written for this project.
package com.google.android.gms.maps.model;

/**
 * A box between two corners, in degrees.
 */
public class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	/**
	 * Google Maps throws when southwest lies north of northeast; this stub does not check.
	 */
	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}
}
