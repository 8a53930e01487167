/*
 * Adds a Drawable to a map OverlayItem. CustomBalloonOverlayView shows that drawable instead of
 * downloading a picture.
 */
package nl.raltedor.wego.activities.overlays;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

/**
 * Overlay item with a picture, shown in its balloon.
 */
public class ImageOverlayItem extends OverlayItem {
	private Drawable image;

	public ImageOverlayItem(GeoPoint point, String title, String snippet, Drawable image) {
		super(point, title, snippet);
		this.image = image;
	}

	public Drawable getImage() {
		return image;
	}
}
