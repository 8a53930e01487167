/*
 * Shows shared cars on a map around the device's position and reruns the car search whenever that
 * position moves or the user pans far enough. `onCreate` builds the map with two overlays: green
 * pins for available cars and gray pins for unavailable cars and shared spots. It then picks a
 * start location: the last known fix, else the user's stored location, else a fixed default.
 * `moveTo` centres the map and starts a `FreeResourcesTask`. That task picks a search radius from
 * the zoom level in the background, then redraws the pins on the UI thread. Location updates are
 * registered in `onCreate` and `onResume` and removed in `onPause`, and each accepted fix goes
 * through `isBetterLocation` before it moves the map.
 */
package nl.raltedor.wego.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.activities.overlays.custom.CustomItemizedOverlay;
import nl.raltedor.wego.activities.overlays.custom.GarageOverlayItem;
import nl.raltedor.wego.activities.overlays.custom.SearchResultOverlayItem;
import nl.raltedor.wego.activities.views.PannableMapView;
import nl.raltedor.wego.model.SearchResult;
import nl.raltedor.wego.model.TimeFrame;
import nl.raltedor.wego.util.BookingRequestBuilder;
import nl.raltedor.wego.util.CollectionUtils;
import nl.raltedor.wego.util.GeoUtil;

public class CurrentLocation extends DeelautoMapActivity {

    private static final String LOG_TAG = "CurrentLocation";

    /**
     * Minimum distance, as measured by `GeoUtil.calculateDistance`, between a new map centre and
     * `centerOfMap` before a pan triggers a new search; smaller pans only move the view.
     */
    private static final Double DISTANCE_CHANGE = 4.0;
    /**
     * Minimum movement in metres before a provider reports a new fix.
     */
    private static final int LISTENER_DISTANCE = 125;
    /**
     * Minimum time in milliseconds between provider updates, here 10 seconds.
     */
    private static final int LISTENER_INTERVAL = 10000;

    // Map related
    private PannableMapView mapView;
    /**
     * Holds single cars that fully match the booking request, plus the grouped items for points
     * with several cars.
     */
    private CustomItemizedOverlay<SearchResultOverlayItem> carOverlayAvailable;
    /**
     * Holds single cars that do not fully match the booking request.
     */
    private CustomItemizedOverlay<SearchResultOverlayItem> carOverlayUnavailable;
    private Drawable markerAvailable;
    private Drawable markerUnavailable;
    private MapController mapController;

    /**
     * One spinner shared by every search; `moveTo` shows it and `onPostExecute` cancels it.
     */
    private ProgressDialog progDialog;

    // Location related
    private LocationManager locationManager;
    /**
     * Centre used for the latest search, compared against on each pan to decide whether to search
     * again.
     */
    private Location centerOfMap;
    /**
     * Last accepted position; new fixes must beat it in `isBetterLocation` to move the map.
     */
    private Location myLocation;
    private LocationListener listener;

    /**
     * 240,000 milliseconds; a time gap larger than this between two fixes decides
     * `isBetterLocation` on age alone.
     */
    private static final int FOUR_MINUTES = 1000 * 60 * 4;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.current_location);

        tracker.trackPageView("/CurrentLocation");

        this.mapView = (PannableMapView) findViewById(R.id.mapCurrentLocation);

        mapView.setBuiltInZoomControls(true);
        // Fires on pans and zooms alike, but only a centre that moved farther than
        // `DISTANCE_CHANGE` starts a search.
        mapView.setOnChangeListener(new PannableMapView.OnChangeListener() {
            
            @Override
            public void onChange(MapView view, GeoPoint newCenter, GeoPoint oldCenter, int newZoom, int oldZoom) {
                if(GeoUtil.calculateDistance(newCenter, centerOfMap) > DISTANCE_CHANGE) {
                    centerOfMap = new Location("Phone");
                    // GeoPoint stores microdegrees, so dividing by 1E6 gives degrees, e.g.
                    // 52370000 becomes 52.37.
                    centerOfMap.setLatitude(newCenter.getLatitudeE6() / 1E6);
                    centerOfMap.setLongitude(newCenter.getLongitudeE6() / 1E6);
                    mapController.animateTo(newCenter);
                    // Unlike `moveTo`, this path does not show the spinner again; the task still
                    // cancels it when done.
                    FreeResourcesTask task = new FreeResourcesTask();
                    task.execute(centerOfMap);
                }
            }
        });
        this.mapController = mapView.getController();
        mapController.setZoom(14);

        mapView.setBuiltInZoomControls(true);

        // 1st
        markerAvailable = getResources().getDrawable(R.drawable.pin_green);
        // The available overlay is added first, so the unavailable overlay is drawn above it.
        carOverlayAvailable = new CustomItemizedOverlay<SearchResultOverlayItem>(markerAvailable, mapView);
        mapView.getOverlays().add(carOverlayAvailable);

        // 2nd
        markerUnavailable = getResources().getDrawable(R.drawable.pin_gray);
        carOverlayUnavailable = new CustomItemizedOverlay<SearchResultOverlayItem>(markerUnavailable, mapView);
        mapView.getOverlays().add(carOverlayUnavailable);

        progDialog = new ProgressDialog(this);
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setMessage(getString(R.string.spinner_retreiving_resources));
        // Shown before any search starts, so the first result can close it.
        progDialog.show();

        // Without any location feature no provider is used, and a task run without arguments
        // searches around the user's stored location.
        if (! getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION)) {
            // No GPS / network available, so do not show location
            FreeResourcesTask task = new FreeResourcesTask();
            task.execute();
        } else {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            // Only GPS is checked here; network updates are registered further down regardless.
            boolean enabled = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );

            // Check if enabled and if not send user to the GPS settings
            if (!enabled) {
                // Opens the system location settings on top of this screen, while the rest of
                // setup continues with whatever fix is already available.
                Toast.makeText(this, "Activeer je GPS", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }

            // Coarse, low-power criteria with `enabledOnly` false, so the best provider may be one
            // that is switched off; its cached fix can still seed the map.
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            criteria.setPowerRequirement(Criteria.POWER_LOW);

            myLocation = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, false));

            // Define a listener that responds to location updates
            listener = new LocationListener() {
                // Each fix is compared with `myLocation`, which `moveTo` updates, so only
                // improving fixes re-centre the map and trigger a search.
                public void onLocationChanged(Location location) {
                    // Called when a new location is found by a location provider.
                    if( isBetterLocation(location, myLocation) ) {
                        moveTo(location);
                    }
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
                public void onProviderEnabled(String provider) {
                }
                public void onProviderDisabled(String provider) {
                }
            };

            // Without a last known location, fall back to the user's stored location
            if(myLocation == null) {
                myLocation = ((WeGoApplication)getApplicationContext()).getBmuService().getUser().getLocation();
            }

            // If the coordinates look unset, use a default location
            if(myLocation.getLatitude() < 0.1 || myLocation.getLongitude() < 0.1) {
                // Latitude or longitude below 0.1 counts as unset, so the map falls back to these
                // fixed coordinates instead of starting near 0,0.
                myLocation.setLatitude(52.370000);
                myLocation.setLongitude(4.890000);
            }
            // The first search runs before updates are registered, so the map is populated before
            // any provider fix arrives.
            moveTo(myLocation);

            // Register the listener with the Location Manager to receive location updates
            // Do this after the first refresh
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                                   LISTENER_INTERVAL,
                                                   LISTENER_DISTANCE, listener);
            // GPS and network both feed the same listener, and `isBetterLocation` picks between
            // their fixes.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                                   LISTENER_INTERVAL,
                                                   LISTENER_DISTANCE, listener);
        }
    }

    /**
     * A null location is ignored. Otherwise it becomes both the search centre and the reference
     * fix. It is converted to microdegrees for the map, e.g. 4.89 becomes 4890000, and a new
     * search starts with the spinner showing.
     */
    private void moveTo(Location loc) {
        if(loc != null) {
            centerOfMap = loc;
            myLocation = loc;
            GeoPoint myGeoPoint = new GeoPoint((int)(loc.getLatitude()*1E6), (int)(loc.getLongitude()*1E6));
            mapController.animateTo(myGeoPoint);

            progDialog.show();
            FreeResourcesTask task = new FreeResourcesTask();
            task.execute(loc);
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        // Stops both providers while the screen is hidden, and closes the spinner so it does not
        // outlive the window.
        super.onPause();
        if(locationManager != null)
            locationManager.removeUpdates(listener);
        if (progDialog != null) {
            progDialog.dismiss();
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        // Registers both providers again after `onPause`; `locationManager` is null when the
        // device has no location feature, so nothing is registered then.
        super.onResume();
        if(locationManager != null) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                                   LISTENER_INTERVAL,
                                                   LISTENER_DISTANCE, listener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                                   LISTENER_INTERVAL,
                                                   LISTENER_DISTANCE, listener);
        }
    }

    /**
     * Reports to the map framework that the device's location is shown on this map.
     */
    @Override
    protected boolean isLocationDisplayed() {
        return true;
    }

    /**
     * Reports to the map framework that no route is displayed.
     */
    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    protected void onDestroy() {
        // Cancels a spinner still on screen when the activity is torn down mid-search.
        super.onDestroy();
        if(progDialog != null) {
            if(progDialog.isShowing()) {
                progDialog.cancel();
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_I:
            mapView.getController().setZoom(mapView.getZoomLevel() + 1);
            break;
        case KeyEvent.KEYCODE_O:
            mapView.getController().setZoom(mapView.getZoomLevel() - 1);
            break;
        case KeyEvent.KEYCODE_S:
            mapView.setSatellite(true);
            break;
        case KeyEvent.KEYCODE_T:
            mapView.setTraffic(true);
            break;
        default:
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    // Retrieve resources
    private class FreeResourcesTask extends AsyncTask<Location, Integer, List<SearchResult>> {

        /**
         * The first argument is the search centre; with no arguments it uses the user's stored
         * location. The radius is 5000 unless a location exists and the zoom is 9 to 16.
         */
        @Override
        protected List<SearchResult> doInBackground(Location... params) {
            Location location;
            if(params == null || params.length <= 0) {
                location = ((WeGoApplication)getApplicationContext()).getBmuService().getUser().getLocation();
            } else {
                location = params[0];
            }
            TimeFrame timeFrame = BookingRequestBuilder.getInstance().getBookingRequest().getTimeFrame();
            // If the location is null the switch is skipped, and the search runs with this radius
            // and a null location.
            int distance = 5000; // A default distance so showing cars is never 0 distance

            if(location != null) {
                BookingRequestBuilder.getInstance().isStartTimeInPast();

                // Search radius in meters depends on the zoom level
                switch (mapView.getZoomLevel()) {
                    // Closer zoom means a smaller radius, e.g. zoom 16 searches 1000 metres and
                    // zoom 12 searches 55000.
                    case 16:
                        distance = 1000;
                        break;
                    case 15:
                        distance = 3000;
                        break;
                    case 14:
                        distance = 5000;
                        break;
                    case 13:
                        distance = 20000;
                        break;
                    case 12:
                        distance = 55000;
                        break;
                    case 11:
                        distance = 100000;
                        break;
                    case 10:
                        distance = 150000;
                        break;
                    case 9:
                        distance = 200000;
                        break;
                    // Zoom 17 and above, and 8 and below, both fall back to 5000 metres.
                    default:
                        distance = 5000;
                        break;
                }
            }

            // The search also uses the time frame of the current booking request, so results
            // depend on the requested period.
            return ((WeGoApplication)getApplicationContext()).getBmuService().searchResources(location, timeFrame, distance);
        }

        @Override
        protected void onPostExecute(List<SearchResult> result) {
            // The spinner closes first, so a null or empty result still dismisses it. A new
            // search replaces the pins of the last one.
            progDialog.cancel();
            // Both overlays are emptied before grouping, so each search fully replaces the
            // previous pins.
            carOverlayAvailable.clear();
            carOverlayUnavailable.clear();
            if(CollectionUtils.isFilled(result)) {
                // Group the results by GeoPoint and add them to the available or unavailable overlays
                Map<GeoPoint, List<SearchResult>> resultMap = new HashMap<GeoPoint, List<SearchResult>>(result.size());
                for (SearchResult sResult : result) {
                    // Entries without a result or a location cannot be placed and are skipped.
                    if( sResult == null || sResult.getLocation() == null ) { continue; }

                    GeoPoint myGeoPoint = new GeoPoint((int)(sResult.getLocation().getLatitude()*1E6),
                                                       (int)(sResult.getLocation().getLongitude()*1E6));
                    List<SearchResult> results = resultMap.get(myGeoPoint);
                    // A new list is created for a point seen for the first time; every stored list
                    // already holds at least one car.
                    if(!CollectionUtils.isFilled(results)) {
                        results = new ArrayList<SearchResult>();
                    }
                    results.add(sResult);
                    resultMap.put(myGeoPoint, results);
                }

                if (resultMap.size() > 0) {
                    for (GeoPoint geoPoint : resultMap.keySet()) {
                        List<SearchResult> results = resultMap.get(geoPoint);
                        // One car at a point gets its own pin, coloured by whether it fully
                        // matches.
                        if (results.size() == 1) {
                            SearchResultOverlayItem overlayItem = new SearchResultOverlayItem(geoPoint, results.get(0));
                            SearchResult sResult = results.get(0);
                            if (sResult.isMatchFull()) {
                                carOverlayAvailable.addOverlay(overlayItem);
                            } else {
                                carOverlayUnavailable.addOverlay(overlayItem);
                            }
                        } else {
                            // Several cars at one point become a single grouped item, always on
                            // the available overlay. For example, two results at 52.37/4.89
                            // produce one item with two cars.
                            GarageOverlayItem overlayItem = new GarageOverlayItem(geoPoint, results);
                            carOverlayAvailable.addOverlay(overlayItem);
                        }
                    }
                }

                // `postInvalidate` asks the map to redraw so the new pins appear.
                mapView.postInvalidate();
            }
        }
    }


    /**
     * Compares a new fix with the current best by age, then accuracy, then provider. A missing
     * current fix always loses. Within four minutes, the new fix wins if it is more accurate, or
     * newer and not less accurate, or newer, at most 200 metres less accurate and from the same
     * provider.
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean result;
        if (currentBestLocation == null) {
            // A new location is always better than no location
            result = true;
        } else {

            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            // `Location.getTime` is in milliseconds, so a delta above 240,000 means more than four
            // minutes newer.
            boolean isSignificantlyNewer = timeDelta > FOUR_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -FOUR_MINUTES;
            boolean isNewer = timeDelta > 0;

            // If it's been more than four minutes since the current location, use the new location
            if (isSignificantlyNewer) {
                result = true;
            // If the new location is more than four minutes older, it must be worse
            } else if(isSignificantlyOlder) {
                result = false;
            } else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                // Accuracy is a radius in metres, so a larger value is worse. The difference is
                // cast to int, so a gap below one metre counts as equal.
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                // For example, an accuracy of 250 against a current 30 gives a delta of 220, which
                // is significantly less accurate.
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Used only in the last rule, so a slightly worse but newer fix is accepted only
                // from the provider that gave the current fix.
                boolean isFromSameProvider = isSameProvider(location.getProvider(),
                        currentBestLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                result = false;
                // For example, a fix one minute newer with accuracy 50 against 30 (delta 20) fails
                // the first two rules and passes only if both fixes come from the same provider.
                if (isMoreAccurate) {
                    result = true;
                } else if (isNewer && !isLessAccurate) {
                    result = true;
                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    result = true;
                }
            }
        }
        return result;
    }

    /** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as equal; a null and a non-null provider do not.
        if (provider1 == null) {
          return provider2 == null;
        }
        return provider1.equals(provider2);
    }
}
