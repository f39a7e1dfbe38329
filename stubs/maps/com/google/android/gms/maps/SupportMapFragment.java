// Stand-in for Google Maps (the Android Maps API), written for this project.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.Marker;

/**
 * A fragment that shows a map: a plain background with each marker's icon centred on its place.
 * A tap on an icon goes to the marker-click listener.
 */
public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		map.view = new PlainMapView(getActivity(), map);
		return map.view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		map.view = null;
	}

	/**
	 * This gives the map even before onCreateView, unlike the Maps API, whose getMap returns null
	 * until the fragment's view is ready.
	 */
	public GoogleMap getMap() {
		return map;
	}

	private static class PlainMapView extends View {
		private static final int BACKGROUND = Color.rgb(232, 228, 218);
		private final GoogleMap map;

		PlainMapView(Context context, GoogleMap map) {
			super(context);
			this.map = map;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(BACKGROUND);
			Projection projection = map.getProjection();
			for (Marker marker : map.markers) {
				Bitmap icon = marker.getIcon().getBitmap(getResources());
				PointF place = projection.toScreen(marker.getPosition());
				canvas.drawBitmap(icon, place.x - icon.getWidth() / 2f, place.y - icon.getHeight() / 2f, null);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP && map.markerClickListener != null) {
				Projection projection = map.getProjection();
				// the last marker added is drawn on top, so it is tried first
				for (int i = map.markers.size() - 1; i >= 0; i--) {
					Marker marker = map.markers.get(i);
					Bitmap icon = marker.getIcon().getBitmap(getResources());
					PointF place = projection.toScreen(marker.getPosition());
					if (Math.abs(event.getX() - place.x) <= icon.getWidth() / 2f
							&& Math.abs(event.getY() - place.y) <= icon.getHeight() / 2f) {
						map.markerClickListener.onMarkerClick(marker);
						break;
					}
				}
			}
			return true;
		}
	}
}
