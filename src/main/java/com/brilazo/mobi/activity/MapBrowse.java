/*
 * Shows one location on a Baidu map with a marker drawn over it. The coordinates come as strings
 * from the static MoveContent.jsonMap. They are scaled to integer microdegrees for a GeoPoint that
 * is both the map center and the marker position. The BMapManager is created and initialized
 * before initMapActivity, then started, stopped and destroyed along with the activity's lifecycle.
 */
package com.brilazo.mobi.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.brilazo.mobi.R;

public class MapBrowse extends MapActivity {
	BMapManager manager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A custom title feature must be requested before setContentView, and the title layout is
		// set right after.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.mapbrowse);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title);
		Button left_Button = (Button) findViewById(R.id.left_button);
		TextView title_Text = (TextView) findViewById(R.id.title_text);
		Button right_Button = (Button) findViewById(R.id.right_button);
		right_Button.setVisibility(View.GONE);
		
		left_Button.setText("返回");
		title_Text.setText("查看地图");
		left_Button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MapBrowse.this.finish();
			}
		});

		// 百度地图
		// 使用地图sdk前需先初始化BMapManager.
		manager = new BMapManager(getApplication());
		// The manager must be initialized before super.initMapActivity receives it.
		manager.init("YOUR_BAIDU_MAP_KEY",null);
		// 如果使用地图sdk，请初始化地图Activity
		super.initMapActivity(manager);

		// 设置mapView，显示缩放控件，获取mapController
		MapView mapView = (MapView) findViewById(R.id.bmapView);
		
		mapView.setBuiltInZoomControls(true);
		// baidu_y goes in as latitude and baidu_x as longitude, each times 1E6; for example,
		// "39.9" becomes 39900000.
		MapController mapController = mapView.getController();
		// 坐标转换
		GeoPoint geoPoint = new GeoPoint((int) (Float.parseFloat((String) MoveContent.jsonMap.get("baidu_y")) * 1E6),
				(int) (Float.parseFloat((String) MoveContent.jsonMap.get("baidu_x")) * 1E6));
		// 设置地图中心点和zoom级别
		mapController.setCenter(geoPoint);
		// Level 14 is the starting zoom; the built-in controls can change it.
		mapController.setZoom(14);
		// 设置在缩放动画过程中也显示overlay
		mapView.setDrawOverlayWhenZooming(true);

		MyOverLay myOverLay = new MyOverLay();
		myOverLay.setGeoPoint(geoPoint);
		mapView.getOverlays().add(myOverLay);
	}

	/**
	 * Draws a bitmap at the stored GeoPoint, projected to screen pixels on each draw.
	 */
	class MyOverLay extends Overlay {
		GeoPoint geoPoint;

		void setGeoPoint(GeoPoint p) {
			geoPoint = p;
		}

		@Override
		public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
				long when) {
			// The marker bitmap is decoded on each draw and placed with its bottom-right corner on
			// the point.
			super.draw(canvas, mapView, shadow);
			Paint paint = new Paint();
			Point myScreenPoint = new Point();
			// 将经纬度转化为屏幕上点的坐标
			mapView.getProjection().toPixels(geoPoint, myScreenPoint);
			// 加载一个bitmap图像
			Bitmap bmp = BitmapFactory.decodeResource(MapBrowse.this.getResources(),
					R.drawable.iconmarka);
			// 在屏幕上画出图像
			canvas.drawBitmap(bmp, myScreenPoint.x - bmp.getWidth(),
					myScreenPoint.y - bmp.getHeight(), paint);
			return true;
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		// No route is displayed, so this returns false.
		return false;
	}

	@Override
	protected void onPause() {
		// The map manager stops while the activity is paused and starts again on resume.
		if (manager != null) {
			manager.stop();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (manager != null) {
			manager.start();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if (manager != null) {
			// Setting the field to null stops the onPause and onResume checks from touching a
			// destroyed manager.
			manager.destroy();
			manager = null;
		}
		super.onDestroy();
	}
}
