// Stand-in for Google Maps v1 (com.google.android.maps.MapView): keeps centre, zoom and overlays,
// pans on a drag and hands a tap to its overlays; it draws no tiles.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = 1;
	private float lastX, lastY;
	private boolean dragged;

	/**
	 * Takes any context and attributes; the real MapView throws unless it is created in a
	 * MapActivity and given an API key.
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	/**
	 * This and the two settings below are ignored here; the real MapView shows zoom controls,
	 * satellite images or traffic when they are on.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	public void setSatellite(boolean on) {
	}

	public void setTraffic(boolean on) {
	}

	void moveTo(GeoPoint point, int zoomLevel) {
		center = point;
		zoom = zoomLevel;
		// The real map steps its moves in computeScroll while drawing; here a move is immediate,
		// so that step runs now.
		computeScroll();
	}

	/**
	 * Web Mercator around the centre: 256 << zoom pixels span 360 degrees of longitude.
	 */
	private double[] scale() {
		double lon = 360E6 / (256L << zoom);
		return new double[] { lon, lon * Math.cos(Math.toRadians(center.getLatitudeE6() / 1E6)) };
	}

	Point toPixels(GeoPoint p) {
		double[] s = scale();
		return new Point(getWidth() / 2 + (int) ((p.getLongitudeE6() - center.getLongitudeE6()) / s[0]),
				getHeight() / 2 - (int) ((p.getLatitudeE6() - center.getLatitudeE6()) / s[1]));
	}

	GeoPoint fromPixels(float x, float y) {
		double[] s = scale();
		return new GeoPoint((int) (center.getLatitudeE6() - (y - getHeight() / 2) * s[1]),
				(int) (center.getLongitudeE6() + (x - getWidth() / 2) * s[0]));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float dx = event.getX() - lastX;
		float dy = event.getY() - lastY;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			dragged = false;
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (dragged || Math.abs(dx) > slop || Math.abs(dy) > slop) {
				dragged = true;
				moveTo(fromPixels(getWidth() / 2 - dx, getHeight() / 2 - dy), zoom);
				lastX = event.getX();
				lastY = event.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!dragged) {
				// The overlay added last lies on top and is asked first.
				GeoPoint p = fromPixels(event.getX(), event.getY());
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(p, this)) {
						break;
					}
				}
			}
			break;
		}
		return true;
	}
}
