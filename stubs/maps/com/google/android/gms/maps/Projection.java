// Plain stand-in for the Google Maps SDK (which needs Google Play services), not the real library.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web Mercator: the world is 256 * density * 2^zoom pixels square. x, y are world fractions in [0, 1]
 * (x east from -180, y south from the top). Tilt is not modelled; bearing turns the view.
 */
public final class Projection {
	private final VisibleRegion region;

	Projection(CameraPosition c, int width, int height, float density) {
		double scale = 256 * density * Math.pow(2, c.zoom), cx = x(c.target.longitude), cy = y(c.target.latitude);
		double r = Math.toRadians(c.bearing), cos = Math.cos(r), sin = Math.sin(r);
		LatLng[] p = new LatLng[4]; // near left, near right, far left, far right
		LatLngBounds.Builder bounds = new LatLngBounds.Builder();
		for (int i = 0; i < 4; i++) {
			double dx = (i % 2 == 0 ? -width : width) / 2.0, dy = (i < 2 ? height : -height) / 2.0; // screen offset, y down
			p[i] = new LatLng(lat(cy + (dx * sin + dy * cos) / scale), lng(cx + (dx * cos - dy * sin) / scale));
			bounds.include(p[i]);
		}
		region = new VisibleRegion(p[0], p[1], p[2], bounds.build());
	}

	public VisibleRegion getVisibleRegion() {
		return region;
	}

	static double x(double lng) {
		return (lng + 180) / 360;
	}

	static double y(double lat) {
		double s = Math.sin(Math.toRadians(lat));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	static double lng(double x) {
		return x * 360 - 180;
	}

	static double lat(double y) {
		return Math.toDegrees(Math.atan(Math.sinh((0.5 - y) * 2 * Math.PI)));
	}
}
