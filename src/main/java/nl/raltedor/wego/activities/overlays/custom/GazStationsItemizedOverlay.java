/*
 * Holds its items in m_overlays and calls populate after each change, which makes the map overlay
 * read size and createItem again. Without that call the drawn pins would be out of step with the
 * list. Balloons come from CustomBalloonOverlayView.
 */
package nl.raltedor.wego.activities.overlays.custom;

import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;
import com.readystatesoftware.mapviewballoons.BalloonOverlayView;

import java.util.ArrayList;

/**
 * Gas station pins; a tap shows the station's name and address in a balloon.
 */
public class GazStationsItemizedOverlay<Item extends OverlayItem> extends BalloonItemizedOverlay<Item> {
	private ArrayList<Item> m_overlays = new ArrayList<Item>();

	public GazStationsItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		// boundCenter anchors the marker image at its middle rather than at its bottom.
		super(boundCenter(defaultMarker), mapView);
	}

	public void addOverlay(Item overlay) {
		m_overlays.add(overlay);
		populate();
	}

	public void clear() {
		m_overlays.clear();
		populate();
	}

	@Override
	protected Item createItem(int i) {
		return m_overlays.get(i);
	}

	@Override
	public int size() {
		return m_overlays.size();
	}

	@Override
	protected BalloonOverlayView<Item> createBalloonOverlayView() {
		return new CustomBalloonOverlayView<Item>(getMapView().getContext(), getBalloonBottomOffset());
	}
}
