// Plain stand-in for the Google Maps SDK (which needs Google Play services), not the real library.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Holds the bitmap it was made from (none when made from a resource). */
public final class BitmapDescriptor {
	private final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	// Stand-in test hook (not in the real SDK).
	public Bitmap getBitmap() {
		return bitmap;
	}
}
