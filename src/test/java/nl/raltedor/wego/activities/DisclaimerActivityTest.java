package nl.raltedor.wego.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import nl.raltedor.wego.R;

public class DisclaimerActivityTest extends ScreenTest {

	private static String text(DisclaimerActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void itShowsVersionNamespaceAndApiAndCallsOrMailsTheDeveloper() throws Exception {
		DisclaimerActivity activity = Robolectric.setupActivity(DisclaimerActivity.class);
		assertEquals(String.format(activity.getString(R.string.value_version), "1.0", 1),
				text(activity, R.id.textViewAppVersion));
		assertEquals("Suzuki", text(activity, R.id.textViewAppNameSpace));
		assertEquals("https://api.carsharing.example/index.php", text(activity, R.id.textViewAppApi));
		activity.findViewById(R.id.buttonCallDeveloper).performClick();
		Intent intent = started(activity);
		assertEquals(Intent.ACTION_CALL, intent.getAction());
		assertEquals(Uri.parse("tel:" + activity.getString(R.string.developer_phone)), intent.getData());
		activity.findViewById(R.id.buttonMailDeveloper).performClick();
		intent = started(activity);
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertArrayEquals(new String[] { activity.getString(R.string.developer_mail) },
				intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(activity.getString(R.string.contact_mail_subject), intent.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
