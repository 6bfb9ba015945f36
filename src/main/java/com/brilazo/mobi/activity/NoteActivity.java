/*
 * Shows a pull-to-refresh list of notes from one of three feeds, picked from a full-screen popup
 * opened from the title bar. Every load goes through loadData, which runs requestData on a new
 * thread and posts the result to the handler with the load type as the message code. The handler
 * then merges the result into listViewData on the UI thread and closes the progress indicator that
 * type opened. The title bar views are static fields of MainActivity, so resetTitle re-attaches
 * this screen's listeners and texts on each resume. With an empty cookie only the all-notes feed
 * is requested.
 */
package com.brilazo.mobi.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.brilazo.Information.ApplicationData;
import com.brilazo.Information.DataInterface;
import com.brilazo.Information.Infor;
import com.brilazo.View.PullToRefreshView;
import com.brilazo.adapters.NoteAdapter;
import com.brilazo.beans.Note;
import com.brilazo.beans.User;
import com.brilazo.collection.Util;
import com.brilazo.mobi.R;

import java.util.ArrayList;
import java.util.List;

public class NoteActivity extends BaseActivity implements
		PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {

	/**
	 * Load types, also used as Message.what codes. They tell the handler how to merge a result and
	 * which progress indicator to close.
	 */
	public static final int LIST_VIEW_DATA_INIT = 0;
	public static final int LIST_VIEW_PULL_TOP_REFRESH = 1;
	public static final int LIST_VIEW_PULL_BOTTOM_REFRESH = 2;
	public static final int LIST_VIEW_REFRESH = 3;
	public static final int LIST_VIEW_STATE_CHANGE = 4;

	/**
	 * Feed selectors read by requestData. currentNoteType holds the selected feed;
	 * previousNoteType holds the feed last applied by a state-change load.
	 */
	private static final int RELATION_NOTE = 0;
	private static final int ALL_NOTE = 1;
	private static final int FAVORITES_NOTE = 2;
	private List<Note> listViewData;
	private NoteAdapter noteAdapter;
	private ListView listView;
	private PullToRefreshView pullToRefreshView;
	private Handler handler;
	private ProgressDialog progressDialog;
	private PopupWindow popupWindow;
	private LinearLayout popuWindowContent;
	private Button btn_popup_one, btn_popup_two, btn_popup_three;

	private View.OnClickListener onPopupWindowClick;
	private View.OnClickListener onRightButtonClick;
	private View.OnClickListener onLeftButtonClick;
	private View activityContent;
	public static final String ACTION_NEED_UPDATE = "needUpdate";

	private static final String TAG = "NoteActivity";
	private int currentNoteType = RELATION_NOTE;
	private int previousNoteType;

	/**
	 * Goes from 0 to 1 on the first resume taken while logged in, and is never changed again.
	 */
	private int isfrist=0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// initHandler and initView must run before loadData, because the worker thread posts to
		// handler and loadData shows progressDialog. initTitle builds the popup buttons that
		// initListener wires, so it must come first.
		super.onCreate(savedInstanceState);
		activityContent = LayoutInflater.from(this).inflate(
				R.layout.firstlayout, null);
		setContentView(activityContent);
		initHandler();
		initView();
		loadData(LIST_VIEW_DATA_INIT, -1, -1);
		initTitle();
		initListener();
	}

	private void initTitle() {
		initPopuWindow();
	}

	public void loadData(final int type, final int cols, final int previousId) {
		// 首先需要判断一下是否有cookie
		if (Infor.getCookie().equals("")) {
			// Forcing the feed here means relation and favorites are only requested while a cookie
			// is present.
			currentNoteType = ALL_NOTE;
		}

		// Pull loads are ended by the pull view's completion calls in the handler. Only the other
		// three types show the dialog that the handler later dismisses.
		if (type != LIST_VIEW_PULL_BOTTOM_REFRESH
				&& type != LIST_VIEW_PULL_TOP_REFRESH) {
			progressDialog.show();
		}
		// The request runs off the UI thread. requestData reads currentNoteType when the thread
		// runs, not when loadData was called.
		new Thread() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				msg.obj = requestData(cols, previousId);
				msg.what = type;
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Picks the request by currentNoteType; an unmatched value leaves obj null. cols and
	 * previousId are passed through unchanged, and every caller here passes -1 for cols.
	 */
	private Object requestData(int cols, int previousId) {
		Object obj = null;
		switch (currentNoteType) {
		case RELATION_NOTE:
			obj = DataInterface.requestRelationNote(cols, previousId);
			break;
		case ALL_NOTE:
			obj = DataInterface.requestGetAllNote(cols, previousId);
			break;
		case FAVORITES_NOTE:
			obj = DataInterface.requestGetFavorites(cols, previousId);
			break;
		}
		return obj;
	}

	/**
	 * override clears the list before appending and moveToFirst scrolls to the top. forceOverride
	 * only acts when the result is not a valid list. For example, a footer load returning no notes
	 * changes nothing, while a switch from favorites to an empty relation feed clears the old
	 * notes.
	 */
	private void updateListViewData(Object obj, boolean override,
			boolean moveToFirst, boolean forceOverride) {
		List<Note> noteList = (List<Note>) obj;
		if (Util.isListValid(noteList)) {
			// initView hides this view until the first valid result arrives.
			pullToRefreshView.setVisibility(View.VISIBLE);
			if (override) {
				listViewData.clear();
			}
			listViewData.addAll(noteList);
			noteAdapter.notifyDataSetChanged();
			if (moveToFirst) {
				listView.setSelection(0);
			}
		} else {
			// 如果是切换动态状况的请求，而返回的数据为空的话，我们会清空当前的显示数据的，以免产生数据紊乱的情况
			if (forceOverride) {
				listViewData.clear();
				noteAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads whenever the started activity returns result code 1; the request code is not
		// checked.
		if (resultCode == 1) {
			loadData(LIST_VIEW_DATA_INIT, -1, -1);
		}
	}

	private void initHandler() {
		// Created on the UI thread in onCreate, so handleMessage runs there and can touch the list
		// and dialogs.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				int what = msg.what;
				switch (what) {
				case LIST_VIEW_DATA_INIT:
					updateListViewData(msg.obj, true, true, false);
					progressDialog.dismiss();
					break;
				case LIST_VIEW_PULL_TOP_REFRESH:
					updateListViewData(msg.obj, true, true, false);
					pullToRefreshView.onHeaderRefreshComplete();
					break;
				case LIST_VIEW_PULL_BOTTOM_REFRESH:
					updateListViewData(msg.obj, false, false, false);
					pullToRefreshView.onFooterRefreshComplete();
					// Scrolls one row past the last visible one so the first appended note comes
					// into view.
					listView.smoothScrollToPosition(listView
							.getLastVisiblePosition() + 1);
					break;
				case LIST_VIEW_REFRESH:
					updateListViewData(msg.obj, true, true, false);
					progressDialog.dismiss();
					break;
				case LIST_VIEW_STATE_CHANGE:
					// previousNoteType starts at RELATION_NOTE, the int default. Only a real feed
					// change forces a clear on an empty result; reselecting the same feed with no
					// data keeps the current notes.
					if (currentNoteType == previousNoteType) {
						updateListViewData(msg.obj, true, true, false);
					} else {
						updateListViewData(msg.obj, true, true, true);
					}
					previousNoteType = currentNoteType;
					progressDialog.dismiss();
					break;
				}
			}
		};
	}

	private void initListener() {
		onRightButtonClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 根据是否有cookie来判断是否需要登陆
				if (Infor.getCookie().equals("")) {
					showLoginActivity();
				} else {
					// Started for a result, so a code of 1 from that screen reloads the list in
					// onActivityResult.
					Intent i = new Intent(NoteActivity.this,
							ReleaseNoteActivity.class);
					i.putExtra("activity", "move");
					startActivityForResult(i, 1); // 设置返回值处理
				}
			}
		};

		onLeftButtonClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadData(LIST_VIEW_REFRESH, -1, -1);
			}
		};

		// 整个popupwindow布局的点击事件
		popuWindowContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup fills the screen, so a tap anywhere on this backdrop layout closes it.
				popupWindow.dismiss();
			}
		});

		// 箭头形的按钮的点击事件
		onPopupWindowClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The arrow points up while the popup is open; the dismiss listener below sets it
				// back to down.
				popupWindow.showAsDropDown(MainActivity.header);
				MainActivity.imageView.setImageResource(R.drawable.up);
				MainActivity.noteChangeGuide.setVisibility(View.GONE);
			}
		};
		// 第一个按钮的点击事件
		btn_popup_one.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				MainActivity.titleTextView.setText("动态首页");
				MainActivity.imageView.setImageResource(R.drawable.down);
				resetPopupBtnTextColor(btn_popup_one);
				// The feed is set before loadData so the worker thread reads the new value; the
				// handler then compares it with previousNoteType.
				currentNoteType = RELATION_NOTE;
				loadData(LIST_VIEW_STATE_CHANGE, -1, -1);
			}
		});

		// 第二个按钮的点击事件
		btn_popup_two.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				MainActivity.titleTextView.setText("随便看看");
				MainActivity.imageView.setImageResource(R.drawable.down);
				resetPopupBtnTextColor(btn_popup_two);
				currentNoteType = ALL_NOTE;
				loadData(LIST_VIEW_STATE_CHANGE, -1, -1);
			}
		});

		// 第三个按钮的点击事件
		btn_popup_three.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				MainActivity.titleTextView.setText("动态收藏");
				resetPopupBtnTextColor(btn_popup_three);
				MainActivity.imageView.setImageResource(R.drawable.down);
				currentNoteType = FAVORITES_NOTE;
				loadData(LIST_VIEW_STATE_CHANGE, -1, -1);
			}
		});

		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				MainActivity.imageView.setImageResource(R.drawable.down);
			}
		});

		pullToRefreshView.setOnHeaderRefreshListener(this);
		pullToRefreshView.setOnFooterRefreshListener(this);
		noteAdapter
				.setNoteItemChildClickListener(new NoteAdapter.onNoteItemChildClickListener() {
					@Override
					public void onUserPicClick(View v, int position) {
						// The user id is compared as a string with Infor.getUser_id() to tell the
						// logged-in user from others.
						User user = noteAdapter.notes.get(position).getUser();
						Intent intent = new Intent();
						// 判断是否是当前登录的用户，如果是直接跳转之帐号管理界面
						if ((user.getUserId() + "").equals(Infor.getUser_id())) {
							intent.setClass(NoteActivity.this,
									MainActivity.class);
							// 设置弹出到账号管理
							intent.putExtra("activity_selected_id", 4);
							startActivity(intent);
						} else {
							intent.setClass(NoteActivity.this,
									OtherUserActivity.class);
							intent.putExtra("userId",
									user.getUserId());
							intent.putExtra("userName",
									user.getUsername());
							intent.putExtra("followme",
									true);
							startActivity(intent);
						}
					}
				});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				intent.setClass(NoteActivity.this, MoveContent.class);
				Note note = noteAdapter.notes.get(position);
				intent.putExtra("note_id", note.getNoteId() + "");
				String shareImage = null;
				// Share image by attachment id. Id 2 uses the attachment, or PIC_URL plus the
				// image from getBizNoteInfo when that is present. Id 3 builds an image URL from
				// the note image id and DOWNLOAD_PIC_SIZE. Any other id leaves it null.
				if (note.getNoteAttachId() == 2) {
					if (note.getBizNoteInfo() == null) {
						shareImage = note.getAttachment();
					} else {
						shareImage = Infor.PIC_URL
								+ note.getBizNoteInfo().getImage();
					}
				} else if (note.getNoteAttachId() == 3) {
					shareImage = Infor.PIC_URL + "/image/"
							+ note.getNoteImageId() + "?size_type="
							+ ApplicationData.DOWNLOAD_PIC_SIZE;
				}
				intent.putExtra("share_image_url", shareImage);
				intent.putExtra("username", note.getUser().getUsername());
				intent.putExtra("title", note.getNoteText());
				startActivity(intent);
			}
		});
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		loadData(LIST_VIEW_PULL_TOP_REFRESH, -1, -1);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The index of the last loaded note is passed as previousId so the next page starts after
		// it. A list emptied by a feed switch during the pull loads from the start.
		loadData(LIST_VIEW_PULL_BOTTOM_REFRESH, -1, noteAdapter.getCount() == 0 ? -1
				: noteAdapter.notes.get(noteAdapter.getCount() - 1).getIndex());
	}

	private void initPopuWindow() {
		// Full-screen, focusable popup. Its three buttons and backdrop layout are looked up once
		// here for initListener to wire.
		popupWindow = new PopupWindow(getLayoutInflater().inflate(
				R.layout.popup, null, true), ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);
		// A background drawable is set together with outside touch so touches outside the window
		// dismiss it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		btn_popup_one = (Button) popupWindow.getContentView().findViewById(
				R.id.btn_popup_one);
		btn_popup_two = (Button) popupWindow.getContentView().findViewById(
				R.id.btn_popup_two);
		btn_popup_three = (Button) popupWindow.getContentView().findViewById(
				R.id.btn_popup_three);
		popuWindowContent = (LinearLayout) popupWindow.getContentView()
				.findViewById(R.id.popu_content);
		btn_popup_one.setText("动态首页");
		btn_popup_two.setText("随便看看");
		btn_popup_three.setText("动态收藏");
	}

	/**
	 * Runs on each resume. The static MainActivity title views are rebound to this screen's
	 * listeners before any performClick below. That call runs onLeftButtonClick and so
	 * loadData(LIST_VIEW_REFRESH).
	 */
	private void resetTitle() {
		MainActivity.rightButton.setVisibility(View.VISIBLE);
		MainActivity.leftButton.setVisibility(View.VISIBLE);
		MainActivity.layout.setVisibility(View.VISIBLE);
		MainActivity.leftButton.setText("刷新");
		MainActivity.leftButton.setOnClickListener(onLeftButtonClick);
		MainActivity.rightButton.setOnClickListener(onRightButtonClick);
		MainActivity.layout.setOnClickListener(onPopupWindowClick);
		MainActivity.imageView.setImageResource(R.drawable.down);

		if (Infor.getCookie().equals("")) {
			// Logged out: switch to ALL_NOTE and reload if another feed was shown, hide the arrow
			// and make the title unclickable.
			if(currentNoteType!=ALL_NOTE){
				currentNoteType=ALL_NOTE;
				MainActivity.leftButton.performClick();
			}
			MainActivity.imageView.setVisibility(View.GONE);
			MainActivity.rightButton.setText("登录");
			MainActivity.layout.setClickable(false);

		} else {
			MainActivity.imageView.setVisibility(View.VISIBLE);
			MainActivity.rightButton.setText("发布");
			//在刚进入应用程序的时候，操作会只做一次。
			if(isfrist==0){
				currentNoteType = RELATION_NOTE;
				MainActivity.leftButton.performClick();
				isfrist++;
			}else if(currentNoteType!=RELATION_NOTE){
				if(!MainActivity.layout.isClickable()){
					currentNoteType = RELATION_NOTE;
					MainActivity.leftButton.performClick();
				}
			}
			MainActivity.layout.setClickable(true);
		}

		// Syncs the title text and the highlighted popup button with the feed finally chosen
		// above.
		switch (currentNoteType) {
		case RELATION_NOTE:
			MainActivity.titleTextView.setText("动态首页");
			resetPopupBtnTextColor(btn_popup_one);
			break;
		case ALL_NOTE:
			MainActivity.titleTextView.setText("随便看看");
			resetPopupBtnTextColor(btn_popup_two);
			break;
		case FAVORITES_NOTE:
			MainActivity.titleTextView.setText("动态收藏");
			resetPopupBtnTextColor(btn_popup_three);
			break;
		}
	}

	public void initView() {
		listView = (ListView) findViewById(R.id.firstlist);
		listViewData = new ArrayList<Note>();
		noteAdapter = new NoteAdapter(this, listViewData);
		listView.setAdapter(noteAdapter);
		// A cache color hint of 0 makes it transparent.
		listView.setCacheColorHint(0);
		pullToRefreshView = (PullToRefreshView) findViewById(R.id.firstrefreshview);
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("加载数据");
		progressDialog.setMessage("加载中，请稍候");
		progressDialog.setCanceledOnTouchOutside(false);
		pullToRefreshView.setVisibility(View.GONE);
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * 第一次登陆的话，显示指导界面
	 */
	private void initGuide() {
		// Both guides are hidden first. When logged in, the note guide shows only while
		// isNoteFirstRun is true, and setTheNoteIsTheFirstTime is called on every logged-in
		// resume.
		MainActivity.homeSettingGuide.setVisibility(View.GONE);
		MainActivity.noteChangeGuide.setVisibility(View.GONE);
		if (!Infor.getCookie().equals("")) {
			if (ApplicationData.userApplicationDataInstance.isNoteFirstRun()) {
				MainActivity.noteChangeGuide.setVisibility(View.VISIBLE);
			} else {
				MainActivity.noteChangeGuide.setVisibility(View.GONE);
			}
			ApplicationData.userApplicationDataInstance
					.setTheNoteIsTheFirstTime();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		initGuide();
		resetTitle();
		boolean needUpdate = getIntent().getBooleanExtra(ACTION_NEED_UPDATE,
				false);
		if (needUpdate) {
			// Removing the extra stops later resumes with the same intent from reloading again.
			getIntent().removeExtra(ACTION_NEED_UPDATE);
			loadData(LIST_VIEW_REFRESH, -1, -1);
		}
		// 刷新listView
		listView.invalidateViews();
	}

	@Override
	public void onPause() {
		// Hidden on pause; initGuide decides again on the next resume.
		MainActivity.noteChangeGuide.setVisibility(View.GONE);
		listView.smoothScrollBy(0, 10); // 停止滑动
		super.onPause();
	}

	private void resetPopupBtnTextColor(Button btn) {
		// All three buttons are reset to white before the passed one turns blue, so only that
		// button stays highlighted.
		btn_popup_one.setTextColor(getResources().getColor(R.color.white));
		btn_popup_two.setTextColor(getResources().getColor(R.color.white));
		btn_popup_three.setTextColor(getResources().getColor(R.color.white));
		btn.setTextColor(getResources().getColor(R.color.blue));
	}

}
