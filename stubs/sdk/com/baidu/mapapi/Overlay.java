// Stand-in for the Baidu map SDK's Overlay: something a MapView draws over the map. MapView calls
// draw(Canvas, MapView, boolean, long) each time it draws; a subclass draws its own marks.
package com.baidu.mapapi;

import android.graphics.Canvas;

public class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returns true when the overlay wants to be drawn again at once (an animation); here false. */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}
}
