// Plain stand-in for the Google Maps SDK (which needs Google Play services), not the real library.
package com.google.android.gms.maps;

public class SupportStreetViewPanoramaFragment extends StandInFragment<StreetViewPanorama> {
	@Override
	StreetViewPanorama create() {
		return new StreetViewPanorama();
	}

	public void getStreetViewPanoramaAsync(OnStreetViewPanoramaReadyCallback callback) {
		whenReady(callback::onStreetViewPanoramaReady);
	}
}
