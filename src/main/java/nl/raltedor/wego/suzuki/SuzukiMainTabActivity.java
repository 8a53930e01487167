/*
 * Replaces the tabs set up by the base activity with four tabs in a fixed order, then recolours
 * them.
 */
package nl.raltedor.wego.suzuki;

import android.os.Bundle;

import nl.raltedor.wego.activities.MainTabActivity;

public class SuzukiMainTabActivity
	extends MainTabActivity
{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Clearing first drops every tab the base onCreate added. The order of the addTab calls
		// below is the order shown on screen.
		getTabHost().clearAllTabs();

		getTabHost().addTab(getNewReservationTab());
		getTabHost().addTab(getHomeTab());
		getTabHost().addTab(getReservationsListTab());
		getTabHost().addTab(getRatingAndReviewTab());

		colorTabs();
	}

}
