/*
 * Exercises the preferences screen after a login, reading back what each control writes to the
 * shared preferences and which screen it moves on to. The checks cover the login and search
 * options, the radius and location-interval sliders, push registration, the reminder calendar,
 * forgetting the login, resetting the app and the version button. Two of these screens log the
 * user out, and assertLoggedOut checks that in the same way for both.
 */
package nl.raltedor.wego.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.google.android.gcm.GCMRegistrar;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import nl.raltedor.wego.R;
import nl.raltedor.wego.host.HostTest;

public class PreferencesActivityTest extends HostTest {

	/**
	 * Logs in before the screen is built, so the stored login is present when the screen is
	 * created; the forget-me test relies on the stored e-mail address being there.
	 */
	private PreferencesActivity open() throws Exception {
		login("jan@example.com");
		return Robolectric.setupActivity(PreferencesActivity.class);
	}

	private void assertLoggedOut(Class<?> next, PreferencesActivity activity) throws Exception {
		// The flags must equal FLAG_ACTIVITY_CLEAR_TOP exactly, and automatic login must be stored
		// as false: reading with a default of true makes a missing key fail as well.
		Intent intent = assertStarted(next, activity);
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags());
		assertFalse(prefs().getBoolean("paramLoginAutomatically", true));
	}

	@Test
	public void theChecksStoreRememberMeAutomaticLoginAndSearchAllCars() throws Exception {
		PreferencesActivity activity = open();
		click(activity, R.id.checkLoginRemember);
		click(activity, R.id.checkLoginAutomatically);
		// Both checks start ticked, so one click each stores false; the default of true makes sure
		// the false was really written.
		assertFalse(prefs().getBoolean("paramRememberMe", true));
		assertFalse(prefs().getBoolean("paramLoginAutomatically", true));
		click(activity, R.id.checkSearchAllCars);
		assertTrue(prefs().getBoolean("PARAM_SEARCH_ALL_CARS", false));
		// Searching all cars disables the radius slider.
		assertFalse(activity.findViewById(R.id.seekBarRadius).isEnabled());
	}

	@Test
	public void theRadiusRunsFrom2To20KmIn250MetreSteps() throws Exception {
		PreferencesActivity activity = open();
		SeekBar radius = (SeekBar) activity.findViewById(R.id.seekBarRadius);
		assertEquals(16, radius.getProgress());
		// Pairs of slider progress and stored metres. The steps are not even across the range (16
		// gives 5000, 100 gives 20000), so each point is pinned separately.
		int[][] steps = { { 0, 2000 }, { 1, 2250 }, { 16, 5000 }, { 100, 20000 } };
		for (int[] step : steps) {
			radius.setProgress(step[0]);
			assertEquals(step[1], prefs().getInt("paramRadius", 0));
		}
		// After the last step the label shows the radius as 20 km, formatted from a float.
		assertEquals(String.format(activity.getString(R.string.label_radius), 20f), text(activity, R.id.textViewRadius));
	}

	@Test
	public void pushOnRegistersAndLogsOutAndPushOffUnregisters() throws Exception {
		// Push starts off, so the first click turns it on.
		prefs().edit().putBoolean("enablePushNotifications", false).commit();
		PreferencesActivity activity = open();
		click(activity, R.id.checkEnablePushNotifications);
		assertTrue(prefs().getBoolean("enablePushNotifications", false));
		// Turning push on registers with GCM, leaving a non-empty id, and then logs out to the
		// login screen. The second click, on the same screen, unregisters, and the id becomes
		// empty.
		assertTrue(GCMRegistrar.getRegistrationId(app).length() > 0);
		assertLoggedOut(LoginActivity.class, activity);
		click(activity, R.id.checkEnablePushNotifications);
		assertEquals("", GCMRegistrar.getRegistrationId(app));
	}

	@Test
	public void theChosenCalendarTakesRemindersUntilNoCalendarIsChosen() throws Exception {
		PreferencesActivity activity = open();
		CheckBox reminders = (CheckBox) activity.findViewById(R.id.checkUseNotifications);
		// Reminders stay disabled until a calendar is chosen.
		assertFalse(reminders.isEnabled());
		click(activity, R.id.checkUseCalendar);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 of the dialog is the no-calendar option; item 1 is the calendar offered by the
		// test setup.
		assertEquals("Persoonlijk", dialog.getListView().getAdapter().getItem(1));
		shadowOf(dialog).clickOnItem(1);
		assertEquals("Persoonlijk", text(activity, R.id.labelCalendarName));
		assertTrue(((CheckBox) activity.findViewById(R.id.checkUseCalendar)).isChecked());
		// Unticking stores false for reminders.
		reminders.performClick();
		assertFalse(prefs().getBoolean("paramUseNotifications", true));
		click(activity, R.id.labelCalendarName);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Choosing item 0 stores -1 as the calendar id and the label falls back to the no-calendar
		// text; the reminders box is then expected ticked again but disabled.
		assertEquals(-1, prefs().getInt("paramUserCalendarId", -1));
		assertEquals(activity.getString(R.string.option_no_calendar_item), text(activity, R.id.labelCalendarName));
		assertTrue(reminders.isChecked());
		assertFalse(reminders.isEnabled());
	}

	@Test
	public void forgetMeRemovesTheStoredLoginAndLogsOut() throws Exception {
		PreferencesActivity activity = open();
		// The login stored the e-mail address, so its later absence shows the button removed it.
		assertEquals("jan@example.com", prefs().getString("paramLoginEmailAddress", null));
		click(activity, R.id.buttonForgetMe);
		assertEquals(activity.getString(R.string.message_login_removed), ShadowToast.getTextOfLatestToast());
		assertLoggedOut(LoginActivity.class, activity);
		assertNull(prefs().getString("paramLoginEmailAddress", null));
		assertNull(prefs().getString("paramLoginPassword", null));
	}

	@Test
	public void resetAppRemovesTheProviderAndStartsOver() throws Exception {
		PreferencesActivity activity = open();
		click(activity, R.id.buttonResetApp);
		assertNull(prefs().getString("paramProviderId", null));
		assertNull(prefs().getString("PARAM_NAMESPACE_BMU", null));
		// The reset action must be the last broadcast sent.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals("nl.raltedor.wego.APP_RESET", sent.get(sent.size() - 1).getAction());
		assertLoggedOut(SetupActivity.class, activity);
	}

	@Test
	public void theVersionOpensTheDisclaimer() throws Exception {
		PreferencesActivity activity = open();
		assertEquals(String.format(activity.getString(R.string.button_version), "1.0", 1), text(activity, R.id.buttonVersion));
		click(activity, R.id.buttonVersion);
		assertStarted(DisclaimerActivity.class, activity);
	}

	@Test
	public void onlySrailSetsTheLocationPublishingInterval() throws Exception {
		// With the provider stored by the login, the location publishing block stays hidden. After
		// provider id "6469" is stored, a newly set-up screen shows it.
		assertEquals(View.GONE, open().findViewById(R.id.publishMyLocationLayout).getVisibility());
		prefs().edit().putString("paramProviderId", "6469").commit();
		PreferencesActivity activity = Robolectric.setupActivity(PreferencesActivity.class);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.publishMyLocationLayout).getVisibility());
		SeekBar interval = (SeekBar) activity.findViewById(R.id.seekbarPublicLocationFrequency);
		// The interval slider starts at 18; its ends, 100 and 0, store 60 and 5.
		assertEquals(18, interval.getProgress());
		interval.setProgress(100);
		assertEquals(60, prefs().getInt("PARAM_PUBLISH_MY_LOCATION_INTERVAL", 0));
		interval.setProgress(0);
		assertEquals(5, prefs().getInt("PARAM_PUBLISH_MY_LOCATION_INTERVAL", 0));
	}
}
