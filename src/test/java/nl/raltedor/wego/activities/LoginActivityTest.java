/*
 * Drives the login screen by typing credentials into the fields and clicking the login button.
 * Success reaches the main tabs, failure shows an error toast and clears the password, and a user
 * with both roles gets a role dialog. Other cases cover the remembered fields, the brand's hidden
 * explore pages and the provider's logo scaled on decode. In the generic application, they also
 * cover the swipeable explore pages and the buttons that open the provider's web pages.
 */
package nl.raltedor.wego.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ViewFlipper;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.host.HostTest;
import nl.raltedor.wego.model.User;
import nl.raltedor.wego.provider.Provider;
import nl.raltedor.wego.suzuki.SuzukiMainTabActivity;
import nl.raltedor.wego.util.PreferencesUtil;

public class LoginActivityTest extends HostTest {

	/**
	 * Builds a fresh screen each time, fills both fields and clicks login; the caller checks what
	 * follows.
	 */
	private LoginActivity loginWith(String email, String password) {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		((EditText) activity.findViewById(R.id.loginNameText)).setText(email);
		((EditText) activity.findViewById(R.id.passwordText)).setText(password);
		click(activity, R.id.buttonLogin);
		return activity;
	}

	@Test
	public void aSeedDriverLogsInAndReachesTheMainTabs() throws Exception {
		assertStarted(SuzukiMainTabActivity.class, loginWith("jan@example.com", PASSWORD));
		assertEquals("Driver", service().getUser().getDriverRole());
	}

	@Test
	public void aWrongPasswordShowsTheErrorAndClearsThePassword() throws Exception {
		final LoginActivity activity = loginWith("jan@example.com", "fout");
		// The failed login answers in the background, so the test waits for the first toast.
		until(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getLatestToast() != null;
			}
		});
		assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
		// The password field is emptied after the failure.
		assertEquals("", text(activity, R.id.passwordText));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aDriverAndOwnerChoosesARoleInTheDialog() throws Exception {
		LoginActivity activity = loginWith("piet@example.com", PASSWORD);
		// Item 1 picks the owner role, after which the driver role is null.
		shadowOf(dialog(activity.getString(R.string.dialog_choose_role))).clickOnItem(1);
		assertStarted(SuzukiMainTabActivity.class, activity);
		User user = service().getUser();
		assertNull(user.getDriverRole());
		assertEquals("Owner", user.getOwnerRole());
	}

	@Test
	public void rememberMeFillsTheFieldsAgain() throws Exception {
		login("jan@example.com");
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		assertEquals("jan@example.com", text(activity, R.id.loginNameText));
		assertEquals(PASSWORD, text(activity, R.id.passwordText));
		// With remember me off, a new screen leaves the email field empty.
		prefs().edit().putBoolean("paramRememberMe", false).commit();
		activity = Robolectric.setupActivity(LoginActivity.class);
		assertEquals("", text(activity, R.id.loginNameText));
	}

	@Test
	public void theBrandShowsNoExplorePagesAndInfoOpensTheDisclaimer() throws Exception {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.exploreWeGoLayout).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonNotRegistered).getVisibility());
		// With no touch listener, swipes on the container do nothing here.
		assertNull(shadowOf((View) activity.findViewById(R.id.Container)).getOnTouchListener());
		click(activity, R.id.buttonInfo);
		assertStarted(DisclaimerActivity.class, activity);
	}

	@Test
	public void aProvidersImageIsDecodedAtAQuarterOfItsSize() {
		// The logo's width of 40 comes from the 160-pixel-wide image decoded at a quarter: 160 / 4
		// = 40.
		prefs().edit().putString("PARAM_IMAGE_URL", server.url() + "/images")
				.putString("PARAM_LOGO_NAVIGATION_BAR", "p1_logo_nav.png").commit();
		// 160 x 40 on the server
		assertEquals(40, PreferencesUtil.getLogoNavigationBar(prefs(), app).getWidth());
	}

	private static void swipe(View view, float fromY, float toY) {
		// Sends a down event at fromY and an up event 100 ms later at toY, both at x 100, so the
		// listener sees a vertical swipe.
		long t = SystemClock.uptimeMillis();
		View.OnTouchListener listener = shadowOf(view).getOnTouchListener();
		listener.onTouch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		listener.onTouch(view, MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	private static void assertOpens(String url, LoginActivity activity, int button) throws Exception {
		// The click is performed directly, and the started intent must view the given uri.
		activity.findViewById(button).performClick();
		Intent intent = started(activity);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse(url), intent.getData());
	}

	@Test
	@Config(application = WeGoApplication.class)
	public void weGoFlipsTheExplorePagesAndOpensTheProvidersPages() throws Exception {
		// Set before the screen is built, so the screen reads it when created.
		prefs().edit().putString("paramProviderId", "1").commit();
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.exploreWeGoLayout).getVisibility());
		ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.ViewFlipperLogin);
		View container = activity.findViewById(R.id.Container);
		// An upward swipe from 500 to 100 moves to page 1; a second upward swipe stays on 1, so 1
		// is the last page; a downward swipe returns to 0.
		swipe(container, 500, 100);
		assertEquals(1, flipper.getDisplayedChild());
		swipe(container, 500, 100);
		assertEquals(1, flipper.getDisplayedChild());
		swipe(container, 100, 500);
		assertEquals(0, flipper.getDisplayedChild());
		assertOpens(Provider.urlRegister(), activity, R.id.buttonNotRegistered);
		assertOpens(Provider.urlPasswordForgotten(), activity, R.id.buttonPasswordForgotten);
		assertOpens(Provider.urlRegisterDriver(), activity, R.id.buttonWordLid);
		// This button switches the register button from the driver's page to the owner's.
		click(activity, R.id.buttonHuurderVerhuurder);
		assertOpens(Provider.urlRegisterOwner(), activity, R.id.buttonWordLid);
	}
}
