/*
 * Shows a paged grid of the users that a given user follows, taken from the "user_id" intent
 * extra, and lets the viewer follow them or, on the viewer's own list, cancel follows. A User
 * helper holding this activity's handler fetches pages and sends follow requests; the handler gets
 * message 0 with a page map and message 1 after a follow change. FollowAdapter rows post 100
 * (button) and 500 (avatar) with the row position in arg1. The clear flag chooses between
 * replacing and appending a loaded page, while followAction and location record which request was
 * sent, so that message 1 can remove a cancelled row.
 */
package com.brilazo.User;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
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
import com.brilazo.mobi.activity.CallbackImpl;
import com.brilazo.mobi.activity.JSONParser;
import com.brilazo.mobi.activity.OtherUserActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FollowListActivity extends BaseActivity implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
	FollowAdapter adapter; 
	boolean clear;
	GridView gridView;
	PullToRefreshView mPullToRefreshView;
	Thread thread;
	/**
	 * Shared by reference with FollowAdapter; each map holds the followed user under the key
	 * "user", as a nested map or the string "[]".
	 */
	List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
	boolean isMove = false;
	String user_id;
	User user;
	Handler handler;
	/**
	 * Row index saved when a cancel is sent, so the reply can remove that row.
	 */
	int location;
	ProgressDialog pDialog;
	// 1 after a follow request, 2 after a cancel-follow request
	int followAction;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts at 0, so a message 1 that arrives before any button click only redraws the grid.
		followAction=0;
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.followlist);
		Intent intent = getIntent();
		user_id = intent.getStringExtra("user_id");
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		Button left_Button = (Button)findViewById(R.id.left_button);
		TextView title_Text =(TextView) findViewById(R.id.title_text);
		Button right_Button=(Button) findViewById(R.id.right_button);
		right_Button.setVisibility(View.GONE);
		left_Button.setText("返回");
		title_Text.setText("关注列表");
		mPullToRefreshView=(PullToRefreshView)findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		gridView = (GridView) findViewById(R.id.followgrid);
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		adapter = new FollowAdapter(this, list);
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
					// follow list loaded
					if (clear) {
						// A header refresh replaces the list only once the new page has arrived.
						list.clear();
					}
					JSONParser.getDataList((Map<String, Object>)msg.obj, list);
					adapter.notifyDataSetChanged();
					onLoad();
					break;
				case 1:
					// follow state changed; drop the entry after a cancel
					if(followAction==2){
						// Removes the row saved in location when the cancel was sent; for example,
						// cancelling at position 3 removes list index 3, and later rows shift down
						// by one.
						list.remove(location);
					}
					adapter.notifyDataSetChanged();
					break;
				case 100:
					// button clicked: follow on another user's list, cancel on one's own; a user
					// given as "[]" has no id to send
					if(list.get(msg.arg1).get("user").equals("[]")){
						break;
					}
					// On the viewer's own list (user_id equal to Infor.getUser_id()) the button
					// cancels; on anyone else's list it follows, matching the label set in
					// ViewHolder.
					if(!user_id.equals(Infor.getUser_id())){
						followAction=1;
						user.follow(((Map<String, Object>) list.get(msg.arg1).get("user")).get("user_id")+"",true);
					}else{
						followAction=2;
						// Stored before the request because the message 1 branch reads location,
						// not msg.arg1.
						location=msg.arg1;
						user.cancelFollow(((Map<String, Object>) list.get(msg.arg1).get("user")).get("user_id")+"",true);
					}
					break;
				case 500:
					// avatar clicked: open the profile unless it is the current user
					if(!list.get(msg.arg1).get("user").equals("[]") && !((Map<String, Object>) list.get(msg.arg1).get("user")).get("user_id").equals(Infor.getUser_id())){
					Intent intent = new Intent();
					intent.setClass(FollowListActivity.this, OtherUserActivity.class);
					// -1 is passed to StringUtils.toInt as the fallback value when turning the
					// user_id text into an int.
					intent.putExtra("userId", StringUtils.toInt(((Map<String, Object>) list.get(msg.arg1).get("user")).get("user_id")+"",-1));
					intent.putExtra("userName", ((Map<String, Object>) list.get(msg.arg1).get("user")).get("user_name")+"");
					intent.putExtra("followme1", true);
					startActivity(intent);
					}
					break;
				default:
					break;
				}
			}
		};
		// Created after the handler, which it is given for posting results; the first page then
		// loads with the dialog flag set to true.
		user = new User(this, handler);
		getFollow(true);
	}
	public void getFollow(boolean dialog){
		clear = true;
		user.getUserFollow(user_id, null, null, dialog);
	}
	public void getMoreFollow(boolean dialog){
		// No rows means no cursor, so no request is sent.
		if (list.size() != 0) {
			clear = false;
			// The last row's user_fans_id is the cursor for the following page.
			user.getUserFollow(user_id,(String) list.get(list.size()-1).get("user_fans_id"),null,dialog);
		}
	}
	public class FollowAdapter extends BaseAdapter {
		LayoutInflater inflater;
		List<Map<String, Object>> list;
		Context mContext;
		ProgressDialog pDialog;
		Image image;
		String urlString;
		public FollowAdapter(Context context, List<Map<String, Object>> list) {
			this.list = list;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mContext=context;
			image=new Image(context);
		}
		/**
		 * The label depends only on whether the list is the viewer's own, so every row on one
		 * screen shows the same button text.
		 */
		public class ViewHolder{
			public ViewHolder(View view){
				userPicture=(ImageView)view.findViewById(R.id.followuserphoto);
				userName=(TextView)view.findViewById(R.id.followname);
				button=(Button)view.findViewById(R.id.followbtn);
				if(!user_id.equals(Infor.getUser_id())){
				button.setText("关注");
				}else{
					button.setText("取消");
				}
			}
			ImageView userPicture;
			TextView userName;
			Button button;
		}
		public int getCount() {
			return list.size();
		}
		public Object getItem(int position) {
			return null;
		}
		public long getItemId(int position) {
			return 0;
		}
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = inflater.inflate(R.layout.followlist_item, null);
			ViewHolder holder=new ViewHolder(view);
			Map<String, Object> itemMap;
			itemMap = list.get(position);
			// A user given as the string "[]" is read as an empty map, so its row keeps the male
			// placeholder and shows the default name below.
			Map<String, Object> userMap = itemMap.get("user").equals("[]") ? new HashMap<String, Object>() : (Map<String, Object>) itemMap.get("user");
			// The sex id goes into a static field of AsyncImageLoader, so it reflects the row
			// bound last; a missing key becomes the text "null".
			AsyncImageLoader.user_sex_id=userMap.get("user_sex_id")+"";
			String sex = userMap.get("user_sex_id")+"";
			urlString = image.getRightImage(userMap.get("avatar_id")+"","c150x150");
			new CallbackImpl(holder.userPicture, false);
			// Only "2" selects the female placeholder; a missing or different sex id falls back to
			// the male image.
			if(sex.equals("2")){
				AppContext.mImageWorker.defaultImage(R.drawable.female_50).loadImage(urlString,holder.userPicture,ImageView.ScaleType.FIT_XY,ImageView.ScaleType.FIT_XY);
			}else{
				AppContext.mImageWorker.defaultImage(R.drawable.male_50).loadImage(urlString,holder.userPicture,ImageView.ScaleType.FIT_XY,ImageView.ScaleType.FIT_XY);
			}
			// A user given as "[]" gets the fixed default name instead of user_name.
			if(!itemMap.get("user").equals("[]")){
				holder.userName.setText(((Map<String, Object>) itemMap.get("user")).get("user_name")+""); 
			}else{
				holder.userName.setText("默认名称");
			}
			// Both listeners capture the row position in arg1 for the handler's position-based
			// lookups.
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
					msg.what=500;
					handler.sendMessage(msg);
				}
			});
			return view;
		}
		
	}
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Each pull waits 1000 ms before requesting, and the request then runs on the UI thread
		// through the view's message queue.
		mPullToRefreshView.postDelayed(new Runnable() {
			public void run() {
				getMoreFollow(false);
				}
			}, 1000);
		
	}
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		mPullToRefreshView.postDelayed(new Runnable() {
			public void run() {
				getFollow(false);
				}
			}, 1000);
		
	}
	
	/**
	 * Runs after each loaded page and ends both refresh animations, since either could have
	 * started the request.
	 */
	public void onLoad() {
		mPullToRefreshView.onHeaderRefreshComplete();
		mPullToRefreshView.onFooterRefreshComplete();
	}
}
