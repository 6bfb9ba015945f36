// Stand-in for the Baidu map SDK's MapController: moves a MapView's centre and zoom.
package com.baidu.mapapi;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
		mapView.invalidate();
	}

	public void setZoom(int zoomLevel) {
		mapView.zoom = zoomLevel;
		mapView.invalidate();
	}
}
