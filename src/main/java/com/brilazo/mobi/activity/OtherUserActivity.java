/*
 * Shows another user's home page. onCreate closes the screen when the stored cookie is empty.
 * Otherwise it reads the intent extras, binds the views, builds the Handler and attaches the
 * listeners, in that order. Each onResume resets the title bar shared with MainActivity and starts
 * a load through timeConsumingWork. That call shows the progress dialog, runs a DataInterface
 * request on a new thread and posts the result to the Handler, which fills the counts, title and
 * images or toasts the follow result. Because the Handler is built in onCreate, it exists before
 * onResume first sends it anything.
 */
package com.brilazo.mobi.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.brilazo.Information.DataInterface;
import com.brilazo.Information.Infor;
import com.brilazo.User.FansListActivity;
import com.brilazo.User.FollowListActivity;
import com.brilazo.beans.User;
import com.brilazo.collection.StringUtils;
import com.brilazo.db.dao.DraftDao;
import com.brilazo.mobi.AppContext;
import com.brilazo.mobi.R;

/**
 * 其他用户的首页
 */
public class OtherUserActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Left title-bar button, found only when followme or followme1 is set; with neither flag it
	 * stays null, so initListener touches it only under the same flags.
	 */
	private Button button;// 顶部左侧按钮

	/** 是否显示返回按钮 */
	private boolean followme;
	/** 是否显示关注列表按钮 */
	private boolean followme1;

	// 弹出框的部分
	private PopupWindow changeBgPopu;
	private Button coverBtn, cancleBtn;
	private User user;
	private TextView addressText;// 地址
	private TextView personalSignatureText;// 个性签名
	private TextView homePageText;
	private TextView fansCountText;
	private TextView fllowCountText;
	private TextView noteCountText;
	private TextView reviewCountText;
	private TextView titleTextView;
	private TextView draftText;

	/**
	 * The two load codes serve as both msg.what and the first argument of timeConsumingWork;
	 * CHNAGE_BG_REQUEST is the request code checked in onActivityResult.
	 */
	private static final int CHNAGE_BG_REQUEST = 1;
	private static final int FLLOW_OTHER_USER = 2;
	private static final int LOAD_USER_DATA = 0;
	/**
	 * Id from the "userId" extra, -1 when absent; every detail screen and the background requests
	 * use it.
	 */
	private int currentUserId;
	private String currentUserName;
	private View fllowBtn;
	private View addFllowBtn;
	private View fansBtn;

	private View noteBtn;
	private View reviewBtn;
	private View sendMessageBtn;
	/** 草稿箱数量 */
	private int draftCount;

	private View draftBoxBtn;
	private View content;
	// 个人首页背景，头像
	private View userBg;
	private ImageView userPic;
	private ImageView userHomeBg;
	private ProgressDialog pDialog;

	private Handler handler;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String cookie = Infor.getCookie();
		if (cookie.equals("")) {
			finish();
		} else {
			followme = this.getIntent().getBooleanExtra("followme", false);
			followme1 = this.getIntent().getBooleanExtra("followme1", false);
			initView();
			initData();
			initHandler();
			initListener();
		}
	}

	/*
	 * 设置监听
	 */
	private void initListener() {
		// Needs initView to have run first, since every view here is looked up there.
		draftBoxBtn.setOnClickListener(this);
		noteBtn.setOnClickListener(this);
		reviewBtn.setOnClickListener(this);
		fansBtn.setOnClickListener(this);
		fllowBtn.setOnClickListener(this);
		userBg.setOnClickListener(this);
		coverBtn.setOnClickListener(this);
		cancleBtn.setOnClickListener(this);
		sendMessageBtn.setOnClickListener(this);
		addFllowBtn.setOnClickListener(this);
		// Both flags attach the same listener to the same button; onClick finishes the screen for
		// left_button.
		if (followme) {
			button.setOnClickListener(this);
		}
		if (followme1) {
			button.setOnClickListener(this);
		}
	}

	private void initData() {
		// Snapshot of the draft count, compared on each refresh in initViewData.
		draftCount = DraftDao.queryCount();
		this.currentUserId = getIntent().getIntExtra("userId", -1);
		// 获取用户的名字
		this.currentUserName = getIntent().getStringExtra("userName");
		// The name passed in is shown until the loaded user replaces homePageText with the page
		// title.
		homePageText.setText(currentUserName);
		titleTextView.setText(currentUserName);

	}

	private void initHandler() {
		// Created on the main thread in onCreate, so handleMessage runs there and may touch views;
		// the dialog is dismissed for every message, whatever its code.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				pDialog.dismiss();
				switch (msg.what) {
				case LOAD_USER_DATA:
					// When the request returns null, the labels keep their earlier text.
					if (msg.obj != null) {
						user = (User) msg.obj;
						fansCountText.setText(user.getFansCount() + "");
						fllowCountText.setText(user.getFllowCount() + "");
						reviewCountText.setText(user.getReviewCount() + "");
						noteCountText.setText(user.getNoteCount() + "");
						homePageText.setText(user.getPageTitle());
						addressText.setText(user.getFrom());
						personalSignatureText.setText(user.getUserSign());
						// 设置title
						setTitle();
						// The default image is shown until the cover loads. For the avatar, sex id
						// 1 picks male_50 and any other value picks female_50.
						AppContext.mImageWorker.defaultImage(R.drawable.punch)
								.loadImage("http://site.example/" + user.getUserStyleMobiBig(), userHomeBg,
										ScaleType.FIT_XY);
						AppContext.mImageWorker.defaultImage(
								user.getUserSexId() == 1 ? R.drawable.male_50 : R.drawable.female_50)
								.loadImage("http://site.example/" + user.getAvatarB(), userPic, ScaleType.FIT_XY,
										ScaleType.FIT_XY);
					}
					break;
				/** 关注返回消息 */
				case FLLOW_OTHER_USER:
					// msg.obj is one of the two strings chosen in timeConsumingWork.
					Toast.makeText(OtherUserActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT)
							.show();
					break;

				default:
					break;
				}
			}
		};
	}

	/**
	 * requestWindowFeature has to come before setContentView, and setFeatureInt after it, for the
	 * custom title layout to take effect.
	 */
	private void initView() {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.user_home_activity);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		this.titleTextView = (TextView) findViewById(R.id.title_text);
		homePageText = (TextView) findViewById(R.id.home_page_name_text);// 个人昵称

		addressText = (TextView) findViewById(R.id.address_text);
		personalSignatureText = (TextView) findViewById(R.id.personal_signature_text);
		fansCountText = (TextView) findViewById(R.id.fans_count_btn);
		fllowCountText = (TextView) findViewById(R.id.fllow_count_text);
		reviewCountText = (TextView) findViewById(R.id.review_count_text);
		noteCountText = (TextView) findViewById(R.id.note_count_text);
		draftText = (TextView) findViewById(R.id.draft_count_text);

		fansBtn = findViewById(R.id.fans_btn);
		fllowBtn = findViewById(R.id.fllow_btn);
		noteBtn = findViewById(R.id.note_btn);
		reviewBtn = findViewById(R.id.review_btn);
		draftBoxBtn = findViewById(R.id.draft_btn);
		sendMessageBtn = findViewById(R.id.send_message_btn);
		addFllowBtn = findViewById(R.id.add_fllow_btn);
		content = findViewById(R.id.content);

		userBg = findViewById(R.id.bg);
		userPic = (ImageView) findViewById(R.id.user_photo);

		userHomeBg = (ImageView) findViewById(R.id.user_home_bg);

		// A background drawable is set so that touches outside the focusable popup dismiss it.
		View view = getLayoutInflater().inflate(R.layout.coverpop, null);// 弹出更改个人封面的按钮
		changeBgPopu = new PopupWindow(view, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,
				true);
		changeBgPopu.setOutsideTouchable(true);
		changeBgPopu.setBackgroundDrawable(new BitmapDrawable());
		coverBtn = (Button) view.findViewById(R.id.btn_cover);// 设置封面
		cancleBtn = (Button) view.findViewById(R.id.btn_cancle);// 取消设置
		pDialog = new ProgressDialog(this);
		pDialog.setTitle("加载数据中");
		pDialog.setMessage("请稍候...");
		// Draft box, right button, add-friends and login prompt are hidden on another user's page.
		draftBoxBtn.setVisibility(View.GONE);
		findViewById(R.id.right_button).setVisibility(View.GONE);
		findViewById(R.id.add_friends).setVisibility(View.GONE);
		findViewById(R.id.no_login).setVisibility(View.GONE);// 不显示请登录

		// 是否显示关注列表按钮
		if (followme1) {
			// If both flags are set, this text is overwritten by "返回" below; the button is hidden
			// only when neither flag is set.
			findViewById(R.id.left_button).setVisibility(View.VISIBLE);
			button = (Button) findViewById(R.id.left_button);
			button.setText("关注列表");
		}

		// 是否显示返回按钮
		if (followme) {
			findViewById(R.id.left_button).setVisibility(View.VISIBLE);
			button = (Button) findViewById(R.id.left_button);
			button.setText("返回");
		} else if (!followme1)

		{

			findViewById(R.id.left_button).setVisibility(View.GONE);

		}

		resetView();

	}

	/**
	 * 重设顶部view
	 */
	private void resetView() {
		// These are static views shared with MainActivity, so they are reset on every resume; any
		// screen shown in between may have changed them.
		MainActivity.leftButton.setVisibility(View.GONE);
		MainActivity.rightButton.setVisibility(View.VISIBLE);
		MainActivity.rightButton.setText("设置");
		MainActivity.rightButton.setOnClickListener(this);
		setTitle();// 设置标题
		MainActivity.imageView.setVisibility(View.GONE);
	}

	/**
	 * Names shorter than 10 characters are shown whole; longer ones keep 8 characters plus "..".
	 * For example, a 12-character name shows its first 8 characters. The title is empty until the
	 * user has loaded.
	 */
	private void setTitle() {
		MainActivity.titleTextView.setText("");
		String username = "";
		if (user != null) {
			if (user.getUsername().length() < 10) {
				username = user.getUsername();
			} else {
				username = user.getUsername().substring(0, 8) + "..";
			}
		}
		MainActivity.titleTextView.setText(username);
	}

	/**
	 * args[0] must be an Integer load code; it is read both as the message code and in the switch.
	 * An unknown code still sends a message with null obj, so the dialog is closed.
	 */
	private void timeConsumingWork(final Object... args) {
		pDialog.show();
		new Thread() {
			public void run() {
				int label = StringUtils.toInt(args[0].toString(), -1);
				Message msg = Message.obtain();
				msg.what = label;

				switch ((Integer) args[0]) {
				case OtherUserActivity.LOAD_USER_DATA:
					User user = DataInterface.requestGetUser(currentUserId);
					msg.obj = user;
					break;
				/** 关注用户 */
				case FLLOW_OTHER_USER:
					// Only the success code gives the success text; any other response shows the
					// already-followed text.
					if (DataInterface.requestToFllowOtherUser(currentUserId) == DataInterface.ADD_FLLOW_RESPONSE_CODE_SUCCESS) {
						msg.obj = "关注用户成功";
					} else {
						msg.obj = "您已关注该用户 ";
					}
					break;
				default:
				}
				// Posts from the worker thread to the main-thread Handler.
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Reloads the user and the draft count on every return to this screen.
	 */
	public void onResume() {
		resetView();
		initViewData();
		super.onResume();
	}

	private void initViewData() {

		// 设置显示草稿箱中数量
		timeConsumingWork(LOAD_USER_DATA);
		// Orange when drafts grew since the last refresh, blue otherwise. For example, 3 then 5
		// gives orange, and a later refresh still at 5 gives blue.
		if (draftCount < DraftDao.queryCount()) {
			draftText.setTextColor(getResources().getColor(R.color.orange));
		} else {
			draftText.setTextColor(getResources().getColor(R.color.blue));
		}
		draftText.setText(DraftDao.queryCount() + "");
		draftCount = DraftDao.queryCount();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cover:// 设置封面活动
		{
			Intent intent = new Intent(this, CoverChangeActivity.class);
			// Cover change and the follow and fans lists get the id as a String, note/review as an
			// int. Each is the id this screen was opened with, known before the user is loaded.
			intent.putExtra("user_id", currentUserId + "");
			// The popup is dismissed before CoverChangeActivity starts; its result comes back to
			// onActivityResult.
			changeBgPopu.dismiss();
			startActivityForResult(intent, CHNAGE_BG_REQUEST);
		}
			break;
		case R.id.btn_cancle:
			changeBgPopu.dismiss();
			break;
		case R.id.left_button:
			this.finish();
			break;
		case R.id.right_button:// 点击进入设置界面
			startActivity(new Intent(this, SettingActivity.class));
			break;
		case R.id.send_message_btn:// 点击进入发私信的界面
		{
			// Sending a private message needs a stored cookie; otherwise the login screen opens.
			String coolies = Infor.getCookie();
			if (!coolies.equals("")) {
				Intent intent = new Intent();
				intent.putExtra("fromuser", currentUserName);
				intent.setClass(this, SendMessage.class);
				startActivity(intent);
			} else {
				showLoginActivity();
			}
		}
			break;
		case R.id.add_fllow_btn:
			if (Infor.getCookie().equals("")) {
				showLoginActivity();
			} else {
				// Runs on a worker thread; the Handler toasts the result.
				timeConsumingWork(FLLOW_OTHER_USER);
			}
			break;
		/**
		 * 关注的人
		 */
		case R.id.fllow_btn: {
			Intent i = new Intent(this, FollowListActivity.class);
			i.putExtra("user_id", currentUserId + "");
			startActivity(i);

		}
			break;
		case R.id.fans_btn: {
			Intent i = new Intent(this, FansListActivity.class);
			i.putExtra("user_id", currentUserId + "");
			startActivity(i);

		}

			break;
		case R.id.note_btn:// 心情日志
		{

			Intent intent = new Intent(this, UserNoteActivity.class);
			intent.putExtra("userId", currentUserId);
			startActivity(intent);
		}
			break;
		case R.id.review_btn: // 点击点评按钮，进入网友的点评列表
		{
			Intent intent = new Intent(this, UserReviewActivity.class);
			intent.putExtra("userId", currentUserId);
			startActivity(intent);
		}
			break;
		case R.id.draft_btn:
			startActivity(new Intent(this, DraftsBoxActivity.class));
			break;
		default:
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful cover change is handled; the "urlString1" extra, when not empty, is
		// loaded into the background image.
		if (resultCode == RESULT_OK && requestCode == CHNAGE_BG_REQUEST) {
			Bundle extras = data.getExtras();
			String urlString = extras.getString("urlString1");
			if (!urlString.equals("")) {
				AppContext.mImageWorker.defaultImage(R.drawable.punch).loadImage(urlString, userHomeBg,
						ScaleType.FIT_XY);
			}
		}

	}

}
