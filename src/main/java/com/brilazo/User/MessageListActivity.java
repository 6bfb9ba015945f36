/*
 * Shows a pull-to-refresh list of notes for the user whose id arrives in the intent. When that id
 * equals Infor.getUser_id() it uses the own-notes query, and otherwise the other-user query.
 * Requests go through a Note object built with this activity's handler. A reply with what 0
 * carries a map that JSONParser.getDataList turns into rows of list, while 3 and 4 only end the
 * loading state. The clear flag, set just before each request and read when the reply arrives,
 * decides whether rows replace the list or are appended to it.
 */
package com.brilazo.User;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brilazo.Information.Infor;
import com.brilazo.Information.MoveAdapter;
import com.brilazo.View.PullToRefreshView;
import com.brilazo.collection.Note;
import com.brilazo.mobi.R;
import com.brilazo.mobi.activity.BaseActivity;
import com.brilazo.mobi.activity.JSONParser;
import com.brilazo.mobi.activity.MoveContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MessageListActivity extends BaseActivity implements
		PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
	ListView listView;
	String user_id;
	/**
	 * Shared with messageAdapter, so it must only be changed on the main thread and followed by
	 * notifyDataSetChanged; each row needs a String "note_id", which both item clicks and paging
	 * cast.
	 */
	public List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	public MoveAdapter messageAdapter;
	PullToRefreshView mPullToRefreshView;
	Handler handler;
	/**
	 * True for a first load or header pull (reply replaces rows), false for a footer pull (reply
	 * is appended).
	 */
	boolean clear = false;
	/**
	 * Set when a pull starts and cleared only by onLoad, so touches stay blocked until a reply or
	 * an empty-list short cut arrives.
	 */
	boolean isMove = false;
	Note note;

	Map<String, Object> jsonMap = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		user_id = intent.getStringExtra("user_id");
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.messagelayout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.messagerefresh);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		listView = (ListView) findViewById(R.id.messagelist);
		listView.setCacheColorHint(0);
		messageAdapter = new MoveAdapter(MessageListActivity.this, list);
		listView.setAdapter(messageAdapter);

		// Swallow list touches while a refresh is in progress
		listView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return isMove;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				intent.setClass(MessageListActivity.this, MoveContent.class);
				// position indexes list directly, so the adapter must show rows in list order with
				// no header views.
				intent.putExtra("note_id", (String) list.get(position).get(
						"note_id"));
				intent.putExtra("fromUser", true);
				startActivity(intent);
			}
		});

		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				switch (msg.what) {
				case 0:
					// Clearing here rather than when the request is sent keeps the old rows
					// visible until new data is ready.
					if (clear)
						list.clear();
					JSONParser.getDataList((Map<String, Object>) msg.obj, list);
					messageAdapter.notifyDataSetChanged();
					onLoad();
					break;
				case 3:
				case 4:
					onLoad();
					break;
				}
			}
		};
		// Built after handler is assigned because Note needs it to send replies back.
		note = new Note(MessageListActivity.this, handler);

		Button left_Button = (Button) findViewById(R.id.left_button);
		TextView title_Text = (TextView) findViewById(R.id.title_text);
		Button right_Button = (Button) findViewById(R.id.right_button);

		right_Button.setVisibility(View.GONE);
		left_Button.setText("返回");

		title_Text.setText("动态列表");

		left_Button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Picks the query once for the first load; both refresh callbacks repeat the same
		// comparison.
		if (user_id.equals(Infor.getUser_id())) {
			getOwnMessage(true);

		} else {
			getOtherMessage(true);
		}

	}

	/**
	 * Closes both header and footer indicators whichever pull started, and re-enables list
	 * touches.
	 */
	private void onLoad() {
		isMove = false;
		mPullToRefreshView.onHeaderRefreshComplete();
		mPullToRefreshView.onFooterRefreshComplete();

	}

	public void getOwnMessage(boolean show) {
		clear = true;
		note.getOwnNote(null, null, show);
	}

	public void getOwnMoreMessage(boolean show) {
		// With no rows there is no last note_id to page from, so onLoad just closes the footer.
		if (list.size() != 0) {
			clear = false;
			// The last row's note_id goes in as the first argument; with clear false the reply's
			// rows are added after the existing ones.
			note.getOwnNote((String) list.get(list.size() - 1).get("note_id"),
					null, show);
		} else
			onLoad();
	}

	public void getOtherMessage(boolean show) {
		clear = true;
		note.getOtherNote(user_id, null, null, show);
	}

	public void getOtherMoreMessage(boolean show) {
		if (list.size() != 0) {
			clear = false;
			note.getOtherNote(
					user_id,
					(String) list.get(list.size() - 1).get("note_id"),
					null, show);
		} else
			onLoad();
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		isMove = true;
		// The query runs one second after the pull, during which isMove keeps the list from taking
		// touches.
		mPullToRefreshView.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (user_id.equals(Infor.getUser_id())) {
					getOwnMoreMessage(false);

				} else {
					getOtherMoreMessage(false);
				}
			}
		}, 1000);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		isMove = true;
		mPullToRefreshView.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (user_id.equals(Infor.getUser_id())) {
					getOwnMessage(false);

				} else {
					getOtherMessage(false);
				}
			}
		}, 1000);
	}
}
