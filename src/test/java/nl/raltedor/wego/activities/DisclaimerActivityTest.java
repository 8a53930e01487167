/*
 * Checks the about screen: the version text built from the version name and code, the app's
 * namespace and API address, and the two buttons that call or mail the developer using the number,
 * address and subject from resources.
 */
package nl.raltedor.wego.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;

import nl.raltedor.wego.R;
import nl.raltedor.wego.host.HostTest;

public class DisclaimerActivityTest extends HostTest {

	@Test
	public void itShowsVersionNamespaceAndApiAndCallsOrMailsTheDeveloper() throws Exception {
		DisclaimerActivity activity = Robolectric.setupActivity(DisclaimerActivity.class);
		// Version name 1.0 and code 1 are filled into the value_version pattern, the same way the
		// screen formats them.
		assertEquals(String.format(activity.getString(R.string.value_version), "1.0", 1),
				text(activity, R.id.textViewAppVersion));
		assertEquals("Suzuki", text(activity, R.id.textViewAppNameSpace));
		assertEquals("https://api.carsharing.example/index.php", text(activity, R.id.textViewAppApi));
		click(activity, R.id.buttonCallDeveloper);
		Intent intent = started(activity);
		assertEquals(Intent.ACTION_CALL, intent.getAction());
		// The call button dials directly with ACTION_CALL instead of opening the dialler.
		assertEquals(Uri.parse("tel:" + activity.getString(R.string.developer_phone)), intent.getData());
		click(activity, R.id.buttonMailDeveloper);
		intent = started(activity);
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertArrayEquals(new String[] { activity.getString(R.string.developer_mail) },
				intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(activity.getString(R.string.contact_mail_subject), intent.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
