// Plain stand-in for the Google Maps SDK (which needs Google Play services), not the real library.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	/**
	 * Unlike the Maps SDK, which throws IllegalArgumentException when the northeast latitude is
	 * below the southwest latitude, this stub accepts any corners unchecked.
	 */
	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public boolean contains(LatLng point) {
		boolean lng = southwest.longitude <= northeast.longitude
				? southwest.longitude <= point.longitude && point.longitude <= northeast.longitude
				: southwest.longitude <= point.longitude || point.longitude <= northeast.longitude;
		return lng && southwest.latitude <= point.latitude && point.latitude <= northeast.latitude;
	}

	/** Smallest box of the included points (not across the antimeridian). */
	public static final class Builder {
		private double south = Double.NaN, west, north, east;

		public Builder include(LatLng point) {
			boolean first = Double.isNaN(south);
			south = first ? point.latitude : Math.min(south, point.latitude);
			north = first ? point.latitude : Math.max(north, point.latitude);
			west = first ? point.longitude : Math.min(west, point.longitude);
			east = first ? point.longitude : Math.max(east, point.longitude);
			return this;
		}

		public LatLngBounds build() {
			if (Double.isNaN(south)) throw new IllegalStateException("no included points");
			return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		}
	}
}
