// Stand-in for the Baidu map SDK's Projection: maps a GeoPoint to pixels of its MapView. It uses
// the Web Mercator projection with a world of 256 * 2^zoom pixels, the MapView's centre at the
// middle of the view.
package com.baidu.mapapi;

import android.graphics.Point;

public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	public Point toPixels(GeoPoint point, Point out) {
		if (out == null) {
			out = new Point();
		}
		double worldSize = 256 * Math.pow(2, mapView.zoom);
		double x = worldX(point, worldSize);
		double y = worldY(point, worldSize);
		double centerX = mapView.center == null ? x : worldX(mapView.center, worldSize);
		double centerY = mapView.center == null ? y : worldY(mapView.center, worldSize);
		out.x = (int) Math.round(x - centerX + mapView.getWidth() / 2.0);
		out.y = (int) Math.round(y - centerY + mapView.getHeight() / 2.0);
		return out;
	}

	private static double worldX(GeoPoint point, double worldSize) {
		return (point.getLongitudeE6() / 1E6 + 180) / 360 * worldSize;
	}

	private static double worldY(GeoPoint point, double worldSize) {
		double latitude = Math.toRadians(point.getLatitudeE6() / 1E6);
		double mercator = Math.log(Math.tan(latitude) + 1 / Math.cos(latitude));
		return (1 - mercator / Math.PI) / 2 * worldSize;
	}
}
