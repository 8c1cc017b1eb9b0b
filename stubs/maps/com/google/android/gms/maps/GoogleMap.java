// Plain stand-in for the Google Maps SDK (which needs Google Play services), not the real library.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/** Nothing is drawn: the map keeps its shapes, listeners and camera. Animations end at once. */
public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	private final Fragment fragment;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<>();
	private final List<Circle> circles = new ArrayList<>();
	private final List<Polyline> polylines = new ArrayList<>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0);
	private OnMarkerClickListener markerClickListener;
	private OnMapClickListener mapClickListener;
	private OnMarkerDragListener markerDragListener;

	GoogleMap(Fragment fragment) {
		this.fragment = fragment;
	}

	/** Nothing is drawn, so the map type changes nothing. */
	public void setMapType(int type) {
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers);
		markers.add(marker);
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options, circles);
		circles.add(circle);
		return circle;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		polylines.add(polyline);
		return polyline;
	}

	public void clear() {
		markers.clear();
		circles.clear();
		polylines.clear();
	}

	/** Zoom is held to the normal map's range, 2 to 21. */
	public void moveCamera(CameraUpdate update) {
		CameraPosition c = update.apply.apply(this);
		camera = new CameraPosition(c.target, Math.max(2, Math.min(21, c.zoom)), c.bearing);
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Projection getProjection() {
		int[] size = size();
		return new Projection(camera, size[0], size[1], density());
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		markerDragListener = listener;
	}

	/** The map view's size in pixels; the display's while the view has not been laid out. */
	int[] size() {
		View view = fragment.getView();
		if (view != null && view.getWidth() > 0 && view.getHeight() > 0) return new int[] {view.getWidth(), view.getHeight()};
		DisplayMetrics dm = metrics();
		return new int[] {dm.widthPixels, dm.heightPixels};
	}

	float density() {
		return metrics().density;
	}

	private DisplayMetrics metrics() {
		View view = fragment.getView();
		return (view != null ? view.getResources() : Resources.getSystem()).getDisplayMetrics();
	}

	// Stand-in test hooks (not in the real SDK): what the app put on the map and the listeners it set.
	public List<Marker> getMarkers() {
		return markers;
	}

	public List<Circle> getCircles() {
		return circles;
	}

	public List<Polyline> getPolylines() {
		return polylines;
	}

	public OnMarkerClickListener getOnMarkerClickListener() {
		return markerClickListener;
	}

	public OnMapClickListener getOnMapClickListener() {
		return mapClickListener;
	}

	public OnMarkerDragListener getOnMarkerDragListener() {
		return markerDragListener;
	}
}
