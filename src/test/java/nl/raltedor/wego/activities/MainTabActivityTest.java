/*
 * Checks the tab screens: which screen each tab holds for a driver, an owner and the brand. It
 * also checks that only one screen runs at a time, and that the selected tab's indicator is grey
 * while the others have the unselected colour.
 */
package nl.raltedor.wego.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.host.HostTest;
import nl.raltedor.wego.suzuki.SuzukiMainTabActivity;

public class MainTabActivityTest extends HostTest {

	/**
	 * Opens each tab in turn: its screen runs, the screen left is paused, and only its indicator is coloured apart;
	 * the last tab left is resumed when shown again.
	 */
	private void assertTabs(Class<? extends MainTabActivity> cls, Class<?>... screens) {
		MainTabActivity tabs = Robolectric.setupActivity(cls);
		assertEquals(screens.length, tabs.getTabWidget().getChildCount());
		int inactive = app.getResources().getColor(R.color.tab_unselected);
		Activity left = null;
		// Runs from the last tab down, so each switch leaves the tab just above; after the loop,
		// tab 0 is shown and tab 1 was the last one left.
		for (int i = screens.length - 1; i >= 0; i--) {
			tabs.switchTo(i);
			Activity screen = tabs.getLocalActivityManager().getCurrentActivity();
			assertEquals(screens[i], screen.getClass());
			// The screen left by the switch must no longer be resumed.
			assertTrue(left == null || !left.isResumed());
			left = screen;
			for (int j = 0; j < screens.length; j++) {
				// Only the selected tab i is grey; every other tab has the tab_unselected colour.
				assertEquals(i == j ? Color.GRAY : inactive,
						((ColorDrawable) tabs.getTabWidget().getChildAt(j).getBackground()).getColor());
			}
		}
		// Tab 1 is shown again and resumes, while tab 0, now left, is paused.
		tabs.switchTo(1);
		assertTrue(tabs.getLocalActivityManager().getCurrentActivity().isResumed());
		assertFalse(left.isResumed());
	}

	@Test
	@Config(application = WeGoApplication.class)
	public void aDriverGetsHomeNewReservationReservationsAndRating() throws Exception {
		login("jan@example.com");
		assertTabs(MainTabActivity.class, HomeActivity.class, NewReservation.class, ReservationList.class,
				RatingAndReviewActivity.class);
	}

	@Test
	@Config(application = WeGoApplication.class)
	public void anOwnerGetsHomeOwnReservationRentListAndMyCars() throws Exception {
		login("els@example.com");
		assertTabs(MainTabActivity.class, HomeActivity.class, NewOwnReservation.class, RentListActivity.class,
				OwnerResourcesListActivity.class);
	}

	@Test
	public void theBrandGivesNewReservationHomeReservationsAndRating() throws Exception {
		login("jan@example.com");
		assertTabs(SuzukiMainTabActivity.class, NewReservation.class, HomeActivity.class, ReservationList.class,
				RatingAndReviewActivity.class);
	}
}
