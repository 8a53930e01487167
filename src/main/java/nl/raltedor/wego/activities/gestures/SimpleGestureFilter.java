/*
 * Wraps a GestureDetector that reports back to this object. The activity must forward each
 * MotionEvent through onTouchEvent, and the detector then calls onFling or onDoubleTap, which
 * become listener calls with the SWIPE_ constants.
 */
package nl.raltedor.wego.activities.gestures;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns the touch events an activity passes in into swipes and double taps for its listener.
 */
public class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener {
	public static final int SWIPE_UP = 1;
	public static final int SWIPE_DOWN = 2;
	public static final int SWIPE_LEFT = 3;
	public static final int SWIPE_RIGHT = 4;

	/**
	 * In pixels and pixels per second.
	 */
	private static final int SWIPE_MIN_DISTANCE = 100;
	private static final int SWIPE_MIN_VELOCITY = 100;

	private GestureDetector detector;
	private SimpleGestureListener listener;

	public SimpleGestureFilter(Activity context, SimpleGestureListener listener) {
		this.detector = new GestureDetector(context, this);
		this.listener = listener;
	}

	public void onTouchEvent(MotionEvent event) {
		detector.onTouchEvent(event);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// The detector may pass a null start event, which leaves no starting point to measure
		// from.
		if (e1 == null) {
			return false;
		}
		float dx = e2.getX() - e1.getX();
		float dy = e2.getY() - e1.getY();
		if (Math.abs(dx) > Math.abs(dy)) {
			if (Math.abs(dx) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_MIN_VELOCITY) {
				listener.onSwipe(dx < 0 ? SWIPE_LEFT : SWIPE_RIGHT);
				return true;
			}
		} else if (Math.abs(dy) > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_MIN_VELOCITY) {
			listener.onSwipe(dy < 0 ? SWIPE_UP : SWIPE_DOWN);
			return true;
		}
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		listener.onDoubleTap();
		return true;
	}
}
