/*
 * Static helpers that start screens from the given activity.
 */
package nl.raltedor.wego.util;

import android.app.Activity;
import android.content.Intent;

import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.activities.CarCalendarActivity;
import nl.raltedor.wego.model.CarResource;

/**
 * Navigation shared by several screens.
 */
public class IntentUtil {

	/**
	 * Back to the application's main screen, closing the screens above it.
	 */
	public static void performGotoHome(Activity activity) {
		// The main screen class comes from the application, so each build can choose it.
		Intent intent = new Intent(activity, ((WeGoApplication) activity.getApplication()).getMainActivity());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	public static void performShowCarCalendar(Activity activity, CarResource resource) {
		Intent intent = new Intent(activity, CarCalendarActivity.class);
		// The calendar screen gets only the id, under "resourceId", not the resource object.
		intent.putExtra("resourceId", resource.getId());
		activity.startActivity(intent);
	}
}
