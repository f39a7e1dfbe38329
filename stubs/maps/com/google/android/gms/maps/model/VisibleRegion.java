// Stand-in for Google Maps (the Android Maps API), written for this project.
package com.google.android.gms.maps.model;

/**
 * The part of the map that the view shows.
 */
public class VisibleRegion {
	/**
	 * Google Maps also gives the four corner points; this stub keeps only the bounds.
	 */
	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
