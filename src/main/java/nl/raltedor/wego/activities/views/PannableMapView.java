/*
 * Records the centre and zoom on touch down and compares them after the base map has handled touch
 * up. Only a difference calls the listener, which gets both the new and the old values.
 */
package nl.raltedor.wego.activities.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

/**
 * MapView that reports each change of its centre or zoom by the user, from touch down to touch
 * up, to one OnChangeListener; moves made through the controller are not reported.
 */
public class PannableMapView extends MapView {

	public interface OnChangeListener {
		void onChange(MapView view, GeoPoint newCenter, GeoPoint oldCenter, int newZoom, int oldZoom);
	}

	private OnChangeListener onChangeListener;
	private GeoPoint touchCenter;
	private int touchZoom;

	public PannableMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnChangeListener(OnChangeListener onChangeListener) {
		this.onChangeListener = onChangeListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			touchCenter = getMapCenter();
			touchZoom = getZoomLevel();
		}
		// The base view handles the event between the two checks, so the values read after it
		// include any pan or zoom it caused.
		boolean retval = super.onTouchEvent(event);
		// A tap without movement leaves centre and zoom equal, so nothing is reported.
		if (event.getActionMasked() == MotionEvent.ACTION_UP && onChangeListener != null
				&& (!getMapCenter().equals(touchCenter) || getZoomLevel() != touchZoom)) {
			onChangeListener.onChange(this, getMapCenter(), touchCenter, getZoomLevel(), touchZoom);
		}
		return retval;
	}
}
