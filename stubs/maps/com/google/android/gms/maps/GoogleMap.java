// Stand-in for Google Maps (the Android Maps API), written for this project.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a SupportMapFragment: its camera and markers. It needs no view to exist; the
 * fragment's map view, once there, gives the size and shows the markers.
 */
public class GoogleMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	// the fragment's drawing view, or null while it has none
	View view;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LatLng target = new LatLng(0, 0);
	private float zoom = 2;
	final List<Marker> markers = new ArrayList<Marker>();
	OnMarkerClickListener markerClickListener;
	private OnCameraChangeListener cameraChangeListener;

	private final Runnable redraw = new Runnable() {
		@Override
		public void run() {
			if (view != null) {
				view.invalidate();
			}
		}
	};

	public void moveCamera(CameraUpdate update) {
		if (update.target != null) {
			target = update.target;
		}
		if (update.zoom != null) {
			zoom = update.zoom;
		}
		redraw.run();
		if (cameraChangeListener != null) {
			cameraChangeListener.onCameraChange(new CameraPosition(target, zoom));
		}
	}

	/** Like moveCamera, but the camera gets there after this call returns, as an animation does. */
	public void animateCamera(final CameraUpdate update) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				moveCamera(update);
			}
		});
	}

	/**
	 * The listener's result is ignored here; in the Maps API, false also moves the camera to the
	 * marker and shows its info window.
	 */
	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers, redraw);
		markers.add(marker);
		redraw.run();
		return marker;
	}

	public void clear() {
		markers.clear();
		redraw.run();
	}

	/** Follows the camera and the view's size, or the screen's while the view has none. */
	public Projection getProjection() {
		int width = view != null ? view.getWidth() : 0;
		int height = view != null ? view.getHeight() : 0;
		if (width == 0 || height == 0) {
			width = Resources.getSystem().getDisplayMetrics().widthPixels;
			height = Resources.getSystem().getDisplayMetrics().heightPixels;
		}
		return new Projection(target, zoom, width, height);
	}
}
