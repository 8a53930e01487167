/*
 * Robolectric tests of SetupActivity, the launcher, and of what it starts based on stored
 * preferences. The activity looks at stored credentials, the automatic-login flag and the provider
 * id, checks a stored provider with the CMS, and may register for push. Tests without @Config run
 * the manifest's application, which already stores a provider id and namespace. Tests with
 * WeGoApplication begin without a provider, so the activity first asks for one. Every call to
 * start builds a new activity, so a second start in the same test sees the preferences that the
 * first run and the test wrote.
 */
package nl.raltedor.wego.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;

import com.google.android.gcm.GCMRegistrar;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.host.HostTest;
import nl.raltedor.wego.suzuki.SuzukiMainTabActivity;

public class SetupActivityTest extends HostTest {

	private SetupActivity start() {
		// setupActivity takes the activity through create, start and resume, so its start-up logic
		// has run before this returns.
		return Robolectric.setupActivity(SetupActivity.class);
	}

	@Test
	public void theBrandLogsInWithStoredCredentialsOnTheSplash() throws Exception {
		// Before any preference is written, the manifest application must already have stored its
		// provider id and namespace.
		assertEquals("6471", prefs().getString("paramProviderId", null));
		assertEquals("Suzuki", prefs().getString("PARAM_NAMESPACE_BMU", null));
		prefs().edit().putString("paramLoginEmailAddress", "jan@example.com").putString("paramLoginPassword", PASSWORD)
				.commit();
		final SetupActivity activity = start();
		assertStarted(SuzukiMainTabActivity.class, activity);
		// The splash background becomes a BitmapDrawable only after the activity has loaded its
		// image, so the test polls for it.
		until(new Callable<Boolean>() {
			public Boolean call() {
				return activity.getWindow().getDecorView().getBackground() instanceof BitmapDrawable;
			}
		});
	}

	@Test
	public void withPushSwitchedOffTheStartDoesNotRegister() throws Exception {
		prefs().edit().putBoolean("enablePushNotifications", false).commit();
		start();
		// The REGISTER service intent shows that registration began even with push switched off;
		// the assertion after the pause checks that no registration id was stored.
		until(new Callable<Boolean>() {
			public Boolean call() {
				Intent started = shadowOf(app).peekNextStartedService();
				return started != null && "com.google.android.c2dm.intent.REGISTER".equals(started.getAction());
			}
		});
		// the registration thread decides right after that intent
		Thread.sleep(200);
		// An empty string from getRegistrationId means no id is stored.
		assertEquals("", GCMRegistrar.getRegistrationId(app));
	}

	@Test
	public void withoutCredentialsOrAutomaticLoginOrAtAFailedLoginItOpensTheLogin() throws Exception {
		// With no stored credentials at all, the activity goes straight to the login.
		assertStarted(LoginActivity.class, start());
		// A wrong password makes the automatic login fail, which again ends on the login screen.
		prefs().edit().putString("paramLoginEmailAddress", "jan@example.com").putString("paramLoginPassword", "fout")
				.commit();
		assertStarted(LoginActivity.class, start());
		// With the correct password but automatic login switched off, the activity still opens the
		// login.
		prefs().edit().putString("paramLoginPassword", PASSWORD).putBoolean("paramLoginAutomatically", false).commit();
		assertStarted(LoginActivity.class, start());
	}

	@Test
	@Config(application = WeGoApplication.class)
	public void withoutProviderPrivateStoresTheDefaultsAndBusinessSelectsAProvider() throws Exception {
		SetupActivity activity = start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.option_business), dialog.getListView().getAdapter().getItem(1));
		// Item 0 is the option that is not Business: choosing it stores the default provider,
		// application code and namespace, and then opens the login.
		shadowOf(dialog).clickOnItem(0);
		assertStarted(LoginActivity.class, activity);
		assertEquals("1", prefs().getString("paramProviderId", null));
		assertEquals("WeGo-Public", prefs().getString("PARAM_APPLICATION_CODE_BMU", null));
		assertEquals("Wego", prefs().getString("PARAM_NAMESPACE_BMU", null));
		// Removing the provider id makes the next start show the choice again, and item 1
		// (Business) leads to ProviderSelectActivity.
		prefs().edit().remove("paramProviderId").commit();
		activity = start();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertStarted(ProviderSelectActivity.class, activity);
	}

	@Test
	@Config(application = WeGoApplication.class)
	public void aStoredProviderIsCheckedWithTheCmsAndOnlyANewerVersionSaved() throws Exception {
		// an older install keeps the id as an int
		prefs().edit().putInt("paramProviderId", 7).putInt("PARAM_VERSION", 1).commit();
		// The int 7 is expected to be read and stored back as the string "7", and the CMS answer
		// raises the version from 1 to 2 and sets the namespace.
		assertStarted(LoginActivity.class, start());
		assertEquals("7", prefs().getString("paramProviderId", null));
		assertEquals(2, prefs().getInt("PARAM_VERSION", 0));
		assertEquals("Zakelijk", prefs().getString("PARAM_NAMESPACE_BMU", null));
		// The local namespace changes while the stored version stays 2, so a second check with the
		// CMS must leave "Eigen" untouched.
		prefs().edit().putString("PARAM_NAMESPACE_BMU", "Eigen").commit();
		assertStarted(LoginActivity.class, start());
		assertEquals("Eigen", prefs().getString("PARAM_NAMESPACE_BMU", null));
	}

	@Test
	@Config(application = WeGoApplication.class)
	public void anUnknownStoredProviderShowsTheAlertAndGoesOnToLogin() throws Exception {
		// The CMS does not know provider 99, so the activity shows the provider error alert and
		// still goes on to the login.
		prefs().edit().putString("paramProviderId", "99").commit();
		SetupActivity activity = start();
		assertStarted(LoginActivity.class, activity);
		assertEquals(activity.getString(R.string.alert_error_provider_id_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
