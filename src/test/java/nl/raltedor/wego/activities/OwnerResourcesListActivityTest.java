package nl.raltedor.wego.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.annotation.Config;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoApplication;

/** The owner's my-cars tab, in the generic application. */
@Config(application = WeGoApplication.class)
public class OwnerResourcesListActivityTest extends Bookings {

	@Test
	public void theOwnCarsShowWithCostsAndPictureAndARowOpensTheCar() throws Exception {
		login("els@example.com");
		OwnerResourcesListActivity activity = tab(MainTabActivity.class, 3);
		final ListView list = (ListView) activity.findViewById(R.id.resources_home_location_table);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null;
			}
		});
		assertEquals(3, list.getAdapter().getCount());
		final View row = list.getAdapter().getView(0, null, list);
		assertEquals("Blauwe Swift", text(row, R.id.carAlias));
		assertEquals("€ 4.50 per uur, € 0.25 per km, € 0.10", text(row, R.id.costs));
		until(new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) row.findViewById(R.id.carImage)).getDrawable() != null;
			}
		});
		row.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(CarResourceActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(101, intent.getIntExtra("resourceId", 0));
	}
}
