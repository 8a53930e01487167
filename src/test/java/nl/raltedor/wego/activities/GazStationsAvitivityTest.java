/*
 * Checks the gas stations map. It centres on the device's place, shows the stations as pins in two
 * overlays, opens a balloon with the address on a tap, and searches again only when the map is
 * panned far enough. A second case starts with no known place and lets the first location fix load
 * the stations and close the dialog.
 */
package nl.raltedor.wego.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import nl.raltedor.wego.R;
import nl.raltedor.wego.host.HostTest;
import nl.raltedor.wego.suzuki.SuzukiMainTabActivity;

public class GazStationsAvitivityTest extends HostTest {

	@Test
	public void theStationsAroundTheDeviceShowAndAPanOfMoreThanFourKilometresSearchesAgain() throws Exception {
		login("jan@example.com");
		SuzukiMainTabActivity tabs = Robolectric.buildActivity(SuzukiMainTabActivity.class).setup().get();
		tabs.getTabHost().setCurrentTab(1);
		// Tab 1 of the brand's tab screen holds the home screen.
		HomeActivity home = (HomeActivity) tabs.getLocalActivityManager().getCurrentActivity();
		click(home, R.id.buttonbenzineinfo);
		GazStationsAvitivity activity = next(home, GazStationsAvitivity.class);

		MapView map = map(activity, 4);
		// GeoPoint takes microdegrees, so 52370200 is 52.3702 and 4895200 is 4.8952.
		assertEquals(new GeoPoint(52370200, 4895200), map.getMapCenter());
		assertEquals("[BP Stadhouderskade, Esso Amstelveenseweg, Tango Haarlemmerweg]", pins(map, 0));
		assertEquals("[Shell Wibautstraat]", pins(map, 1));
		ItemizedOverlay<?> shell = (ItemizedOverlay<?>) map.getOverlays().get(1);
		shell.onTap(shell.getItem(0).getPoint(), map);
		// The balloon is added as the map's last child, so the snippet is read from there.
		assertEquals("Wibautstraat 120, Amsterdam",
				text(map.getChildAt(map.getChildCount() - 1), R.id.balloon_item_snippet));

		// 2.8 km: no new search; then 5.4 km, where only the Tango station lies within the 5000 m of zoom 14
		drag(map, new GeoPoint(52390000, 4870000));
		drag(map, new GeoPoint(52410000, 4850000));
		// Waits for the new search's pins before reading them.
		map(activity, 1);
		assertEquals("[Tango Haarlemmerweg]", pins(map, 0));
	}

	@Test
	public void withoutAnyKnownPlaceTheFirstFixShowsTheStations() throws Exception {
		login("jan@example.com");
		// Both the user's place and the GPS fix are cleared, so only the network provider's last
		// fix is left.
		service().getUser().setLocation(null);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		GazStationsAvitivity activity = Robolectric.setupActivity(GazStationsAvitivity.class);
		activity.onLocationChanged(locations.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
		map(activity, 4);
		// The latest dialog is closed once the fix has loaded the stations.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
