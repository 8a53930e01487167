// Stand-in for the map balloons library (com.readystatesoftware.mapviewballoons.BalloonOverlayView):
// the balloon shown over a tapped item; subclasses fill it in setupView and setBalloonData.
package com.readystatesoftware.mapviewballoons;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.maps.OverlayItem;

public class BalloonOverlayView<Item extends OverlayItem> extends FrameLayout {
	private final LinearLayout layout;

	public BalloonOverlayView(Context context, int balloonBottomOffset) {
		super(context);
		setPadding(10, 0, 10, balloonBottomOffset);
		layout = new LinearLayout(context);
		setupView(context, layout);
		addView(layout, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	protected void setupView(Context context, ViewGroup parent) {
	}

	/**
	 * Fills nothing unless a subclass does; the real view sets its title and snippet from the
	 * item.
	 */
	protected void setBalloonData(Item item, ViewGroup parent) {
	}

	public void setData(Item item) {
		layout.setVisibility(VISIBLE);
		setBalloonData(item, layout);
	}
}
