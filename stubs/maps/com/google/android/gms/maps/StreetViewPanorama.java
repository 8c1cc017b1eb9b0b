// Plain stand-in for the Google Maps SDK (which needs Google Play services), not the real library.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

/** No imagery here: the panorama just takes the position it is given. */
public class StreetViewPanorama {
	private StreetViewPanoramaLocation location;

	StreetViewPanorama() {
	}

	public void setPosition(LatLng position) {
		location = new StreetViewPanoramaLocation(position);
	}

	/** Null before setPosition. */
	public StreetViewPanoramaLocation getLocation() {
		return location;
	}
}
