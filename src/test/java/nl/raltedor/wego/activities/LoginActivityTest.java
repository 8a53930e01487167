package nl.raltedor.wego.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import nl.raltedor.wego.R;
import nl.raltedor.wego.host.HostTest;
import nl.raltedor.wego.suzuki.SuzukiMainTabActivity;

public class LoginActivityTest extends HostTest {

	private LoginActivity loginWith(String email, String password) {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		((EditText) activity.findViewById(R.id.loginNameText)).setText(email);
		((EditText) activity.findViewById(R.id.passwordText)).setText(password);
		activity.findViewById(R.id.buttonLogin).performClick();
		return activity;
	}

	@Test
	public void aSeedDriverLogsInAndReachesTheMainTabs() throws Exception {
		final LoginActivity activity = loginWith("jan@example.com", PASSWORD);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SuzukiMainTabActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Driver", ((nl.raltedor.wego.WeGoApplication) app).getBmuService().getUser().getDriverRole());
	}

	@Test
	public void aWrongPasswordShowsTheErrorAndClearsThePassword() throws Exception {
		final LoginActivity activity = loginWith("jan@example.com", "fout");
		until(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getLatestToast() != null;
			}
		});
		assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
		assertEquals("", ((EditText) activity.findViewById(R.id.passwordText)).getText().toString());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
