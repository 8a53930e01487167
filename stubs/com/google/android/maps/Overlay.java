// Stand-in for Google Maps v1 (com.google.android.maps.Overlay): a layer of a MapView; draws nothing.
package com.google.android.maps;

public abstract class Overlay {

	/**
	 * Called by the MapView for a tap at point p; true when this overlay handled it.
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
