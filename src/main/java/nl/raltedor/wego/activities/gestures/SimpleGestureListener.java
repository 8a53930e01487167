/*
 * Callback contract for reporting swipe directions and double taps.
 */
package nl.raltedor.wego.activities.gestures;

public interface SimpleGestureListener
{
	void onSwipe( int direction );
	void onDoubleTap();
}
