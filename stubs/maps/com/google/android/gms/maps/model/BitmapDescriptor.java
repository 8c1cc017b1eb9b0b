// Plain stand-in for the Google Maps SDK (which needs Google Play services), not the real library.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Holds the bitmap or the drawable resource id it was made from. */
public final class BitmapDescriptor {
	private final Bitmap bitmap;
	private final int resourceId;

	BitmapDescriptor(Bitmap bitmap, int resourceId) {
		this.bitmap = bitmap;
		this.resourceId = resourceId;
	}

	// Stand-in test hooks (not in the real SDK).
	public Bitmap getBitmap() {
		return bitmap;
	}

	/** 0 when made from a bitmap. */
	public int getResourceId() {
		return resourceId;
	}
}
