/*
 * Tests the registration screen and the driver-licence screen it leads to. An entered address is
 * sent to the server as a subscription behind a spinner, while an empty one only gives a toast.
 * The deposit and call buttons hand off to the browser and the dialler. The licence is mailed with
 * both photos once each side has one. The photo helper plays the camera's part: it clicks a side's
 * button, answers the capture intent and reads back the file the app named for the photo.
 */
package nl.raltedor.wego.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import nl.raltedor.wego.R;
import nl.raltedor.wego.host.HostTest;
import nl.raltedor.wego.provider.Provider;

public class RegisterActivityTest extends HostTest {

	/**
	 * Sets up a fresh screen and fills in the address without submitting it.
	 */
	private RegisterActivity register(String email) {
		RegisterActivity activity = Robolectric.setupActivity(RegisterActivity.class);
		((EditText) activity.findViewById(R.id.textEmailAddress)).setText(email);
		return activity;
	}

	@Test
	public void anEmailAddressSubscribesAtTheServer() throws Exception {
		// Before a request the app logs in with the stored credentials; without any, subscribing fails.
		login("jan@example.com");
		register("nieuw@example.com").findViewById(R.id.buttonRegister).performClick();
		// the request runs in the background while the spinner shows
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The toast names the address, and the spinner must be gone once it shows.
		toast("Aanmelding verstuurd naar nieuw@example.com.");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The last recorded subscription is this one; the provider comes back as a Long.
		Map<String, Object> sent = server.subscriptions().get(server.subscriptions().size() - 1);
		assertEquals("nieuw@example.com", sent.get("email"));
		assertEquals(6471L, sent.get("provider"));
	}

	@Test
	public void anEmptyAddressIsAskedFor() {
		RegisterActivity activity = register("");
		click(activity, R.id.buttonRegister);
		assertEquals(app.getString(R.string.message_emailaddress_fillin), ShadowToast.getTextOfLatestToast());
		// Clearing lets the next check prove that the licence button raised its own toast.
		ShadowToast.reset();
		click(activity, R.id.buttonSendDriverLicense);
		assertEquals(app.getString(R.string.message_emailaddress_fillin), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void depositAndCallOpenTheProvider() {
		// The test expects both buttons to work with an empty address.
		RegisterActivity activity = register("");
		click(activity, R.id.buttonPayDeposit);
		Intent deposit = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, deposit.getAction());
		assertEquals(Provider.urlPaymentDeposit(), deposit.getDataString());
		click(activity, R.id.buttonCallProvider);
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + Provider.phoneNumber(), call.getDataString());
	}

	@Test
	public void theDriverLicenceIsMailedWithBothSides() {
		RegisterActivity register = register("nieuw@example.com");
		click(register, R.id.buttonSendDriverLicense);
		DriverLicenseActivity activity = next(register, DriverLicenseActivity.class);
		Uri front = Uri.parse("content://media/external/images/media/1");
		Uri back = Uri.parse("content://media/external/images/media/2");
		photo(activity, R.id.buttonFrontSide, Activity.RESULT_OK, front);
		// A cancelled back photo must leave sending disabled; only a second, accepted photo
		// enables it.
		photo(activity, R.id.buttonBackSide, Activity.RESULT_CANCELED, null);
		assertFalse(activity.findViewById(R.id.buttonSendDriverLicense).isEnabled());
		photo(activity, R.id.buttonBackSide, Activity.RESULT_OK, back);
		assertTrue(activity.findViewById(R.id.buttonSendDriverLicense).isEnabled());

		click(activity, R.id.buttonSendDriverLicense);
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		// Sent to the support address with the entered address in copy and the two photos in
		// front-then-back order; afterwards the screen finishes.
		assertArrayEquals(new String[] { Provider.emailSupport() }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertArrayEquals(new String[] { "nieuw@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_CC));
		assertEquals(Arrays.asList(front, back), mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aCameraThatGivesNoUriLeavesThePhotosWhereTheyWereAskedFor() {
		RegisterActivity register = register("nieuw@example.com");
		click(register, R.id.buttonSendDriverLicense);
		DriverLicenseActivity activity = next(register, DriverLicenseActivity.class);
		// Without a returned uri, the mail is expected to carry the output files the app asked the
		// camera for, one per side.
		Uri front = photo(activity, R.id.buttonFrontSide, Activity.RESULT_OK, null);
		Uri back = photo(activity, R.id.buttonBackSide, Activity.RESULT_OK, null);
		assertNotEquals(front, back);
		click(activity, R.id.buttonSendDriverLicense);
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Arrays.asList(front, back), mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
	}

	/**
	 * Takes a photo with the device's camera, which answers with the given result; returns the file the app asked the
	 * camera to save it in (the device hands the camera the media store's row of it).
	 */
	private static Uri photo(Activity activity, int button, int result, Uri uri) {
		activity.findViewById(button).performClick();
		Intent camera = shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// A null uri gives a result with no data Intent at all, like a camera that only writes to
		// the requested output.
		shadowOf(activity).receiveResult(camera, result, uri == null ? null : new Intent().setData(uri));
		// Looks up the media store row named in EXTRA_OUTPUT and reads its DATA column, the file
		// path; the file uri built from it is what the mail must carry when the camera gave none.
		Cursor row = activity.getContentResolver().query((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		row.moveToFirst();
		return Uri.fromFile(new File(row.getString(0)));
	}
}
