package nl.raltedor.wego.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.annotation.Config;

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
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Blauwe Swift", text(row, R.id.carAlias));
		assertEquals("€ 4.50 per uur, € 0.25 per km, € 0.10", text(row, R.id.costs));
		until(hasPicture((ImageView) row.findViewById(R.id.carImage)));
		row.performClick();
		Intent intent = assertStarted(CarResourceActivity.class, activity);
		assertEquals(101, intent.getIntExtra("resourceId", 0));
	}
}
