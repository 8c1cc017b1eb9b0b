/*
 * Shows a Street View panorama at coordinates from the starting intent: onCreate reads them, then
 * asks the layout's panorama fragment for its panorama asynchronously, and the callback moves the
 * panorama there.
 */
package com.lanlevik.esgps;

import android.os.Bundle;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;

/**
 * Street View panorama at the "latitude" and "longitude" extras MainActivity passes.
 */
public class StreetViewActivity extends BaseFragmentActivity implements OnStreetViewPanoramaReadyCallback {
	private LatLng position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Missing extras default to 0, giving the position 0, 0; it is set before the async
		// request, so the callback finds it ready.
		position = new LatLng(getIntent().getDoubleExtra("latitude", 0), getIntent().getDoubleExtra("longitude", 0));
		((SupportStreetViewPanoramaFragment) getSupportFragmentManager().findFragmentById(R.id.streetviewpanorama))
				.getStreetViewPanoramaAsync(this);
	}

	@Override
	public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {
		panorama.setPosition(position);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_street_view;
	}
}
