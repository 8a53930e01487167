package nl.raltedor.wego.activities.views;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

/**
 * MapView that reports each change of its centre or zoom, whether by a drag, a zoom or the
 * controller, to one OnChangeListener.
 */
public class PannableMapView extends MapView {

	public interface OnChangeListener {
		void onChange(MapView view, GeoPoint newCenter, GeoPoint oldCenter, int newZoom, int oldZoom);
	}

	private OnChangeListener onChangeListener;
	private GeoPoint lastCenter = getMapCenter();
	private int lastZoom = getZoomLevel();

	public PannableMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnChangeListener(OnChangeListener onChangeListener) {
		this.onChangeListener = onChangeListener;
	}

	/**
	 * The map moves in computeScroll; the last seen centre and zoom are updated before the
	 * listener runs, so a listener moving the map again is measured from the new state.
	 */
	@Override
	public void computeScroll() {
		super.computeScroll();
		GeoPoint oldCenter = lastCenter;
		int oldZoom = lastZoom;
		lastCenter = getMapCenter();
		lastZoom = getZoomLevel();
		if (onChangeListener != null && (!lastCenter.equals(oldCenter) || lastZoom != oldZoom)) {
			onChangeListener.onChange(this, lastCenter, oldCenter, lastZoom, oldZoom);
		}
	}
}
