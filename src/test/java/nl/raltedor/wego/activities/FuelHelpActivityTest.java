/*
 * Checks the fuel help screen reached from the current ride. It shows the car's fuel type and card
 * code, keeps a typed odometer value across a new instance built from the same intent, and opens
 * the gas stations map. A resource id other than the ride's makes it fetch that car instead.
 */
package nl.raltedor.wego.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

import nl.raltedor.wego.R;
import nl.raltedor.wego.host.HostTest;

public class FuelHelpActivityTest extends HostTest {

	@Test
	public void fuelHelpForTheRideShowsFuelAndCardKeepsTheOdometerAndFindsGasStations() throws Exception {
		HomeActivity home = ride(101);
		click(home, R.id.textViewVerlengen);
		ActualRideActivity ride = next(home, ActualRideActivity.class);
		click(ride, R.id.buttonFuelHelp);
		// Kept, so a second screen can be built from this very intent below.
		Intent help = shadowOf(ride).getNextStartedActivity();
		FuelHelpActivity fuel = Robolectric.buildActivity(FuelHelpActivity.class, help).setup().get();
		assertEquals("Benzine", text(fuel, R.id.textViewFuelType));
		assertEquals("1234", text(fuel, R.id.textViewFuelCardCode));
		((EditText) fuel.findViewById(R.id.editCarOdo)).setText("012345");
		click(fuel, R.id.buttonFuelStations);
		assertStarted(GazStationsAvitivity.class, fuel);

		fuel = Robolectric.buildActivity(FuelHelpActivity.class, help).setup().get();
		// The value typed into the first instance comes back in a fresh one, so it is stored
		// outside the activity.
		assertEquals("012345", text(fuel, R.id.editCarOdo));
	}

	@Test
	public void anotherCarThanTheRidesIsFetched() throws Exception {
		ride(101);
		Intent intent = new Intent(app, FuelHelpActivity.class).putExtra("resourceId", 103);
		final FuelHelpActivity fuel = Robolectric.buildActivity(FuelHelpActivity.class, intent).setup().get();
		// The other car is fetched in the background, so the test waits for a filled card code
		// before reading both fields.
		until(new Callable<Boolean>() {
			public Boolean call() {
				return text(fuel, R.id.textViewFuelCardCode).length() > 0;
			}
		});
		assertEquals("Diesel", text(fuel, R.id.textViewFuelType));
		assertEquals("3456", text(fuel, R.id.textViewFuelCardCode));
	}
}
