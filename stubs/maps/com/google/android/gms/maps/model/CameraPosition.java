// Plain stand-in for the Google Maps SDK (which needs Google Play services), not the real library.
package com.google.android.gms.maps.model;

public final class CameraPosition {
	public final LatLng target;
	public final float zoom;
	public final float bearing;

	/** No tilt (nothing is drawn). Bearing is turned into [0, 360). */
	public CameraPosition(LatLng target, float zoom, float bearing) {
		this.target = target;
		this.zoom = zoom;
		this.bearing = (bearing % 360 + 360) % 360;
	}

	public static Builder builder(CameraPosition camera) {
		return new Builder(camera);
	}

	public static final class Builder {
		private final LatLng target;
		private final float zoom;
		private float bearing;

		public Builder(CameraPosition camera) {
			target = camera.target;
			zoom = camera.zoom;
			bearing = camera.bearing;
		}

		public Builder bearing(float bearing) {
			this.bearing = bearing;
			return this;
		}

		public CameraPosition build() {
			return new CameraPosition(target, zoom, bearing);
		}
	}
}
