// Stand-in for the map balloons library (com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay):
// a tap on an item shows its balloon on the MapView; a click on the balloon calls onBalloonTap.
package com.readystatesoftware.mapviewballoons;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {
	private final MapView mapView;
	private BalloonOverlayView<Item> balloonView;
	private int balloonBottomOffset;
	private int currentIndex;

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		this.mapView = mapView;
	}

	public MapView getMapView() {
		return mapView;
	}

	public int getBalloonBottomOffset() {
		return balloonBottomOffset;
	}

	protected boolean onBalloonTap(int index, Item item) {
		return false;
	}

	protected BalloonOverlayView<Item> createBalloonOverlayView() {
		return new BalloonOverlayView<Item>(mapView.getContext(), balloonBottomOffset);
	}

	@Override
	protected boolean onTap(int index) {
		currentIndex = index;
		if (balloonView == null) {
			balloonView = createBalloonOverlayView();
			balloonView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onBalloonTap(currentIndex, getItem(currentIndex));
				}
			});
			// The balloon is centred on the map here; the real library places it at the tapped
			// item's point.
			mapView.addView(balloonView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		}
		balloonView.setData(getItem(index));
		balloonView.setVisibility(View.VISIBLE);
		return true;
	}
}
