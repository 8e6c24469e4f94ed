// Stand-in for the Google Maps add-on's MapActivity: the base Activity of screens holding a MapView.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	/**
	 * Whether the map shows a route; the real map reports it to its server.
	 */
	protected abstract boolean isRouteDisplayed();
}
