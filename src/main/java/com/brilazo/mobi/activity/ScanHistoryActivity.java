/*
 * Shows the history screen: a custom title bar with a back button, and a list filled from Scan's
 * reply for the logged-in user. The handler is created in onCreate on the main thread, so Scan's
 * message 0 is handled there and may touch the views.
 */
package com.brilazo.mobi.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brilazo.Information.Infor;
import com.brilazo.Information.ScanAdapter;
import com.brilazo.collection.Scan;
import com.brilazo.mobi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lists the user's redeemed discounts (sign/busy) with ScanAdapter.
 */
public class ScanHistoryActivity extends BaseActivity {

	ListView listView;
	ScanAdapter adapter;
	Scan scan;
	Handler handler;
	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires the custom title feature to be requested before setContentView and its
		// layout to be set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.history_scan);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		Button left_Button = (Button) findViewById(R.id.left_button);
		TextView title_Text = (TextView) findViewById(R.id.title_text);
		Button right_Button = (Button) findViewById(R.id.right_button);
		left_Button.setText("返回");
		title_Text.setText("历史记录");
		right_Button.setVisibility(View.GONE);
		left_Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView = (ListView) findViewById(R.id.scanhistorylist);
		// The history arrives as a plain list reply, message 0; errors are toasted by BaseAPI.
		handler = new Handler() {

			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					// Each reply replaces the previous rows and gets a new adapter instead of
					// adding to the old list.
					list.clear();
					JSONParser.getDataList((Map<String, Object>) msg.obj, list);
					adapter = new ScanAdapter(ScanHistoryActivity.this, list);
					listView.setAdapter(adapter);
					break;
				default:
					break;
				}
			}
		};
		// Scan is given the handler, so the handler must exist before the request is made.
		scan = new Scan(ScanHistoryActivity.this, handler);
		scan.getHistory(Infor.getUser_id(), true);
	}
}
