/*
 * Rates the last ride on the rating tab and follows the thanks screen: the review that reaches the
 * server, the site link and the return home. Two more tests check that a thanks screen that has
 * been left keeps no APP_RESET receiver, and that without a last ride a toast shows and no review
 * is sent.
 */
package nl.raltedor.wego.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import nl.raltedor.wego.R;
import nl.raltedor.wego.host.HostTest;
import nl.raltedor.wego.model.Booking;
import nl.raltedor.wego.suzuki.SuzukiMainTabActivity;

/** The rating tab and the thanks screen after it. */
public class RatingAndReviewActivityTest extends HostTest {

	@Test
	public void theLastRideIsRatedAndTheThanksGoHome() throws Exception {
		login("jan@example.com");
		// Fetched before the tab opens, so its alias and booking id can be compared with what the
		// screen shows and sends.
		Booking last = service().getLastRide();
		RatingAndReviewActivity rating = tab(SuzukiMainTabActivity.class, 3);
		// The car label fills in only after loading, so the test waits for it.
		until(shows(rating, R.id.labelCarDescription, last.getResource().getAlias()));
		click(rating, R.id.buttonStar4);
		((EditText) rating.findViewById(R.id.reviewNote)).setText("Schone auto");
		click(rating, R.id.buttonSendReview);
		Intent thanksScreen = started(rating);
		List<Map<String, Object>> reviews = server.reviews();
		Map<String, Object> review = reviews.get(reviews.size() - 1);
		// Numbers in the server's review map are Longs, so the int booking id is widened for
		// equals to match; 4L likewise.
		assertEquals((long) last.getBookingId(), review.get("BookingId"));
		assertEquals(4L, review.get("rating"));
		assertEquals("Schone auto", review.get("note"));

		// Built from the started intent, so the thanks screen gets the extras the rating screen
		// put in it.
		RatingAndReviewThanksActivity thanks = Robolectric.buildActivity(RatingAndReviewThanksActivity.class, thanksScreen).setup().get();
		click(thanks, R.id.buttonSiteInfo);
		Intent site = shadowOf(thanks).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("https://www.example.com/", site.getDataString());
		// after five seconds
		Intent home = assertStarted(SuzukiMainTabActivity.class, thanks);
		// Going home must clear the back stack and carry no other flags.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
	}

	@Test
	public void aThanksScreenThatIsLeftKeepsNoReceiver() {
		// Takes the thanks screen through its whole lifecycle before the registered receivers are
		// checked.
		Robolectric.buildActivity(RatingAndReviewThanksActivity.class).setup().pause().stop().destroy();
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("nl.raltedor.wego.APP_RESET")));
	}

	@Test
	public void withoutALastRideTheToastShowsAndNothingIsSent() throws Exception {
		login("piet@example.com");
		// the driver's choice at login
		service().getUser().setOwnerRole(null);
		RatingAndReviewActivity rating = tab(SuzukiMainTabActivity.class, 3);
		toast(rating.getString(R.string.message_no_previous_ride_found));
		// Counted first, so only a review sent by this click would change the number.
		int reviews = server.reviews().size();
		click(rating, R.id.buttonStar5);
		click(rating, R.id.buttonSendReview);
		// Runs any posted main-thread work, so a send or start would already show before the null
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(rating).getNextStartedActivity());
		assertEquals(reviews, server.reviews().size());
	}
}
