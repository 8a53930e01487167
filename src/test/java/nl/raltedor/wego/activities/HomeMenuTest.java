/*
 * Opens one screen of each base class and checks the shared home menu. Home starts the brand's tab
 * screen with CLEAR_TOP, settings opens the preferences, and logout goes to login and turns
 * automatic login off.
 */
package nl.raltedor.wego.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import nl.raltedor.wego.R;
import nl.raltedor.wego.host.HostTest;
import nl.raltedor.wego.suzuki.SuzukiMainTabActivity;

/** The home_menu of the three screen bases: DeelautoActivity, DeelautoListActivity and DeelautoMapActivity. */
public class HomeMenuTest extends HostTest {

	/**
	 * Logs in first; all three items are then clicked on the same screen, each followed by its own
	 * started-activity check.
	 */
	private void assertMenu(Class<? extends Activity> screen) throws Exception {
		login("jan@example.com");
		Activity activity = Robolectric.setupActivity(screen);
		shadowOf(activity).clickMenuItem(R.id.menuItemHome);
		Intent intent = assertStarted(SuzukiMainTabActivity.class, activity);
		// Masked, so other flags may be set alongside CLEAR_TOP.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		shadowOf(activity).clickMenuItem(R.id.menuItemSettings);
		assertStarted(PreferencesActivity.class, activity);
		shadowOf(activity).clickMenuItem(R.id.menuItemLogout);
		intent = assertStarted(LoginActivity.class, activity);
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		assertFalse(prefs().getBoolean("paramLoginAutomatically", true));
	}

	@Test
	public void aScreenGoesHomeToSettingsAndLogsOut() throws Exception {
		assertMenu(DisclaimerActivity.class);
	}

	@Test
	public void aListScreenGoesHomeToSettingsAndLogsOut() throws Exception {
		assertMenu(SearchPlaceActivity.class);
	}

	@Test
	public void aMapScreenGoesHomeToSettingsAndLogsOut() throws Exception {
		assertMenu(CurrentLocation.class);
	}
}
