/*
 * Checks the damage screen when opened from a running ride and from an intent naming a car. It
 * opens with a dialog quoting the car's known damage. The negative answer reports new damage and
 * keeps the screen open for photos, calls and a picture mail, while the positive answer reports
 * none and closes with a result. Reports are read from the server's list after a count taken
 * before answering.
 */
package nl.raltedor.wego.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import nl.raltedor.wego.R;
import nl.raltedor.wego.host.HostTest;
import nl.raltedor.wego.provider.Provider;
import nl.raltedor.wego.util.BookingRequestBuilder;

public class DamageActivityTest extends HostTest {

	@Test
	public void newDamageIsReportedAndItsPicturesMailedToTheDamageDesk() throws Exception {
		HomeActivity home = ride(101);
		click(home, R.id.buttonPechofSchade);
		DamageActivity damage = next(home, DamageActivity.class);
		String known = text(damage, R.id.editTextKnownDamage);
		assertEquals("Kras op de achterbumper", known);
		// The dialog's message is the current-situation text with the known damage filled in.
		assertEquals(String.format(damage.getString(R.string.dialog_damage_current_situation), known),
				"" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// This count is taken before answering and passed to report with the car id to read the
		// report the answer adds.
		int reports = server.reports().size();
		press(dialog(damage.getString(R.string.dialog_damage_title)), AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Damage=true", report(reports, 101));
		assertFalse(damage.isFinishing());

		click(damage, R.id.buttonDamageTakePicture);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(damage).getNextStartedActivity().getAction());
		click(damage, R.id.buttonCallWego);
		assertEquals("tel:" + damage.getString(R.string.wego_phonenumber_support), shadowOf(damage).getNextStartedActivity().getDataString());

		click(damage, R.id.buttonDamageSendPicture);
		Intent pick = shadowOf(damage).getNextStartedActivity();
		CustomGalleryActivity gallery = Robolectric.buildActivity(CustomGalleryActivity.class, pick).setup().get();
		// Idling the main looper lets the gallery fill its grid before rows are clicked.
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = (GridView) gallery.findViewById(R.id.PhoneImageGrid);
		// Tapping a thumbnail and ticking a box both select an image, so two images come back.
		grid.getChildAt(0).findViewById(R.id.thumbImage).performClick();
		grid.getChildAt(2).findViewById(R.id.itemCheckBox).performClick();
		click(gallery, R.id.selectBtn);
		ArrayList<String> images = shadowOf(gallery).getResultIntent().getStringArrayListExtra("images");
		assertEquals(2, images.size());
		// The gallery's result is handed back by hand, which makes the damage screen start the
		// mail.
		shadowOf(damage).receiveResult(pick, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());

		Intent mail = shadowOf(damage).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertArrayEquals(new String[] { Provider.damageSupport() }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(String.format(damage.getString(R.string.mail_damage_subject), "12-ABC-3"), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		ArrayList<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// Attachments keep the selection order: the second image is the second stream.
		assertEquals(Uri.fromFile(new java.io.File(images.get(1))), attached.get(1));
		// Returning from the mail finishes the screen with Damage true in its result.
		shadowOf(damage).receiveResult(mail, Activity.RESULT_OK, null);
		assertTrue(damage.isFinishing());
		assertTrue(shadowOf(damage).getResultIntent().getBooleanExtra("Damage", false));
	}

	/**
	 * A running ride on 101 and a request on 102 both lose to the intent's resourceId 105, whose
	 * known damage is shown and reported.
	 */
	@Test
	public void aRideOrACarLookedAtLeavesTheCheckToTheCarAskedFor() throws Exception {
		ride(101);
		BookingRequestBuilder.getInstance().setResource(service().getResource(102));
		Intent intent = new Intent(app, DamageActivity.class).putExtra("resourceId", 105);
		DamageActivity damage = Robolectric.buildActivity(DamageActivity.class, intent).setup().get();
		AlertDialog check = dialog(damage.getString(R.string.dialog_damage_title));
		assertEquals("Spiegel rechts geplakt", text(damage, R.id.editTextKnownDamage));
		int reports = server.reports().size();
		// The positive answer means no new damage: the report says false and the screen returns
		// RESULT_OK with Damage false.
		press(check, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Damage=false", report(reports, 105));
		assertEquals(Activity.RESULT_OK, shadowOf(damage).getResultCode());
		assertFalse(shadowOf(damage).getResultIntent().getBooleanExtra("Damage", true));
	}
}
