package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' marker icon: the drawable resource it names.
 */
public class BitmapDescriptor {

	public final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
