// Stand-in for Google Maps (the Android Maps API), written for this project.
package com.google.android.gms.maps.model;

/**
 * Makes marker icons.
 */
public class BitmapDescriptorFactory {

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
