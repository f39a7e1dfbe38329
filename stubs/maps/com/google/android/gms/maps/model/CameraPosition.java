// Stand-in for Google Maps (the Android Maps API), written for this project.
package com.google.android.gms.maps.model;

/**
 * Where the map looks: the point at the centre of the view and the zoom level.
 */
public class CameraPosition {
	public final LatLng target;
	public final float zoom;

	/**
	 * Google Maps also takes tilt and bearing; this stub keeps only target and zoom.
	 */
	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
