// Stand-in for the Baidu map SDK's MapActivity: the Activity a screen showing a MapView extends.
package com.baidu.mapapi;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	/** Ties the screen to the map engine; false when the engine was not initialised. */
	public boolean initMapActivity(BMapManager manager) {
		return manager != null && manager.isInited();
	}

	protected abstract boolean isRouteDisplayed();
}
