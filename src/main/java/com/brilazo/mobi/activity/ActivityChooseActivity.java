/*
 * Lets the user pick one activity from a list and returns the choice to the caller. init creates a
 * handler and an Activities loader and asks it for all activities. The loaded map arrives as a
 * message with what 0; getActivity then parses it into parallel title and id lists, appends a "无"
 * row with a null id and fills the list. Row taps show or hide the check icon and set activity and
 * item_id. The confirm button returns both values with RESULT_OK and finishes.
 */
package com.brilazo.mobi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brilazo.Information.ActivityAdapter;
import com.brilazo.collection.Activities;
import com.brilazo.mobi.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityChooseActivity extends BaseActivity {

	ListView listView;
	ActivityAdapter adapter;
	/**
	 * Both null mean that nothing is selected, which is also what the "无" row yields.
	 */
	String activity = null, item_id = null;
	List<String> activities = new ArrayList<String>();
	List<String> items = new ArrayList<String>();
	Activities allActivies;
	public static final String ACTION_ACTIVITY_NAME = "activity1";
	public static final String ACTION_ACTIVITY_ID = "item_id";
	// position of the last clicked item
	public int clickedPosition;
	/**
	 * Created in init before Activities gets it, so replies from the loader are handled on this
	 * activity's thread.
	 */
	Handler handler;
	Map<String, Object> map1 = new HashMap<String, Object>();

	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	/**
	 * Replaced by the message payload in AllActivityHandler; until then it is the empty map made
	 * in onCreate.
	 */
	Map<String, Object> jsonMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.layout_activity_choose);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title);
    	Button leftButton = (Button) findViewById(R.id.left_button);
    	Button rightButton = (Button) findViewById(R.id.right_button);
		TextView textView = (TextView) findViewById(R.id.title_text);
		leftButton.setVisibility(View.INVISIBLE);
		rightButton.setText("确定");
		textView.setText("活动选择");
		jsonMap = new HashMap<String, Object>();
		init();		
		
		rightButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Only carries the result back through setResult; SendMoveMessage is never started
				// from here.
				Intent intent = new Intent(ActivityChooseActivity.this,
						SendMoveMessage.class);
				Bundle bundle = new Bundle();
				bundle.putString(ACTION_ACTIVITY_NAME, activity);
				bundle.putString(ACTION_ACTIVITY_ID, item_id);
				intent.putExtras(bundle);
				// Cleared after the bundle has copied the values, so they do not carry over to a
				// later confirm.
				activity = null;
				item_id = null;
				setResult(RESULT_OK, intent);
				ActivityChooseActivity.this.finish();
			}
		});
	}

	public void getAllActivity() {

		allActivies.getAllActivity(true);
	}

	private void init() {
		listView = (ListView) findViewById(R.id.listView);
		handler = new AllActivityHandler();
		allActivies = new Activities(this, handler);
		getAllActivity();
	}

	private void getActivity() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// JSONParser fills this local list from jsonMap; travel_title and travel_id from each map
		// go into activities and items at the same index, so a position indexes both.
		JSONParser.getDataList(jsonMap, list);
		for (int i = 0; i < list.size(); i++) {
			Map<String, Object> map = list.get(i);
			activities.add((String) map.get("travel_title"));
			items.add((String) map.get("travel_id"));
		}
		// The extra last row with a null id lets the user pick "no activity".
		activities.add("无");
		items.add(null);
		listView.setVisibility(View.VISIBLE);
    	adapter = new ActivityAdapter(this, activities);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only the rows on screen have views: child 0 is the first visible position.
				for (int i = listView.getFirstVisiblePosition(); i <= listView.getLastVisiblePosition(); i++) {
					// Offset by the first visible position because only on-screen rows have child
					// views.
					View vv = listView.getChildAt(i - listView.getFirstVisiblePosition());
					ActivityAdapter.ViewHolder holder = (ActivityAdapter.ViewHolder) vv.getTag();
					if (i == position) {
						// A tap on a different row selects it, except the last row, which clears
						// the selection.
						if (position != clickedPosition) {
							holder.icon.setVisibility(View.VISIBLE);
							if (position != listView.getCount() - 1) {
								activity = activities.get(position);
								item_id = items.get(position);
							} else {
								activity = null;
								item_id = null;
							}
						} else if (ActivityAdapter.isClick) {
							holder.icon.setVisibility(View.VISIBLE);
							activity = activities.get(position);
							item_id = items.get(position);
			                if (position != listView.getCount() - 1) {
								activity = activities.get(position);
								item_id = items.get(position);
			                } else {
								activity = null;
								item_id = null;
			                }
			                ActivityAdapter.isClick = false;
						} else {
							holder.icon.setVisibility(View.INVISIBLE);
							activity = null;
							item_id = null;
			                ActivityAdapter.isClick = true;
			                activity = null;
							item_id = null;
						}
						clickedPosition = position;
					} else
						holder.icon.setVisibility(View.INVISIBLE);
				}
			}

		});
	}

	class AllActivityHandler extends Handler {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only what 0 is handled; other messages are ignored.
			switch (msg.what) {
			case 0:
				jsonMap = (Map<String, Object>) msg.obj;
				getActivity();
				break;
			}
		}
	}
}
