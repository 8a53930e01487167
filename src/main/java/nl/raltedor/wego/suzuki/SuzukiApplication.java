/*
 * Sets up the application for this provider: after the base setup it writes fixed values into the
 * private "preferences" store, and it supplies the main activity, messaging sender id and
 * analytics id that the base class asks for.
 */
package nl.raltedor.wego.suzuki;

import android.content.SharedPreferences;

import nl.raltedor.wego.WeGoApplication;

public class SuzukiApplication extends WeGoApplication {

	private static final String GA_PROJECT_ID = "UA-XXXXXXXX-X";

	@Override
	public void onCreate() {
		super.onCreate();

		SharedPreferences prefs = getSharedPreferences("preferences", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		// The provider id and the reservation length come from the SuzukiPreferences constants, so
		// they are kept in one place.
		editor.putString("paramProviderId", SuzukiPreferences.PARAM_VALUE_SUZUKI_PROVIDER_ID);
		editor.putBoolean("PARAM_CHECK_CMS_PROVIDER", false);
		editor.putString("PARAM_NAMESPACE_BMU", "Suzuki");
		editor.putString("PARAM_APPLICATION_CODE_BMU", "Suzuki-Public");
		editor.putInt("PARAM_FIXED_RESERVATION_MINUTES", SuzukiPreferences.PARAM_VALUE_FIXED_RESERVATION_MINUTES);
		editor.putBoolean("PARAM_SHOW_EXPLORE_SCREEN", false);

		// commit writes synchronously, so the values are stored before onCreate returns. Because
		// this runs on every launch, these keys are reset to these values at each start.
		editor.commit();

	}

	@Override
	public Class getMainActivity() {
		return SuzukiMainTabActivity.class;
	}

	@Override
	public String getGCMSenderId() {
		return "YOUR_GCM_SENDER_ID";
	}

	@Override
	public String getGAProjectId() {
		return GA_PROJECT_ID;
	}
}
