// Plain stand-in for the Google Maps SDK (which needs Google Play services), not the real library.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.function.Function;

/** Works out the new camera from the map (its camera and view size). */
public final class CameraUpdate {
	final Function<GoogleMap, CameraPosition> apply;

	CameraUpdate(Function<GoogleMap, CameraPosition> apply) {
		this.apply = apply;
	}
}
