/*
 * Shows gas stations on a map around the user's position and searches again whenever the map is
 * panned far enough. The start position is the last GPS fix, else the user's stored location; with
 * neither, the first location update centres the map and starts the search. GasStationsTask asks
 * GoogleService for places of type "gas_station", with a radius picked from the zoom level. It
 * then replaces the markers in two overlays: one for stations whose name contains "shell" and one
 * for all others. Location updates are requested in onResume and removed in onPause.
 */
package nl.raltedor.wego.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.WeGoException;
import nl.raltedor.wego.activities.overlays.ImageOverlayItem;
import nl.raltedor.wego.activities.overlays.custom.GazStationsItemizedOverlay;
import nl.raltedor.wego.activities.views.PannableMapView;
import nl.raltedor.wego.service.GoogleService;
import nl.raltedor.wego.util.BookingRequestBuilder;
import nl.raltedor.wego.util.GeoUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GazStationsAvitivity extends DeelautoMapActivity implements
		LocationListener {

	private static final String LOG_TAG = "GazStationsAvitivity";

	/**
	 * Distance, in GeoUtil.calculateDistance's units, that the map centre must move from the last
	 * searched centre before a new search.
	 */
	private static final Double DISTANCE_CHANGE = 4.0;

	private MapController mapController;

	private PannableMapView mapView;

	private ProgressDialog progDialog;

	private LocationManager locationManager;

	private String provider;

	/**
	 * centerOfMap is the point of the last search; myLocation is the last known position, and it
	 * is null until one is found.
	 */
	private Location myLocation, centerOfMap;

	private Activity currentActivity;

	private SharedPreferences prefs;

	private GazStationsItemizedOverlay<ImageOverlayItem> gazStationsOverlay;

	/**
	 * A separate overlay lets Shell stations carry their own pin while both sets are cleared
	 * together before each search.
	 */
	private GazStationsItemizedOverlay<ImageOverlayItem> shellStationsOverlay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.current_location);

		currentActivity = this;

		prefs = getSharedPreferences("preferences", MODE_PRIVATE);
		tracker.trackPageView("/GazStationsAvitivity");

		mapView = (PannableMapView) findViewById(R.id.mapCurrentLocation);
		mapView.setBuiltInZoomControls(true);

		mapView.setOnChangeListener(new PannableMapView.OnChangeListener() {

			public void onChange(MapView view, GeoPoint newCenter,
					GeoPoint oldCenter, int newZoom, int oldZoom) {

				// Small pans are ignored; only a move beyond DISTANCE_CHANGE resets the reference
				// centre and searches again.
				if (GeoUtil.calculateDistance(newCenter, centerOfMap) > DISTANCE_CHANGE) {

					centerOfMap = new Location("xx");
					// GeoPoint holds microdegrees, so dividing by 1E6 gives degrees; 52370000
					// becomes 52.37.
					centerOfMap.setLatitude(newCenter.getLatitudeE6() / 1E6);
					centerOfMap.setLongitude(newCenter.getLongitudeE6() / 1E6);

					mapController.animateTo(newCenter);

					GasStationsTask task = new GasStationsTask();
					task.execute(centerOfMap);
				}
			}
		});

		mapController = mapView.getController();
		// Zoom 14 maps to a 5000 search radius in GasStationsTask.
		mapController.setZoom(14);
		mapView.setBuiltInZoomControls(true);

		Drawable marker = getResources().getDrawable(R.drawable.gazstation_pin);
		gazStationsOverlay = new GazStationsItemizedOverlay<ImageOverlayItem>(
				marker, mapView);
		mapView.getOverlays().add(gazStationsOverlay);

		marker = getResources().getDrawable(R.drawable.shell_pin);
		// The second overlay uses the Shell pin as its default marker.
		shellStationsOverlay = new GazStationsItemizedOverlay<ImageOverlayItem>(
				marker, mapView);
		mapView.getOverlays().add(shellStationsOverlay);

		progDialog = new ProgressDialog(GazStationsAvitivity.this);
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDialog.setMessage(getString(R.string.spinner_retreiving_resources));

		// Without location hardware, no location manager is made and the task runs with no
		// argument, so it falls back to the user's stored location.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_LOCATION)) {
			GasStationsTask task = new GasStationsTask();
			task.execute();
		} else {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			boolean isGPSEnabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);

			// The GPS settings screen is opened, but setup goes on without waiting for the user.
			if (!isGPSEnabled) {
				Toast.makeText(this, "Activeer je GPS", Toast.LENGTH_SHORT)
						.show();
				Intent startGPS = new Intent(
						android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(startGPS);

			}

			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			criteria.setPowerRequirement(Criteria.POWER_LOW);
			
			// Picks the best provider for coarse, low-power fixes, including disabled ones;
			// onResume uses it for updates.
			provider = locationManager.getBestProvider(criteria, false);
			// The first position is read from GPS only, whatever provider was chosen above.
			myLocation = locationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);

			if (myLocation == null) {
				myLocation = ((WeGoApplication) getApplicationContext())
						.getBmuService().getUser().getLocation();
			}

			centerOfMap = myLocation;

			// Without any location the first fix moves the map and searches, in onLocationChanged.
			if (myLocation != null) {
				GeoPoint myGeoPoint = new GeoPoint(
						(int) (myLocation.getLatitude() * 1E6),
						(int) (myLocation.getLongitude() * 1E6));
				mapController.animateTo(myGeoPoint);

				GasStationsTask task = new GasStationsTask();
				task.execute(centerOfMap);
			}
		}

	}

	public void onLocationChanged(Location location) {

		// Only the first fix after starting with no position moves the map and searches; later
		// fixes just update myLocation.
		if (myLocation == null) {
			GeoPoint myGeoPoint = new GeoPoint(
					(int) (location.getLatitude() * 1E6),
					(int) (location.getLongitude() * 1E6));
			mapController.animateTo(myGeoPoint);

			progDialog.show();
			GasStationsTask task = new GasStationsTask();
			task.execute(location);
		}

		myLocation = location;
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	private class GasStationsTask extends
			AsyncTask<Location, Integer, JSONArray> {

		@Override
		protected JSONArray doInBackground(Location... params) {

			// A null result means the search failed, and onPostExecute then only clears the
			// markers.
			JSONArray result = null;
			Location locatie = null;
			if (params != null && params.length > 0) {
				locatie = params[0];
			} else {
				locatie = ((WeGoApplication) getApplicationContext())
						.getBmuService().getUser().getLocation();
			}

			// 25000 remains the radius when no location is known.
			int range = 25000;

			if (locatie != null) {

				BookingRequestBuilder.getInstance().isStartTimeInPast();

				// search radius depends on the current zoom level
				switch (mapView.getZoomLevel()) {
				// Closer zoom gives a smaller radius: zoom 12 gives 55000 and zoom 16 gives 1000,
				// while zoom 17 or 8 falls to the default 5000.
				case 9:
					range = 200000;
					break;
				case 10:
					range = 150000;
					break;
				case 11:
					range = 100000;
					break;
				case 12:
					range = 55000;
					break;
				case 13:
					range = 20000;
					break;
				case 14:
					range = 5000;
					break;
				case 15:
					range = 3000;
					break;
				case 16:
					range = 1000;
					break;
				default:
					range = 5000;
				}
			}
			
			try {
				// The radius and the "gas_station" type are passed to the place search around
				// locatie.
				result = GoogleService.getInstance(prefs, currentActivity)
						.placeSearch(locatie, range, "gas_station");
			} catch (WeGoException e) {
				Log.e(LOG_TAG, "searchResources", e);
			}

			return result;
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			// Closes the spinner that onLocationChanged shows. A new search replaces the markers
			// of the last one.
			progDialog.cancel();
			gazStationsOverlay.clear();
			shellStationsOverlay.clear();
			// Each entry needs geometry.location.lat and lng, plus name and vicinity; an entry
			// missing any of them is reported in a toast and skipped, and the rest are still
			// added.
			if (result != null && result.length() > 0) {
				for (int i = 0; i < result.length(); i++) {

					Location thisLocation = new Location("Google");
					try {

						JSONObject station = result.getJSONObject(i);
						JSONObject geometry = station.getJSONObject("geometry");
						JSONObject location = geometry.getJSONObject("location");

						thisLocation.setLatitude(location.getDouble("lat"));
						thisLocation.setLongitude(location.getDouble("lng"));

						String stationName = station.getString("name");

						String stationAddress = station.getString("vicinity");

						GeoPoint point = new GeoPoint(
								(int) (thisLocation.getLatitude() * 1E6),
								(int) (thisLocation.getLongitude() * 1E6));

						// The match is case-insensitive, so "SHELL Express" goes to the Shell
						// overlay.
						if (stationName.toLowerCase().contains("shell")) {
							shellStationsOverlay
									.addOverlay(new ImageOverlayItem(point,
											stationName, stationAddress,
											getResources().getDrawable(
													R.drawable.shell_pin)));
						} else {
							gazStationsOverlay
									.addOverlay(new ImageOverlayItem(
											point,
											stationName,
											stationAddress,
											getResources()
													.getDrawable(
															R.drawable.gazstation_pin)));
						}
					} catch (JSONException e) {
						Toast.makeText(getApplicationContext(),
								e.getMessage(), Toast.LENGTH_SHORT).show();
						Log.e(LOG_TAG, e.getMessage(), e);
					}
				}
				// Redraws only when markers were added.
				mapView.postInvalidate();
			}
		}
	}

	@Override
	protected boolean isLocationDisplayed() {
		// Tells the map framework that the user's position is shown.
		return true;
	}

	@Override
	protected boolean isRouteDisplayed() {

		return false;
	}


	@Override
	protected void onPause() {
		super.onPause();
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (locationManager != null) {
			// Asks for updates at most every 400 ms and after at least 1 metre of movement; the
			// manager is null on devices without location hardware.
			locationManager.requestLocationUpdates(provider, 400, 1, this);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean retval = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_S:
			mapView.setSatellite(true);
			break;
		case KeyEvent.KEYCODE_T:
			mapView.setTraffic(true);
			break;
		case KeyEvent.KEYCODE_I:
			mapView.getController().setZoom(
					mapView.getZoomLevel() + 1);
			break;
		case KeyEvent.KEYCODE_O:
			mapView.getController().setZoom(
					mapView.getZoomLevel() - 1);
			break;
		default:
			retval = super.onKeyDown(keyCode, event);
		}
		return retval;
	}

}
