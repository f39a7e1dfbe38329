// Stand-in for Google Maps (the Android Maps API), written for this project.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A marker on the map. It stays in its map's list until it is removed.
 */
public class Marker {
	private final LatLng position;
	private final BitmapDescriptor icon;
	private final String title;
	private final List<Marker> owner;
	private final Runnable onChange;

	/** Made by the map, which keeps the marker in owner and redraws through onChange. */
	public Marker(MarkerOptions options, List<Marker> owner, Runnable onChange) {
		this.position = options.position;
		this.icon = options.icon;
		this.title = options.title;
		this.owner = owner;
		this.onChange = onChange;
	}

	public void remove() {
		owner.remove(this);
		onChange.run();
	}

	public String getTitle() {
		return title;
	}

	/** Used by the map view. */
	public LatLng getPosition() {
		return position;
	}

	/** Used by the map view. */
	public BitmapDescriptor getIcon() {
		return icon;
	}
}
