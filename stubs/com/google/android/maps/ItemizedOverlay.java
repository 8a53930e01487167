// Stand-in for Google Maps v1 (com.google.android.maps.ItemizedOverlay): a list of markers; a tap
// on a marker's bounds reaches onTap(index).
package com.google.android.maps;

import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/**
	 * Sets the bounds so the marker's centre sits on the point.
	 */
	protected static Drawable boundCenter(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Reads every item from createItem, once after the list changes.
	 */
	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	public final Item getItem(int position) {
		return items.get(position);
	}

	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Point tap = mapView.toPixels(p);
		// Items drawn later lie on top and are hit first.
		for (int i = items.size() - 1; i >= 0; i--) {
			Point at = mapView.toPixels(items.get(i).getPoint());
			if (defaultMarker.getBounds().contains(tap.x - at.x, tap.y - at.y)) {
				return onTap(i);
			}
		}
		return false;
	}
}
