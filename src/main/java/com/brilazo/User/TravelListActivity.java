/*
 * Shows a pull-to-refresh list of travel reviews for the user id from the intent, with a drop-down
 * title that switches between three feeds. The tag field holds "one", "two" or "three" for the
 * shared feed, the activity feed and the favourites feed. Header and footer pulls read tag to
 * choose which query runs. Queries go through a Travel object built with this activity's handler.
 * A reply with what 0 is parsed by JSONParser.getDataList into list, either replacing or extending
 * it according to clear. Replies with what 3 or 4 only end the loading state. Tapping a row opens
 * TravelContent1 with that review's id and counts.
 */
package com.brilazo.User;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brilazo.Information.TravelAdapter;
import com.brilazo.View.PullToRefreshView;
import com.brilazo.collection.Travel;
import com.brilazo.mobi.R;
import com.brilazo.mobi.activity.BaseActivity;
import com.brilazo.mobi.activity.JSONParser;
import com.brilazo.mobi.activity.TravelContent1;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TravelListActivity extends BaseActivity implements
		PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
	ListView listView;
	String user_id;
	PullToRefreshView mPullToRefreshView;
	TravelAdapter travelAdapter;
	/**
	 * Rows back travelAdapter; the shared and activity feeds page by each row's "review_id", the
	 * favourites feed by its "num" entry.
	 */
	public List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	public List<Bitmap> list_Bitmap = new ArrayList<Bitmap>();
	private boolean clear = false;
	private boolean isMove = false;
	Travel travel;
	/**
	 * Replaced before travel is built, so the Travel object only ever gets the overriding handler
	 * that fills the list.
	 */
	Handler handler = new Handler();
	View contentView;
	ImageView imageView;
	Button btn_popup_one, btn_popup_two, btn_popup_three;
	PopupWindow m_popupWindow;
	TextView title_Text;
	/**
	 * Starts as "one" to match the shared feed loaded at the end of onCreate and the initial title
	 * text.
	 */
	String tag = "one";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		user_id = intent.getStringExtra("user_id");

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.travellist);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.travelrefresh);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		listView = (ListView) findViewById(R.id.travellistactivity);
		listView.setCacheColorHint(0);
		travelAdapter = new TravelAdapter(TravelListActivity.this, list);
		listView.setAdapter(travelAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(TravelListActivity.this,
						TravelContent1.class);
				intent.putExtra("review_id",
						(String) list.get(position).get("review_id"));
				// Concatenating with "" turns a missing count into the text "null" instead of
				// passing a null extra.
				intent.putExtra("comment",
						"" + list.get(position).get("commend_count"));
				intent.putExtra("fav", "" + list.get(position).get("fav_count"));
				startActivity(intent);
			}
		});
		// Swallow list touches while a refresh is in progress
		listView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return isMove;
			}
		});
		// Holds the three feed buttons shown in the drop-down under the title bar.
		contentView = this.getLayoutInflater().inflate(R.layout.popup, null,
				true);
		btn_popup_one = (Button) contentView.findViewById(R.id.btn_popup_one);
		btn_popup_two = (Button) contentView.findViewById(R.id.btn_popup_two);
		btn_popup_three = (Button) contentView
				.findViewById(R.id.btn_popup_three);
		btn_popup_one.setText("游记分享");
		btn_popup_two.setText("活动游记");
		btn_popup_three.setText("游记收藏");
		m_popupWindow = new PopupWindow(contentView,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background drawable together with setOutsideTouchable lets a tap outside the popup
		// dismiss it.
		m_popupWindow.setBackgroundDrawable(new BitmapDrawable());
		m_popupWindow.setOutsideTouchable(true);

		Button left_Button = (Button) findViewById(R.id.left_button);
		title_Text = (TextView) findViewById(R.id.title_text);
		Button right_Button = (Button) findViewById(R.id.right_button);
		imageView = (ImageView) findViewById(R.id.title_img);
		LinearLayout line = (LinearLayout) findViewById(R.id.title_layout);

		imageView.setVisibility(View.VISIBLE);
		imageView.setImageResource(R.drawable.down);

		right_Button.setVisibility(View.GONE);
		left_Button.setText("返回");
		left_Button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		title_Text.setText("游记分享");
		line.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				imageView.setImageResource(R.drawable.up);
				// The arrow flips to up while the popup is open; the dismiss listener below flips
				// it back however the popup closes.
				m_popupWindow.showAsDropDown(v, 0, 0);
			}
		});

		m_popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				imageView.setImageResource(R.drawable.down);
			}
		});
		btn_popup_one.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Setting tag before the query makes later pulls reuse the newly chosen feed.
				tag = "one";
				m_popupWindow.dismiss();
				title_Text.setText("游记分享");
				getTravel(true);

			}
		});
		btn_popup_two.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tag = "two";
				m_popupWindow.dismiss();
				title_Text.setText("活动游记");
				getMoveTravel(true);
			}
		});
		btn_popup_three.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tag = "three";
				m_popupWindow.dismiss();
				title_Text.setText("游记收藏");
				getFavTravel(true);
			}
		});
		// Case 0 must clear before parsing when clear is true, so a feed switch shows only the new
		// feed's rows.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				switch (msg.what) {
				case 0:
					if (clear)
						list.clear();
					JSONParser.getDataList((Map<String, Object>) msg.obj, list);
					travelAdapter.notifyDataSetChanged();
					onLoad();
					break;
				case 3:
				case 4:
					onLoad();
					break;
				}
			}
		};
		// Created after the handler assignment and before the first getTravel call, which needs
		// travel to exist.
		travel = new Travel(TravelListActivity.this, handler);
		getTravel(true);

	}

	/**
	 * Ends both pull indicators and unblocks list touches, whichever pull was active.
	 */
	private void onLoad() {
		isMove = false;
		mPullToRefreshView.onHeaderRefreshComplete();
		mPullToRefreshView.onFooterRefreshComplete();

	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		isMove = true;
		// After a one-second delay, tag picks one of the three paging queries; any value other
		// than "one" or "two" falls to favourites.
		mPullToRefreshView.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (tag.equals("one"))
					getMoreTravel(false);
				else if (tag.equals("two"))
					getMoreMoveTravel(false);
				else
					getMoreFavTravel(false);
			}
		}, 1000);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		isMove = true;
		mPullToRefreshView.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (tag.equals("one"))
					getTravel(false);
				else if (tag.equals("two"))
					getMoveTravel(false);
				else
					getFavTravel(false);
			}
		}, 1000);
	}

	public void getTravel(boolean show) {
		clear = true;
		// The two null arguments and the null fourth argument give the unfiltered shared feed
		// starting from the first page.
		travel.getTravelList(user_id, null, null, null, show);
	}

	public void getMoreTravel(boolean show) {
		// With an empty list there is no key to page from, so onLoad just closes the footer.
		if (list.size() != 0) {
			clear = false;
			travel.getTravelList(user_id, null,
					(String) list.get(list.size() - 1).get("review_id"),
					null, show);

		} else
			onLoad();
	}

	public void getMoveTravel(boolean show) {
		clear = true;
		// Same query as getTravel except the fourth argument "1", which selects the activity feed.
		travel.getTravelList(user_id, null, null, "1", show);
	}

	public void getMoreMoveTravel(boolean show) {
		if (list.size() != 0) {
			clear = false;
			travel.getTravelList(user_id, null,
					(String) list.get(list.size() - 1).get("review_id"), "1",
					show);

		} else
			onLoad();
	}

	public void getFavTravel(boolean show) {
		clear = true;
		// The favourites query takes no user_id, unlike the other two feeds.
		travel.getFavTravel(null, null, show);
	}

	public void getMoreFavTravel(boolean show) {
		if (list.size() != 0) {
			clear = false;
			// Pages by the last row's "num" entry rather than "review_id", as the favourites feed
			// requires.
			travel.getFavTravel((String) list.get(list.size() - 1).get("num"),
					null, show);

		} else
			onLoad();
	}
}
