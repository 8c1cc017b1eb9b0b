// Plain stand-in for the Google Maps SDK (which needs Google Play services), not the real library.
package com.google.android.gms.maps;

public interface OnStreetViewPanoramaReadyCallback {
	void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
