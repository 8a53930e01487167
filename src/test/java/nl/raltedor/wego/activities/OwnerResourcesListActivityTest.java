/*
 * Runs the owner's car list in the generic application. One test expects three cars with their
 * costs and picture, and a row that opens the car screen with its resource id. The other holds the
 * server's lock while the list is created and destroyed, to check that the loading spinner does
 * not outlive the screen.
 */
package nl.raltedor.wego.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.host.HostTest;

/** The owner's my-cars tab, in the generic application. */
@Config(application = WeGoApplication.class)
public class OwnerResourcesListActivityTest extends HostTest {

	@Test
	public void theOwnCarsShowWithCostsAndPictureAndARowOpensTheCar() throws Exception {
		login("els@example.com");
		OwnerResourcesListActivity activity = tab(MainTabActivity.class, 3);
		ListView list = rows(activity);
		assertEquals(3, list.getAdapter().getCount());
		// Builds the first row straight from the adapter with no view to reuse, so the check does
		// not depend on the list having laid out its children.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Blauwe Swift", text(row, R.id.carAlias));
		assertEquals("€ 4.50 per uur, € 0.25 per km, € 0.10", text(row, R.id.costs));
		// The picture arrives later than the row, so the test waits for it.
		until(hasPicture((ImageView) row.findViewById(R.id.carImage)));
		row.performClick();
		Intent intent = assertStarted(CarResourceActivity.class, activity);
		assertEquals(101, intent.getIntExtra("resourceId", 0));
	}

	@Test
	public void aScreenLeftWhileTheCarsLoadTakesItsSpinnerAlong() throws Exception {
		login("els@example.com");
		Dialog spinner;
		// the stand-in answers only once the lock is let go
		synchronized (server) {
			// Only create runs, so the list starts loading but is destroyed before its request can
			// be answered.
			ActivityController<OwnerResourcesListActivity> list = Robolectric.buildActivity(OwnerResourcesListActivity.class).create();
			spinner = ShadowDialog.getLatestDialog();
			list.destroy();
		}
		assertFalse(spinner.isShowing());
	}
}
