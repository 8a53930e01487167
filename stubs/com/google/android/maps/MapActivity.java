// Stand-in for Google Maps v1 (com.google.android.maps.MapActivity): the activity hosting a MapView.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();

	protected boolean isLocationDisplayed() {
		return false;
	}
}
