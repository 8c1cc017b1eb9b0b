// Plain stand-in for the Google Maps SDK (which needs Google Play services), not the real library.
package com.google.android.gms.maps.model;

public class StreetViewPanoramaLocation {
	public final LatLng position;

	public StreetViewPanoramaLocation(LatLng position) {
		this.position = position;
	}
}
