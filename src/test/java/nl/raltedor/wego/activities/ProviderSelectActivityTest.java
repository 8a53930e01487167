/*
 * Walks through choosing a provider by id: the id is typed and submitted on the provider screen,
 * and the test then reads which settings were stored and which screen started. A known id, reached
 * from the setup screen's choice dialog, fills in the provider's application code, image address
 * and type-of-use flag. An unknown id shows the provider error alert and stores no provider id.
 */
package nl.raltedor.wego.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.host.HostTest;

@Config(application = WeGoApplication.class)
public class ProviderSelectActivityTest extends HostTest {

	/**
	 * Types the id and presses select, then returns the same activity so a test can chain its
	 * checks on it.
	 */
	private ProviderSelectActivity select(ProviderSelectActivity activity, String id) {
		((EditText) activity.findViewById(R.id.text_edit_provider_id)).setText(id);
		click(activity, R.id.button_select_provider);
		return activity;
	}

	@Test
	public void aBusinessUserSelectsAProviderAtTheCmsAndGoesOnToLogin() throws Exception {
		SetupActivity setup = Robolectric.setupActivity(SetupActivity.class);
		// Item 1 of the setup dialog leads on to the provider screen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ProviderSelectActivity activity = select(next(setup, ProviderSelectActivity.class), "7");
		assertStarted(LoginActivity.class, activity);
		assertEquals("7", prefs().getString("paramProviderId", null));
		assertEquals("Zakelijk-App", prefs().getString("PARAM_APPLICATION_CODE_BMU", null));
		// The image address is built from the running server's url.
		assertEquals(server.url() + "/images", prefs().getString("PARAM_IMAGE_URL", null));
		assertTrue(prefs().getBoolean("PARAM_IS_TYPE_OF_USE_RELEVANT", false));
	}

	@Test
	public void anUnknownIdShowsTheProviderAlert() throws Exception {
		ProviderSelectActivity activity = select(Robolectric.setupActivity(ProviderSelectActivity.class), "99");
		assertStarted(LoginActivity.class, activity);
		assertEquals(activity.getString(R.string.alert_error_provider_id_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(prefs().getString("paramProviderId", null));
	}
}
