// Stand-in for Google Maps (the Android Maps API), written for this project.
package com.google.android.gms.maps;

import android.graphics.PointF;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web mercator between the map and a view of width x height pixels centred on the camera
 * target: the world is 256 * 2^zoom pixels wide for 360 degrees of longitude.
 */
public class Projection {
	// the latitude at which the mercator world is square
	private static final double MAX_LATITUDE = 85.05112878;

	private final double worldSize;
	private final double centerX;
	private final double centerY;
	private final int width;
	private final int height;

	Projection(LatLng target, float zoom, int width, int height) {
		this.worldSize = 256 * Math.pow(2, zoom);
		this.centerX = worldX(target.longitude);
		this.centerY = worldY(target.latitude);
		this.width = width;
		this.height = height;
	}

	public VisibleRegion getVisibleRegion() {
		LatLng southwest = fromScreen(0, height);
		LatLng northeast = fromScreen(width, 0);
		return new VisibleRegion(new LatLngBounds(southwest, northeast));
	}

	/** The view pixel at which a point is drawn. */
	PointF toScreen(LatLng point) {
		return new PointF((float) (worldX(point.longitude) - centerX + width / 2.0),
				(float) (worldY(point.latitude) - centerY + height / 2.0));
	}

	private LatLng fromScreen(double x, double y) {
		double wx = x - width / 2.0 + centerX;
		double wy = y - height / 2.0 + centerY;
		double longitude = wx / worldSize * 360 - 180;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize))));
		return new LatLng(latitude, longitude);
	}

	private double worldX(double longitude) {
		return (longitude + 180) / 360 * worldSize;
	}

	private double worldY(double latitude) {
		double phi = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
		return (0.5 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / (2 * Math.PI)) * worldSize;
	}
}
