/*
 * Runs the app's main screen: five tabs picked from a bottom row of radio buttons, with all tabs
 * except the scanner shown inside one shared content area through the LocalActivityManager. Each
 * tab has one Intent that is built once. Receivers and listeners write extras onto these Intents
 * and set a dot background on a nav button when updates arrive for a tab that is not showing. The
 * starting Intent picks the first tab and carries unread counts for the message tab, and some
 * extras can end the process instead. The title bar widgets are held in static fields so code
 * outside this instance can reach them.
 */
package com.brilazo.mobi.activity;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mobstat.StatService;
import com.brilazo.Information.ApplicationData;
import com.brilazo.Information.DataInterface;
import com.brilazo.Information.Infor;
import com.brilazo.Zxing.Demo.CaptureActivity;
import com.brilazo.db.dao.DraftDao;
import com.brilazo.mobi.AppContext;
import com.brilazo.mobi.R;
import com.brilazo.mobi.broadcastReceiver.MyBroadcastReceiver;

/**
 * @Description: 应用程序总容器
 */
public class MainActivity extends ActivityGroup implements View.OnClickListener {
	
	/**
	 * Public static, so it can be reached without a MainActivity reference; initView assigns it
	 * from the layout.
	 */
	public static RelativeLayout noteChangeGuide;
	
	public static RelativeLayout homeSettingGuide;
	
	/**
	 * Static title bar widgets that initView fills in, so after a restart they point at the newest
	 * MainActivity's views.
	 */
	protected static TextView titleTextView;
	protected static Button leftButton, rightButton;
	protected static ImageView imageView;
	protected static LinearLayout layout;
	protected static View header;
	protected static View footer;
	protected static LinearLayout contentView;

	/**
	 * Built once in initIntent; extras put on them later stay there and go along the next time
	 * that tab is started.
	 */
	private Intent noteActivityIntent, reviewsActivity, messageActivityIntent, userActivity;
	private Intent captureActivity;
	private RadioButton[] navBgRadioButtons;
	private LinearLayout.LayoutParams contentViewLayoutParams;
	/**
	 * Index 0-4 of the selected tab in navBgRadioButtons; initView sets it to -1, so the first
	 * selection never counts as a repeat tap.
	 */
	private int currentSelected;
	private UpdateUiReceiver mUpdateUiReceiver;
	private MyBroadcastReceiver.OnDraftUpdateListener onDraftUpdateListener;
	private MyBroadcastReceiver.OnNoteUpdateListener onNoteUpdateListener;
	/**
	 * Intent extras and broadcast action read by initActivity, needExit and UpdateUiReceiver.
	 */
	public static final String ACTIVITY_SELECTED_ID = "activity_selected_id";
	public static final String ACTION_UPDATE_UI = "updateui";
	public static final String ACTION_EXIT = "exit";
	public static final String ACTION_EXIT_AND_OPEN_OTHER_APP = "openOtherApp";
	public static final String ACTION_EXIT_AND_OPEN_OTHER_APP_INTENT = "otherAppIntent";

	private int newInfoCount;// 草稿箱条数
	/**
	 * Set in initData and cleared by the first onResume after creation.
	 */
	private boolean isCreate = false;
	
	private boolean meTrue = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Exit requests are handled before any layout is inflated, so a kill request skips
		// building the UI.
		needExit(getIntent());
		setContentView(R.layout.activity_main);
		initJpush();
		initIntent();
		initView();
		initData();
		initReceiver();
		// Runs last because it clicks a nav button, which needs the Intents from initIntent and
		// the views from initView.
		initActivity(getIntent());
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.note_bg_radio_button:
			setCurrentSelected(0);
			break;
		case R.id.review_bg_radio_button:
			setCurrentSelected(1);
			break;
		case R.id.scan_bg_radio_button:
			setCurrentSelected(2);
			break;
		case R.id.message_bg_radio_button:
			// Tapping the message or user tab puts back the plain selector background, which
			// clears the dot added by the receivers.
			navBgRadioButtons[3].setBackgroundResource(R.drawable.nav_btn_bg_selector);
			setCurrentSelected(3);
			break;
		case R.id.user_bg_radio_button:
			navBgRadioButtons[4].setBackgroundResource(R.drawable.nav_btn_bg_selector);
			setCurrentSelected(4);
			break;
		default:
			break;
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		// The tab is switched first and then the exit extras are checked.
		initActivity(intent);
		needExit(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		DraftDao.queryCount();
		if (isCreate) {
			isCreate = false;
		} 
		// Refreshes the draft count each time the screen comes back to the front.
		newInfoCount = DraftDao.queryCount();
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag = false;
		// Back on any tab but the notes tab goes to tab 0 and consumes the event. On tab 0 it
		// shows a confirm dialog and returns false.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (currentSelected != 0) {
				setCurrentSelected(0);
				flag = true;
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("确定要退出吗？");
				builder.setTitle("提示");
				builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirming kills the whole process, not just this activity.
						exit();
						finish();
					}
				});
				builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();

			}

		} else {
			// Every other key, and Back key-up, takes the default dispatch.
			flag = super.dispatchKeyEvent(event);
		}
		return flag;

	}

	@Override
	public void onDestroy() {
		// Both the receiver and the static listeners are removed before super.onDestroy.
		unregisterMessageReceiver();
		super.onDestroy();
	}

	private void initReceiver() {
		onNoteUpdateListener = new MyBroadcastReceiver.OnNoteUpdateListener() {
			@Override
			public void onNoteUpdate() {
				// With the notes tab showing, it clicks the title bar's left button. Otherwise it
				// marks the note Intent with needUpdate so the next start of that tab sees it.
				if (currentSelected == 0) {
					leftButton.performClick();
				} else {
					noteActivityIntent.putExtra("needUpdate", true);
				}
			}
		};

		onDraftUpdateListener = new MyBroadcastReceiver.OnDraftUpdateListener() {

			@Override
			public void onDraftUpdate() {
				// Ignored while the user tab is showing. Otherwise the user tab gets a dot and its
				// Intent is marked with updateDraft.
				if (currentSelected != 4) {
					navBgRadioButtons[4].setBackgroundResource(R.drawable.nav_btn_bg_with_point);
					userActivity.putExtra("updateDraft", true);
				}
			}
		};

		MyBroadcastReceiver.setOnNoteUpdateListener(onNoteUpdateListener);
		MyBroadcastReceiver.setOnDraftUpdateListener(onDraftUpdateListener);
		mUpdateUiReceiver = new UpdateUiReceiver();
		IntentFilter filter = new IntentFilter();
		// High priority puts this receiver early in the order for ordered broadcasts of
		// ACTION_UPDATE_UI.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(ACTION_UPDATE_UI);
		registerReceiver(mUpdateUiReceiver, filter);
	}

	private void initData() {
		Point windowsSize = new Point(getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getWidth());
		((AppContext) getApplication()).initGlobalImageLoader();
		AppContext.setDisplaySize(windowsSize);
		// One params object is reused for every embedded tab view, so each one fills the content
		// area.
		contentViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		newInfoCount = AppContext.initialDraftCount;
		isCreate = true;
	}

	private void initIntent() {
		noteActivityIntent = new Intent(this, NoteActivity.class);
		reviewsActivity = new Intent(this, ReviewsActivity.class);
		captureActivity = new Intent(this, CaptureActivity.class);
		messageActivityIntent = new Intent(this, MessageActivity2.class);
		userActivity = new Intent(this, UserActivity.class);
	}

	private void initView() {
		titleTextView = (TextView) findViewById(R.id.title_text);
		leftButton = (Button) findViewById(R.id.left_button);
		rightButton = (Button) findViewById(R.id.right_button);
		imageView = (ImageView) findViewById(R.id.title_img);
		layout = (LinearLayout) findViewById(R.id.title_layout);

		// The array index is the tab id used by onClick, setCurrentSelected, the receivers and
		// initActivity, so this order must match theirs.
		navBgRadioButtons = new RadioButton[5];
		navBgRadioButtons[0] = (RadioButton) findViewById(R.id.note_bg_radio_button);
		navBgRadioButtons[1] = (RadioButton) findViewById(R.id.review_bg_radio_button);
		navBgRadioButtons[2] = (RadioButton) findViewById(R.id.scan_bg_radio_button);
		navBgRadioButtons[3] = (RadioButton) findViewById(R.id.message_bg_radio_button);
		navBgRadioButtons[4] = (RadioButton) findViewById(R.id.user_bg_radio_button);
		noteChangeGuide = (RelativeLayout) findViewById(R.id.note_change_guide);
		homeSettingGuide = (RelativeLayout) findViewById(R.id.user_home_setting_guide);
		footer = findViewById(R.id.footer);
		header = findViewById(R.id.header);
		for (int i = 0; i < navBgRadioButtons.length; i++) {
			navBgRadioButtons[i].setOnClickListener(this);
		}
 
		contentView = (LinearLayout) findViewById(R.id.content_view);
		currentSelected = -1;
		// Records first-run state and the current version code in ApplicationData.
		ApplicationData.userApplicationDataInstance.setTheFirstTime();
		ApplicationData.userApplicationDataInstance.setCurrentVersionCode(AppContext.myApplication.getVersionCode());

	}

	private void setCurrentSelected(int id) {
		// A repeat tap on tab 0, 1 or 3 also clicks the left title button. For example, tapping
		// notes while notes is showing does this, but the scan and user tabs do not.
		if (currentSelected == id) {
			if (id != 2 && id != 4) {
				leftButton.performClick();
			}
		}
		currentSelected = id;
		setCurrentNavigation(id);
		switch (id) {
		case 0:
			setCurrentActivityView(id, noteActivityIntent);
			break;
		case 1:
			setCurrentActivityView(id, reviewsActivity);
			break;
		case 2:
			setCurrentActivityView(id, captureActivity);
			break;
		case 3:
			setCurrentActivityView(id, messageActivityIntent);
			break;
		case 4:
			setCurrentActivityView(id, userActivity);
		default:
			break;
		}
	}

	private void setCurrentNavigation(int id) {
		for (int i = 0; i < navBgRadioButtons.length; i++) {
			navBgRadioButtons[i].setChecked(false);
			// Every button is unchecked and then only the chosen one is checked; id must be 0-4 or
			// the array access throws.
			navBgRadioButtons[i].setFocusable(false);
		}
		navBgRadioButtons[id].setChecked(true);
	}

	private void unregisterMessageReceiver() {
		unregisterReceiver(mUpdateUiReceiver);
		MyBroadcastReceiver.unregisterDraftUpdateListener(onDraftUpdateListener);
		MyBroadcastReceiver.unregisterNoteUpdateListener(onNoteUpdateListener);
	}

	private class UpdateUiReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Off the message tab, it copies the counts onto the message Intent and shows the dot.
			// On the message tab, it only resets the background.
			if (intent.getAction().equals(ACTION_UPDATE_UI)) {
				if (currentSelected != 3) {
					setMessageActivityIntent(intent);
					navBgRadioButtons[3].setBackgroundResource(R.drawable.nav_btn_bg_with_point);

				} else {
					navBgRadioButtons[3].setBackgroundResource(R.drawable.nav_btn_bg_selector);
				}
			}
		}

	}

	private void setCurrentActivityView(int id, Intent intent) {
		// The scanner runs as its own activity; the other tabs are embedded in the content view
		if (id == 2) {
			// The scanner is started as a separate activity and is never placed in contentView.
			Toast.makeText(this, "请稍候", Toast.LENGTH_SHORT).show();
			startActivity(intent);
		} else {
			// The tab index string is the local activity id, for example "3" for messages. That
			// activity's decor view then replaces whatever contentView held.
			View currentActivityView = getLocalActivityManager().startActivity(id + "", intent).getDecorView();
			contentView.removeAllViews();
			contentView.addView(currentActivityView);
			currentActivityView.setLayoutParams(contentViewLayoutParams);
		}
	}

	private void initActivity(Intent intent) {
		// A missing extra falls back to tab 0.
		int activityId = intent.getIntExtra(ACTIVITY_SELECTED_ID, 0);
		if (activityId == 3) {
			setMessageActivityIntent(intent);
		} else {
			// If any count is non-zero, the counts are copied to the message Intent and the
			// message tab gets its dot one second later.
			if (intent.getIntExtra("comment_count", 0) != 0 || intent.getIntExtra("message_count", 0) != 0 || intent.getIntExtra("notic_count", 0) != 0) {
				setMessageActivityIntent(intent);
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						navBgRadioButtons[3].setBackgroundResource(R.drawable.nav_btn_bg_with_point);
					}
				}, 1000);
			}
		}
		// performClick goes through onClick, so a tab opened from an Intent behaves the same as a
		// tap; activityId must be 0-4.
		navBgRadioButtons[activityId].performClick();

	}

	private void setMessageActivityIntent(Intent intent) {
		// Missing counts are copied as 0.
		messageActivityIntent.putExtra("comment_count", intent.getIntExtra("comment_count", 0));
		messageActivityIntent.putExtra("message_count", intent.getIntExtra("message_count", 0));
		messageActivityIntent.putExtra("notic_count", intent.getIntExtra("notic_count", 0));
	}

	private void needExit(Intent intent) {
		// The two extras are checked separately; the first one kills the process before the second
		// is read.
		if (intent.getBooleanExtra(ACTION_EXIT, false)) {
			exit();
		}
		if (intent.getBooleanExtra(ACTION_EXIT_AND_OPEN_OTHER_APP, false)) {
			exitAndStartOtherApp((Intent) intent.getParcelableExtra(ACTION_EXIT_AND_OPEN_OTHER_APP_INTENT));
		}

	}

	private void exitAndStartOtherApp(Intent intent) {
		if (intent != null) {
			// Only launches if the Intent resolves to an activity in a different package. Read and
			// write URI grant flags are removed before the launch. The process is killed in every
			// case, including a null Intent.
			ComponentName target = intent.resolveActivity(getPackageManager());
			if (target != null && !getPackageName().equals(target.getPackageName())) {
				intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
				startActivity(intent);
			}
		}
		exit();
	}

	private void exit() {
		// Ends the process at once, without the rest of the normal activity lifecycle.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

 
	/**
	 * Created on the main thread; every message falls through to the default case.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			default:
				super.handleMessage(msg);
			}
		}
	};

	private void initJpush() {
		// Only runs when a cookie is stored. A background thread sends the JPush device id through
		// DataInterface and then posts a message to handler.
		if (!Infor.getCookie().equals("")) {
			new Thread() {
				public void run() {
					Message msg = new Message();
					getSendToken();
					msg.what = 1992;
					handler.sendMessage(msg);
				}
			}.start();
		}
	}



	private void getSendToken() {
		DataInterface.requestToSendClientToken(JPushInterface.getUdid(this));
	}
 
}
