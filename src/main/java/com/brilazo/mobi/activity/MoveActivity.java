/*
 * Feed screen of notes shown inside MainActivity, with three modes picked from a popup: "one" for
 * relative notes, "two" for all notes, any other tag for favourites. Every request method first
 * sets clear and then calls Note, which replies on the handler; what 0 replaces or appends rows,
 * while 3 and 4 only end the refresh. Pull gestures set isMove so the list swallows touches until
 * onLoad clears it. onResume rewires MainActivity's static title-bar widgets on every return, so
 * their labels and listeners follow this screen's current mode.
 */
package com.brilazo.mobi.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.brilazo.Information.Infor;
import com.brilazo.Information.MoveAdapter;
import com.brilazo.View.PullToRefreshView;
import com.brilazo.View.PullToRefreshView.OnFooterRefreshListener;
import com.brilazo.View.PullToRefreshView.OnHeaderRefreshListener;
import com.brilazo.collection.Note;
import com.brilazo.collection.StringUtils;
import com.brilazo.mobi.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoveActivity extends BaseActivity 
implements OnHeaderRefreshListener, OnFooterRefreshListener {
	
	private Handler handler;

	/**
	 * Static, so the adapter and rows are shared through the class and outlive a single activity
	 * instance.
	 */
	public static MoveAdapter messageAdapter; // listView的适配器
	public static List<Map<String, Object>> list = new ArrayList<Map<String,Object>>(); // listView的所有元素
	private ListView listView;
	PopupWindow m_popupWindow;
	View contentView;
	public Map<String, Object> jsonMap;
	PullToRefreshView mPullToRefreshView;

	Button btn_popup_one, btn_popup_two, btn_popup_three;

	Note note;
	/**
	 * True while a pull-triggered load is pending; the touch listener returns it so the list
	 * ignores touches until onLoad.
	 */
	private boolean isMove = false;
	/**
	 * Read by handler case 0: true replaces the rows and scrolls to the top, false appends.
	 */
	private boolean clear = true;

	String tag = "one";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.firstlayout);

		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.travelLayout);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);

		// The layout must declare this list as MyListView1, or the cast fails.
		listView = (MyListView1) findViewById(R.id.firstlist);
		// A zero (transparent) cache colour hint keeps the list from drawing a solid colour behind
		// rows while scrolling.
		listView.setCacheColorHint(0);
		messageAdapter = new MoveAdapter(MoveActivity.this,
				list);

		
		listView.setAdapter(messageAdapter); 
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// MoveAdapter.isChecked is a static switch. When it is false a tap opens the note;
				// when it is true the tap opens the poster's profile and then resets the switch.
				if (MoveAdapter.isChecked == false) {
					Intent intent = new Intent();
					intent.setClass(MoveActivity.this,
							MoveContent.class);
					// note_id must be stored as a String or this cast throws.
					intent.putExtra("note_id", (String) list.get(position)
							.get("note_id"));
					startActivity(intent);
				} else {
					// The row's user_id chooses between the own MainActivity and another user's
					// page, whose extras come from the nested "user" map.
					if (list.get(position).get("user_id").equals(Infor
							.getUser_id())) {
						startActivity(new Intent(MoveActivity.this,
								MainActivity.class));
					} else {
						Intent intent = new Intent();
						intent.setClass(MoveActivity.this,
								OtherUserActivity.class);
						// The id string is converted with StringUtils.toInt, given -1 as its
						// second argument.
						intent.putExtra("userId", StringUtils
								.toInt(((String) ((HashMap<String, Object>) list
										.get(position).get("user")).get("user_id")), -1));
						intent.putExtra("userName", (String) ((HashMap) list.get(
								position).get("user")).get("user_name"));
						intent.putExtra("followme", true);
						startActivity(intent);
					}
					MoveAdapter.isChecked = false;
				}
			}
		});
		
		listView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return MoveActivity.this.isMove;
			}
		});
		
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {

				case 0:
					if (clear) {
						list.clear();
					}
					// Parses the reply map into the shared list, after clearing it if clear was
					// set.
					JSONParser.getDataList((Map<String, Object>) msg.obj, list);
					messageAdapter.notifyDataSetChanged();
					// Only full reloads jump to the top; appended pages keep the scroll position.
					if (clear) {
						listView.setSelection(0);
					}
					onLoad();
					break;

				// Cases 3 and 4 leave the rows untouched and only stop the refresh animation.
				case 3:
					onLoad();
					break;
				case 4:
					onLoad();
					break;

				}
			}

		};

		
		// Note gets the handler, so it must be created after it.
		note = new Note(MoveActivity.this, handler);
		contentView = getLayoutInflater().inflate(R.layout.popup, null, true);
		btn_popup_one = (Button) contentView.findViewById(R.id.btn_popup_one);
		btn_popup_two = (Button) contentView.findViewById(R.id.btn_popup_two);
		btn_popup_three = (Button) contentView
				.findViewById(R.id.btn_popup_three);
		btn_popup_one.setText("动态首页");
		btn_popup_two.setText("随便看看");
		btn_popup_three.setText("动态收藏");
		m_popupWindow = new PopupWindow(contentView,
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, true);
		// A PopupWindow needs a background drawable for outside taps to dismiss it.
		m_popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// 点击弹出框外部时关闭弹出框
		m_popupWindow.setOutsideTouchable(true);
		// The first load uses mode "one".
		getRelativeMessage(true);
	}

	public void getRelativeMessage(boolean flag) { // 获取最新的信息
		clear = true;
		note.getRelativeNote(null, null, null, flag);
	}

	public void getMoreMessage(boolean flag) { // 获取更多的消息
		if (list.size() != 0) {
			clear = false;
			// Paging cursor for relative notes: the last row's note_id.
			note.getRelativeNote((String) list.get(list.size() - 1).get("note_id"),
					null, null, flag);
		} else {
			onLoad();
		}
	}
	
	public void getAllMessage(boolean flag) { // 获取最新的信息
		clear = true;
		note.getAllNote(null, null, flag);
	}

	public void getAllMoreMessage(boolean flag) { // 获取更多的消息
		if (list.size() != 0) {
			clear = false;
			// All-notes paging also uses the last row's note_id.
			note.getAllNote((String) list.get(list.size() - 1).get("note_id"),
					null, flag);
		} else {
			onLoad();
		}
	}
	
	public void getFavMessage(boolean flag) { // 获取最新的信息
		clear = true;
		note.getFavNote(null, null, flag);
	}

	public void getFavMoreMessage(boolean flag) { // 获取更多的消息
		if (list.size() != 0) {
			clear = false;
			// Favourites page by the last row's "num" field, not by note_id.
			note.getFavNote((String) list.get(list.size() - 1).get("num"),
					null, flag);
		} else {
			onLoad();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MainActivity.leftButton.setVisibility(View.VISIBLE);
		MainActivity.rightButton.setVisibility(View.VISIBLE);
		MainActivity.leftButton.setText("刷新");
		MainActivity.rightButton.setText("发布");
		MainActivity.imageView.setVisibility(View.VISIBLE);
		MainActivity.imageView.setImageResource(R.drawable.down);
		// The title is restored from tag, because MainActivity's title view is shared and may hold
		// other text.
		if (tag.equals("one")) {
			MainActivity.titleTextView.setText("动态首页");
		}else if (tag.equals("two")) {
			MainActivity.titleTextView.setText("随便看看");
		}else {
			MainActivity.titleTextView.setText("动态收藏");
		}
		// 对刷新按钮进行监听
		MainActivity.leftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The Refresh button reloads the first page of whichever mode is active.
				if (tag.equals("one")) {
					getRelativeMessage(true);
				}else if (tag.equals("two")) {
					getAllMessage(true);
				}else {
					getFavMessage(true);
				}
			}
		});
		MainActivity.rightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MoveActivity.this,
						SendMoveMessage.class);
				i.putExtra("activity", "move");
				startActivity(i);
			}
		});
		// Tapping the title area drops the mode menu below it; the arrow flips to up here and back
		// to down on dismiss.
		MainActivity.layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.imageView.setImageResource(R.drawable.up);
				m_popupWindow.showAsDropDown(v, 0, 0);
			}
		});

		m_popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				MainActivity.imageView.setImageResource(R.drawable.down);
			}
		});
		// 弹出菜单的监听
		btn_popup_one.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each menu button sets tag before loading, so later refreshes and pulls stay in
				// that mode.
				tag = "one";
				m_popupWindow.dismiss();
				MainActivity.titleTextView.setText("动态首页");
				getRelativeMessage(true);
			}
		});

		btn_popup_two.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tag = "two";
				m_popupWindow.dismiss();
				MainActivity.titleTextView.setText("随便看看");
				getAllMessage(true);
			}
		});
		
		btn_popup_three.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tag = "three";
				m_popupWindow.dismiss();
				MainActivity.titleTextView.setText("动态收藏");
				getFavMessage(true);
			}
		});
	}

	/**
	 * Clearing isMove lets the list take touches again after a load ends.
	 */
	private void onLoad() {
		isMove = false;
		mPullToRefreshView.onHeaderRefreshComplete();
		mPullToRefreshView.onFooterRefreshComplete();
	}

	/**
	 * Pulling up waits 1000 ms, then loads the next page of the current mode.
	 */
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		isMove = true;
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (tag.equals("one")) {
					getMoreMessage(false);
				}else if (tag.equals("two")) {
					getAllMoreMessage(false);
				}else {
					getFavMoreMessage(false);
				}
			}
		}, 1000);
	}

	/**
	 * Pulling down waits 1000 ms, then reloads the first page of the current mode.
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		isMove = true;
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (tag.equals("one")) {
					getRelativeMessage(false);
				}else if (tag.equals("two")) {
					getAllMessage(false);
				}else {
					getFavMessage(false);
				}
			}
		}, 1000);
	}

}
