// Plain stand-in for the Google Maps SDK (which needs Google Play services), not the real library.
package com.google.android.gms.maps;

public class SupportMapFragment extends StandInFragment<GoogleMap> {
	@Override
	GoogleMap create() {
		return new GoogleMap(this);
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		whenReady(callback::onMapReady);
	}
}
