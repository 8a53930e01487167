/*
 * Holds a single static wake lock that keeps the screen on, wakes the device when it is taken and
 * leaves the screen on briefly after release.
 */
package nl.raltedor.wego.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds one wake lock that keeps the device awake between acquire and release.
 */
public class WakeLocker {
	private static final String LOG_TAG = "WakeLocker";

	private static PowerManager.WakeLock wakeLock;

	public static void acquire(Context context) {
		// Dropping any earlier lock first keeps repeated acquires from stacking locks that would
		// never be released.
		release();
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, LOG_TAG);
		wakeLock.acquire();
	}

	public static void release() {
		if (wakeLock != null) {
			wakeLock.release();
		}
		wakeLock = null;
	}
}
