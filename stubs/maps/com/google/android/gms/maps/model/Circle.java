// Plain stand-in for the Google Maps SDK (which needs Google Play services), not the real library.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
	private final List<Circle> owner;
	private LatLng center;
	private double radius;
	private final int fillColor;
	private int strokeColor;

	/** Made by GoogleMap.addCircle; owner is the map's circle list. */
	public Circle(CircleOptions options, List<Circle> owner) {
		this.owner = owner;
		center = options.center;
		radius = options.radius;
		fillColor = options.fillColor;
		strokeColor = options.strokeColor;
	}

	public void remove() {
		owner.remove(this);
	}

	public LatLng getCenter() {
		return center;
	}

	public void setCenter(LatLng center) {
		this.center = center;
	}

	public double getRadius() {
		return radius;
	}

	public void setRadius(double radius) {
		this.radius = radius;
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public void setStrokeColor(int color) {
		strokeColor = color;
	}

	public int getFillColor() {
		return fillColor;
	}
}
