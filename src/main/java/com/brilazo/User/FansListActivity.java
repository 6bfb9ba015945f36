/*
 * Shows a paged grid of a user's fans; that user's id arrives in the "user_id" intent extra. A
 * User helper built with this activity's handler fetches pages, and the handler then receives
 * message 0 with the response map, which JSONParser.getDataList adds to the shared list that
 * FansAdapter renders. Row clicks post messages 100 (follow) and 400 (open profile) to the same
 * handler, with the row position in arg1. Pull-down reloads from the start and pull-up appends the
 * next page; the clear flag, set before each request, tells the handler which of the two to do.
 */
package com.brilazo.User;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilazo.Information.Infor;
import com.brilazo.View.PullToRefreshView;
import com.brilazo.collection.Image;
import com.brilazo.collection.StringUtils;
import com.brilazo.collection.User;
import com.brilazo.mobi.AppContext;
import com.brilazo.mobi.R;
import com.brilazo.mobi.activity.AsyncImageLoader;
import com.brilazo.mobi.activity.BaseActivity;
import com.brilazo.mobi.activity.JSONParser;
import com.brilazo.mobi.activity.OtherUserActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FansListActivity extends BaseActivity implements
		PullToRefreshView.OnHeaderRefreshListener,PullToRefreshView.OnFooterRefreshListener{
	FansAdapter adapter;
	/**
	 * Set by getFans and getMoreFans before a request and read when message 0 arrives: true
	 * replaces the list, false appends to it.
	 */
	boolean clear;
	GridView gridView;
	PullToRefreshView pullToRefreshView;
	Thread thread;
	/**
	 * Shared with the adapter by reference, so changes made in the handler show after
	 * notifyDataSetChanged.
	 */
	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	boolean isMove = false;
	String user_id;
	User user;
	Handler handler;
	ProgressDialog pDialog;
	int location;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.fanslist);
		Intent intent = getIntent();
		user_id = intent.getStringExtra("user_id");
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title);
		Button left_Button = (Button) findViewById(R.id.left_button);
		TextView title_Text = (TextView) findViewById(R.id.title_text);
		Button right_Button = (Button) findViewById(R.id.right_button);
		right_Button.setVisibility(View.GONE);
		left_Button.setText("返回");
		title_Text.setText("粉丝列表");
		gridView = (GridView) findViewById(R.id.fansgrid);
		pullToRefreshView = (PullToRefreshView) findViewById(R.id.fanslayout);
		pullToRefreshView.setOnFooterRefreshListener(this);
		pullToRefreshView.setOnHeaderRefreshListener(this);
		adapter = new FansAdapter(this, list);
		gridView.setAdapter(adapter);
		left_Button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					// fans list loaded
					if (clear) {
						// A header refresh empties the list only once the new page has arrived, so
						// the old rows stay visible while it loads.
						list.clear();
					}
					JSONParser.getDataList((Map<String, Object>) msg.obj, list);
					adapter.notifyDataSetChanged();
					// Ends both the header and the footer refresh animation, since either one
					// could have started the request.
					onLoad();
					break;
				case 100:
					// follow button clicked; a fan given as "[]" has no id to follow
					if (list.get(msg.arg1).get("fans").equals("[]")) {
						break;
					}
					// msg.arg1 is the position captured when the row was bound, so it indexes the
					// same list the adapter reads.
					user.follow((String) ((Map<String, Object>) list.get(msg.arg1).get("fans")).get("user_id"),true);
					break;
				case 400:
					// avatar clicked: open the profile unless it is the current user
					if(!list.get(msg.arg1).get("fans").equals("[]") && !((Map<String, Object>) list.get(msg.arg1).get("fans")).get("user_id").equals(Infor.getUser_id())){
					Intent intent = new Intent();
					intent.setClass(FansListActivity.this, OtherUserActivity.class);
					// The user_id value is turned into text and then into an int, with -1 given to
					// StringUtils.toInt as the fallback value.
					intent.putExtra("userId", StringUtils.toInt(((Map<String, Object>) list.get(msg.arg1).get("fans")).get("user_id")+"",-1));
					intent.putExtra("userName", ((Map<String, Object>) list.get(msg.arg1).get("fans")).get("user_name")+"");
					intent.putExtra("followme", true);
					startActivity(intent);}
					break;
				default:
					break;
				}
			}
		};
		// Created after the handler exists because User is given the handler to post its results
		// to; the first load then passes true for the dialog flag, while pull refreshes pass
		// false.
		user = new User(this, handler);
		getFans(true);
	}
	/**
	 * Requests the first page with no cursor and marks the reply to replace the list.
	 */
	public void getFans(boolean dialog){
		clear = true;
		user.getUserFans(user_id, null, null, dialog);
	}
	public void getMoreFans(boolean dialog){
		// With an empty list there is no last row to page from, so no request is sent.
		if (list.size() != 0) {
			clear = false;
			// The last row's user_fans_id, turned into text, is the cursor for the next page; for
			// example, if the last row holds 57, "57" is sent.
			user.getUserFans(
					user_id,
					list.get(list.size() - 1).get("user_fans_id") + "",
					null,
					dialog);
		}
	}
	/**
	 * Binds each list map to a grid cell; each map holds the fan's data under the key "fans",
	 * either as a nested map or as the string "[]".
	 */
	public class FansAdapter extends BaseAdapter {
		LayoutInflater inflater;
		List<Map<String, Object>> list;
		Context mContext;
		ProgressDialog pDialog;
		Image image;
		String urlString;

		public FansAdapter(Context context, List<Map<String, Object>> list) {
			this.list = list;
			this.inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mContext = context;
			image = new Image(context);
		}

		/**
		 * Looks up the three views of one inflated row; on this screen the button always shows the
		 * follow label.
		 */
		public class ViewHolder {
			public ViewHolder(View view) {
				userPicture = (ImageView) view.findViewById(R.id.fansuserphoto);
				userName = (TextView) view.findViewById(R.id.fans_name);
				button = (Button) view.findViewById(R.id.fansbtn);
				button.setText("关注");
			}

			ImageView userPicture;
			TextView userName;
			Button button;
		}
		@Override
		public int getCount() {
			return list.size();
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = inflater.inflate(R.layout.fanslist_item, null);
			ViewHolder holder = new ViewHolder(view);
			Map<String, Object> itemMap;
			itemMap = list.get(position);
			// A fan given as the string "[]" is read as an empty map, so its row keeps the male
			// placeholder and shows the default name below.
			Map<String, Object> fans = itemMap.get("fans").equals("[]") ? new HashMap<String, Object>() : (Map<String, Object>) itemMap.get("fans");
			// The sex id goes into a static field of AsyncImageLoader, so that field holds the
			// value of the row bound last; a missing key becomes the text "null" through string
			// concatenation.
			AsyncImageLoader.user_sex_id = fans.get("user_sex_id") + "";
			String sex = fans.get("user_sex_id") + "";
			// getRightImage is given the avatar id and the size tag c150x150 to build the image
			// URL.
			urlString = image.getRightImage(fans.get("avatar_id")
					+ "", "c150x150");
			// Only "2" picks the female placeholder; any other value, including "null" from a
			// missing key, picks the male one.
			if(sex.equals("2")){
				AppContext.mImageWorker.defaultImage(R.drawable.female_50).loadImage(
						urlString,
						holder.userPicture,ImageView.ScaleType.FIT_XY,ImageView.ScaleType.FIT_XY);
			}else{
				AppContext.mImageWorker.defaultImage(R.drawable.male_50).loadImage(
						urlString,
						holder.userPicture,ImageView.ScaleType.FIT_XY,ImageView.ScaleType.FIT_XY);
			}
			
			if (!itemMap.get("fans").equals("[]")) {
				holder.userName.setText(((Map<String, Object>) itemMap.get("fans")).get("user_name") + "");
			} else {
				holder.userName.setText("默认名称");
			}
			Log.i("1111111", fans.get("is_follow")+"//////");
			// Both listeners capture this row's position and post it in arg1, so the handler, not
			// the adapter, decides what a click does.
			holder.button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Message msg=new Message();
				msg.arg1=position;
				msg.what=100;
				handler.sendMessage(msg);
				}
			});
			holder.userPicture.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Message msg=new Message();
					msg.arg1=position;
					msg.what=400;
					handler.sendMessage(msg);
				}
			});
			return view;
		}
		
	}
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Pull-up loads the next page without a dialog.
		getMoreFans(false);
	}
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		getFans(false);
	}

	private void onLoad() {
		isMove = false;
		pullToRefreshView.onHeaderRefreshComplete();
		pullToRefreshView.onFooterRefreshComplete();
	}
}
