// Stand-in for Google Maps v1 (com.google.android.maps.MapController): moves and zooms its MapView at once.
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mapView.moveTo(point, mapView.getZoomLevel());
	}

	/**
	 * Zoom levels run from 1 (world) to 21; returns the level set.
	 */
	public int setZoom(int zoomLevel) {
		mapView.moveTo(mapView.getMapCenter(), Math.max(1, Math.min(21, zoomLevel)));
		return mapView.getZoomLevel();
	}
}
