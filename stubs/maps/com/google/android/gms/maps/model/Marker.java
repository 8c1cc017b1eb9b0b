// Plain stand-in for the Google Maps SDK (which needs Google Play services), not the real library.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final List<Marker> owner;
	private LatLng position;
	private final BitmapDescriptor icon;
	private String title;

	/** Made by GoogleMap.addMarker; owner is the map's marker list. */
	public Marker(MarkerOptions options, List<Marker> owner) {
		this.owner = owner;
		position = options.position;
		icon = options.icon;
	}

	public void remove() {
		owner.remove(this);
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng latLng) {
		position = latLng;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/** The snippet, dragging and the info window only shape the drawing; nothing is drawn here. */
	public void setSnippet(String snippet) {
	}

	public void setDraggable(boolean draggable) {
	}

	public void showInfoWindow() {
	}

	// Stand-in test hook (not in the real SDK).
	public BitmapDescriptor getIcon() {
		return icon;
	}
}
