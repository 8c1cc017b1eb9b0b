// Plain stand-in for the Google Maps SDK (which needs Google Play services), not the real library.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLng(LatLng latLng) {
		return new CameraUpdate(m -> {
			CameraPosition c = m.getCameraPosition();
			return new CameraPosition(latLng, c.zoom, c.bearing);
		});
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(m -> {
			CameraPosition c = m.getCameraPosition();
			return new CameraPosition(latLng, zoom, c.bearing);
		});
	}

	public static CameraUpdate newCameraPosition(CameraPosition camera) {
		return new CameraUpdate(m -> camera);
	}

	/** Centres the bounds (in Web Mercator) and zooms so they fit the map view less padding on each side; north up. */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		return new CameraUpdate(m -> {
			int[] size = m.size();
			if (size[0] <= 2 * padding || size[1] <= 2 * padding) throw new IllegalStateException("View size is too small after padding is applied.");
			double x1 = Projection.x(bounds.southwest.longitude), x2 = Projection.x(bounds.northeast.longitude);
			double y1 = Projection.y(bounds.northeast.latitude), y2 = Projection.y(bounds.southwest.latitude);
			if (x2 < x1) x2 += 1; // crosses the antimeridian
			double tile = 256 * m.density();
			double fit = Math.min((size[0] - 2 * padding) / ((x2 - x1) * tile), (size[1] - 2 * padding) / ((y2 - y1) * tile));
			return new CameraPosition(new LatLng(Projection.lat((y1 + y2) / 2), Projection.lng((x1 + x2) / 2)), (float) (Math.log(fit) / Math.log(2)), 0);
		});
	}
}
