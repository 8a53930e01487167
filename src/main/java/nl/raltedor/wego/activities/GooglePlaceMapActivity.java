/*
 * Shows the place named by the intent's "googleReference" extra on a map and pins bookable
 * resources around it. In onCreate, GoogleDetailsTask looks the place up; its result goes to move,
 * which animates the map there and starts FreeResourcesTask, and that task fills two overlays:
 * green pins for full matches, gray for the rest. Panning the map past DISTANCE_CHANGE calls move
 * again with the new center. One spinner, progDialog, is shared by all of this: onCreate and move
 * show it, the tasks' onPostExecute cancel it, and onPause dismisses it.
 */
package nl.raltedor.wego.activities;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.WeGoException;
import nl.raltedor.wego.activities.overlays.custom.CustomItemizedOverlay;
import nl.raltedor.wego.activities.overlays.custom.SearchResultOverlayItem;
import nl.raltedor.wego.activities.views.PannableMapView;
import nl.raltedor.wego.model.GooglePlace;
import nl.raltedor.wego.model.SearchResult;
import nl.raltedor.wego.model.TimeFrame;
import nl.raltedor.wego.service.GoogleService;
import nl.raltedor.wego.util.BookingRequestBuilder;
import nl.raltedor.wego.util.CollectionUtils;
import nl.raltedor.wego.util.GeoUtil;

/**
 * Displays a Google Place on map
 */
public class GooglePlaceMapActivity extends DeelautoMapActivity {

	private static final String LOG_TAG = "GooglePlaceMapActivity";

	private PannableMapView mapView;

	private MapController mapController;
	/**
	 * Opened by onCreate and by every move, and closed when a lookup fails or a search delivers;
	 * it is not cancelled per task, so overlapping searches share it.
	 */
	private ProgressDialog progDialog;

	private Drawable markerAvailable;
	/**
	 * Holds results whose isMatchFull is true, drawn with the green pin.
	 */
	private CustomItemizedOverlay<SearchResultOverlayItem> carOverlayAvailable;

	private Drawable markerUnavailable;
	/**
	 * Holds every other pinned result, drawn with the gray pin.
	 */
	private CustomItemizedOverlay<SearchResultOverlayItem> carOverlayUnavailable;

	/**
	 * Set only by the pan listener, to the center that triggered the last search.
	 */
	private Location centerOfMap;
	/**
	 * Compared with GeoUtil.calculateDistance in its own units; shorter pans start no search.
	 */
	private static final Double DISTANCE_CHANGE = 4.0D;

	private SharedPreferences prefs;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.current_location);

		prefs = getSharedPreferences("preferences", MODE_PRIVATE);

		tracker.trackPageView("/GooglePlaceMapActivity");

		Bundle extras = getIntent().getExtras();
		// The launching intent must carry extras; the reference is handed unchanged to the place
		// details lookup.
		String reference = extras.getString("googleReference");

		Log.d(LOG_TAG, "reference=" + reference);

		mapView = (PannableMapView) findViewById(R.id.mapCurrentLocation);
		mapView.setBuiltInZoomControls(true);

		// listen to center change, perform free resource refresh
		mapView.setOnChangeListener(new PannableMapView.OnChangeListener() {

			@Override
			public void onChange(final MapView view, final GeoPoint newCenter, final GeoPoint oldCenter, final int newZoom,
					final int oldZoom) {
				// Only the distance between centers is checked, so zooming with the center nearly
				// still starts no new search, even though the search radius depends on the zoom
				// level.
				if(GeoUtil.calculateDistance(newCenter, oldCenter) > DISTANCE_CHANGE) {
					centerOfMap = new Location("xx");
					// GeoPoint stores microdegrees, so dividing by 1,000,000 gives degrees, e.g.
					// 52370216 becomes 52.370216.
					centerOfMap.setLatitude(((double) newCenter.getLatitudeE6()) / 1000000);
					centerOfMap.setLongitude(((double) newCenter.getLongitudeE6()) / 1000000);
					move(centerOfMap);
				}
			}
		});

		mapController = mapView.getController();
		// At zoom 14 FreeResourcesTask uses a radius of 5000.
		mapController.setZoom(14); // Zoom 1 is world view
		mapView.setBuiltInZoomControls(true);

		// carOverlay
		markerAvailable = this.getResources().getDrawable(R.drawable.pin_green);
		carOverlayAvailable = new CustomItemizedOverlay<SearchResultOverlayItem>(markerAvailable, mapView);
		mapView.getOverlays().add(carOverlayAvailable);

		// carOverlay
		markerUnavailable = this.getResources().getDrawable(R.drawable.pin_gray);
		carOverlayUnavailable = new CustomItemizedOverlay<SearchResultOverlayItem>(markerUnavailable, mapView);
		mapView.getOverlays().add(carOverlayUnavailable);

		progDialog = new ProgressDialog(this);
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDialog.setMessage(getString(R.string.spinner_retreiving_resources));
		// Stays up until GoogleDetailsTask fails or the search that it starts through move
		// delivers.
		progDialog.show();

		// get the location
		GoogleDetailsTask task = new GoogleDetailsTask();
		task.execute(reference);
	}

	private void move(final Location l) {
		// Converts degrees back to microdegrees with truncation, e.g. 4.8952 becomes 4895200.
		final GeoPoint myGeoPoint = new GeoPoint((int) (l.getLatitude() * 1000000), (int) (l.getLongitude() * 1000000));
		mapController.animateTo(myGeoPoint);

		// Every call starts its own task; with quick pans several can run, and whichever finishes
		// last decides the pins shown.
		progDialog.show();
		FreeResourcesTask task = new FreeResourcesTask();
		task.execute(new Location[] { l });
	}

	/**
	 * The three provider callbacks below do nothing.
	 */
	public void onProviderDisabled(final String provider) {
	}

	public void onProviderEnabled(final String provider) {
	}

	public void onStatusChanged(final String provider, final int status, final Bundle extras) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancelled only when showing, so a spinner already closed by a task is left alone.
		if(progDialog != null && progDialog.isShowing()) {
			progDialog.cancel();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(progDialog != null) {
			progDialog.dismiss();
		}
	}

	@Override
	protected boolean isLocationDisplayed() {
		return true;
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Looks up the place for the given reference off the UI thread. A WeGoException is logged and
	 * yields null, and the map is then not moved and the spinner closed.
	 */
	private class GoogleDetailsTask extends AsyncTask<String, Integer, GooglePlace> {

		@Override
		protected GooglePlace doInBackground(final String... params) {
			GooglePlace place = null;
			try {
				place = GoogleService.getInstance(prefs, getApplicationContext()).placeDetails(params[0]);

			} catch (WeGoException e) {
				Log.e(LOG_TAG, "placeDetails", e);
			}
			return place;
		}

		@Override
		protected void onPostExecute(final GooglePlace googlePlace) {

			if(googlePlace != null) {
				// move shows the spinner again, which is still up from onCreate, and the search it
				// starts closes it.
				move(googlePlace.getLocation());
			} else {
				progDialog.cancel();
			}
		}
	}

	/**
	 * Searches resources around a location within the shared booking time frame, with a radius
	 * taken from the map's zoom level, and pins the results.
	 */
	private class FreeResourcesTask extends AsyncTask<Location, Integer, List<SearchResult>> {

		@Override
		protected List<SearchResult> doInBackground(final Location... params) {

			Location l = null;
			// move always passes exactly one location; with none, the user's own location is used.
			if(params != null && params.length > 0) {
				l = params[0];
			} else {
				l = ((WeGoApplication) getApplicationContext()).getBmuService().getUser().getLocation();
			}
			TimeFrame tf = BookingRequestBuilder.getInstance().getBookingRequest().getTimeFrame();
			// 5000 stays the radius when the location is null or the zoom is outside 9 to 16.
			int radius = 5000;
			if(l != null) {
				BookingRequestBuilder.getInstance().isStartTimeInPast();
				// A closer zoom gives a smaller radius, e.g. zoom 12 gives 55000 and zoom 16 gives
				// 1000.
				switch(mapView.getZoomLevel()) {
				case 9:
					radius = 200000;
					break;
				case 10:
					radius = 150000;
					break;
				case 11:
					radius = 100000;
					break;
				case 12:
					radius = 55000;
					break;
				case 13:
					radius = 20000;
					break;
				case 14:
					radius = 5000;
					break;
				case 15:
					radius = 3000;
					break;
				case 16:
					radius = 1000;
					break;
				default:
					radius = 5000;
				}
			}

			return ((WeGoApplication) getApplicationContext()).getBmuService().searchResources(l, tf, radius);
		}

		@Override
		protected void onPostExecute(final List<SearchResult> result) {

			// Cancelled before the result is checked, so the spinner also goes away on a null or
			// empty result. A new search replaces the pins of the last one.
			progDialog.cancel();
			carOverlayAvailable.clear();
			carOverlayUnavailable.clear();

			// for each mapview location we ONLY are willing to show now EXACTLY one resource car to book
			if(CollectionUtils.isFilled(result)) {
				// Groups results by their truncated microdegree position, so resources at the same
				// coordinates, to a millionth of a degree, share one key.
				Map<GeoPoint, List<SearchResult>> resultMap = new HashMap<GeoPoint, List<SearchResult>>(result.size());
				for(SearchResult sResult : result) {
					if(sResult != null && sResult.getLocation() != null) {
						GeoPoint myGeoPoint = new GeoPoint((int) (sResult.getLocation().getLatitude() * 1000000), (int) (sResult.getLocation().getLongitude() * 1000000));
						List<SearchResult> results = resultMap.get(myGeoPoint);
						// First result at a position: starts its list.
						if(!CollectionUtils.isFilled(results)) {
							results = new ArrayList<SearchResult>();
						}
						results.add(sResult);
						resultMap.put(myGeoPoint, results);
					}
				}

				if(resultMap.size() > 0) {
					for(GeoPoint geoPoint : resultMap.keySet()) {

						List<SearchResult> results = resultMap.get(geoPoint);
						// for each mapview location we ONLY are willing to show now EXACTLY one resource to book
						if(results.size() == 1) {
							SearchResult sResult = results.get(0);
							SearchResultOverlayItem overlayItem = new SearchResultOverlayItem(geoPoint, sResult);

							// A full match goes to the green overlay; anything else goes to gray.
							if(sResult.isMatchFull()) {
								carOverlayAvailable.addOverlay(overlayItem);
							} else {
								carOverlayUnavailable.addOverlay(overlayItem);
							}
						}
					}
				}
				// Asks the view to redraw so the new pins appear.
				mapView.postInvalidate();
			}
		}
	}

	/**
	 * Keyboard shortcuts for zooming, satellite and traffic view.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean retval = true;
		switch(keyCode) {
		case KeyEvent.KEYCODE_I:
			mapView.getController().setZoom(mapView.getZoomLevel() + 1);
			break;
		case KeyEvent.KEYCODE_O:
			mapView.getController().setZoom(mapView.getZoomLevel() - 1);
			break;
		case KeyEvent.KEYCODE_S:
			// S and T only switch these layers on; no key here turns them off.
			mapView.setSatellite(true);
			break;
		case KeyEvent.KEYCODE_T:
			mapView.setTraffic(true);
			break;
		default:
			// Any other key is left to the superclass.
			retval = super.onKeyDown(keyCode, event);
		}
		return retval;
	}

}
