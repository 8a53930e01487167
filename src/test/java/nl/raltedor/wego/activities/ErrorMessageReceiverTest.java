/*
 * Checks the error toast shown when a service call fails. After a real login, the test breaks
 * either the session token or the network, makes one bookings call, then idles the main looper so
 * the posted toast appears.
 */
package nl.raltedor.wego.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import nl.raltedor.wego.R;
import nl.raltedor.wego.host.HostTest;

public class ErrorMessageReceiverTest extends HostTest {

	@Test
	public void anErrorAnswerOfTheServerShowsItsMessageAndCode() throws Exception {
		login("jan@example.com");
		// The server no longer knows the session.
		prefs().edit().putString("access_token", "verlopen").commit();
		service().getFutureBookings();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Niet ingelogd of sessie verlopen (fout 401)", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutNetworkTheMessageTellsWhereWithCode0() throws Exception {
		login("jan@example.com");
		// With no active network, the toast appends "(Netwerk)" and code 0 to the no-network text.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		service().getFutureBookings();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.showedToast(app.getString(R.string.message_no_network_available) + " (Netwerk) (fout 0)"));
	}
}
