/*
 * Shows the signed-in user's profile page inside the main screen's shared title bar and sends taps
 * to the follow, fan, note, review, draft, friend and cover screens. On each resume it reapplies
 * the title-bar state. When a cookie is present, it starts a background thread that waits one
 * second, fetches the user, and posts the result to a main-thread Handler that fills in the
 * counters, title and images. The draft counter is refreshed there and by a broadcast listener
 * that acts only while the activity is resumed. A rise in the count turns the label orange, and
 * opening the draft box turns it blue.
 */
package com.brilazo.mobi.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brilazo.Information.ApplicationData;
import com.brilazo.Information.DataInterface;
import com.brilazo.Information.Infor;
import com.brilazo.User.FansListActivity;
import com.brilazo.User.FollowListActivity;
import com.brilazo.beans.User;
import com.brilazo.collection.StringUtils;
import com.brilazo.db.dao.DraftDao;
import com.brilazo.mobi.AppContext;
import com.brilazo.mobi.R;
import com.brilazo.mobi.broadcastReceiver.MyBroadcastReceiver;
import com.brilazo.mobi.broadcastReceiver.MyBroadcastReceiver.OnDraftUpdateListener;

public class UserActivity extends BaseActivity implements OnClickListener {
	public static final String ACTION_DRAFT_UPDATE = "updateDraft";
	private static final int LOAD_USER_DATA = 0;
	/**
	 * Request code passed to startActivityForResult for the cover change and matched again in
	 * onActivityResult.
	 */
	private static final int CHNAGE_BG_REQUEST = 1;
	private User user;
	private Handler handler;
	private ProgressDialog pDialog;
	private PopupWindow changeBgPopu;
	private TextView homePageText;
	private TextView personalSignatureText;
	private TextView fansCountText;
	private TextView fllowCountText;
	private TextView reviewCountText;
	private TextView noteCountText;
	private TextView draftText;
	private TextView addressText;
	private View noLoginView;
	private View fansBtn;
	private View fllowBtn;
	private View noteBtn;
	private View reviewBtn;
	private View draftBoxBtn;
	private View addFllowBtn;
	private View sendMessageBtn;
	private ImageView userPic;
	private ImageView userHomeBg;
	private View userBg;
	private View content;
	private Button coverBtn;
	private Button cancleBtn;
	/**
	 * Last draft count shown, compared with DraftDao.queryCount() to decide highlighting; e.g. a
	 * stored 3 and a query result of 5 turn the label orange, and then 5 is stored.
	 */
	private int draftCount;
	private View addFriend;
	/**
	 * True between onResume and onPause; the draft broadcast listener checks it before touching
	 * the label.
	 */
	private boolean thisActivityIsResume;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Seeded from the app-wide starting count, so the first comparison in initViewData
		// measures drafts added since then.
		draftCount = AppContext.initialDraftCount;
		// initView must run first because initListener registers on the views it looks up, and the
		// handler dismisses the dialog it creates.
		initView();
		initHandler();
		initListener();
	}

	private void initHandler() {
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// Dismissed for every message, including a what of -1 or a null result, so the
				// dialog always closes once the thread reports back.
				pDialog.dismiss();
				switch (msg.what) {
				case LOAD_USER_DATA:
					// A null result from the request leaves the previously shown values in place.
					if (msg.obj != null) {
						user = (User) msg.obj;
						fansCountText.setText(user.getFansCount() + "");
						fllowCountText.setText(user.getFllowCount() + "");
						reviewCountText.setText(user.getReviewCount() + "");
						noteCountText.setText(user.getNoteCount() + "");
						homePageText.setText(user.getPageTitle());
						addressText.setText(user.getFrom());
						personalSignatureText.setText(user.getUserSign());
						// Called after user is assigned, so the title switches from empty to the
						// loaded name.
						setTitle();
						AppContext.mImageWorker
								.defaultImage(R.drawable.punch)
								.loadImage(
										("http://images.example/" + user.getUserStyleMobiBig()),
										userHomeBg, ScaleType.FIT_XY);
						// The placeholder avatar depends on the sex id: 1 gives the male image,
						// and any other value gives the female one.
						AppContext.mImageWorker
								.defaultImage(user.getUserSexId() == 1 ? R.drawable.male_50
										: R.drawable.female_50)
								.loadImage("http://images.example/" + user.getAvatarB(),
										userPic, ScaleType.FIT_XY,
										ScaleType.FIT_XY);
					}
					break;
				}
			};
		};
	}

	private void initListener() {
		draftBoxBtn.setOnClickListener(this);
		noteBtn.setOnClickListener(this);
		reviewBtn.setOnClickListener(this);
		fansBtn.setOnClickListener(this);
		fllowBtn.setOnClickListener(this);
		userBg.setOnClickListener(this);
		coverBtn.setOnClickListener(this);
		cancleBtn.setOnClickListener(this);
		addFriend.setOnClickListener(this);
		// Clears any click listener another screen left on the shared title-bar layout.
		MainActivity.layout.setOnClickListener(null);
		MyBroadcastReceiver
				.setOnDraftUpdateListener(new OnDraftUpdateListener() {

					@Override
					public void onDraftUpdate() {
						// Broadcasts that arrive while paused are ignored; the next onResume
						// catches up through initViewData.
						if (thisActivityIsResume) {
							// The colour only changes upward, so an equal or lower count keeps the
							// current colour while the number and stored count still update.
							if (draftCount < DraftDao.queryCount())
								draftText.setTextColor(getResources().getColor(
										R.color.orange));

							draftText.setText(DraftDao.queryCount() + "");
							draftCount = DraftDao.queryCount();
						}
					}
				});
	}

	private void initViewData() {
		// An empty cookie means no login, so neither the profile nor the draft label is refreshed.
		if (!Infor.getCookie().equals("")) {
			timeConsumingWork(LOAD_USER_DATA);
			if (draftCount < DraftDao.queryCount())
				draftText.setTextColor(getResources().getColor(R.color.orange));

			draftText.setText(DraftDao.queryCount() + "");
			draftCount = DraftDao.queryCount();
		}
	}

	private void initView() {
		setContentView(R.layout.user_home_activity);
		homePageText = (TextView) findViewById(R.id.home_page_name_text);
		addressText = (TextView) findViewById(R.id.address_text);
		personalSignatureText = (TextView) findViewById(R.id.personal_signature_text);
		fansCountText = (TextView) findViewById(R.id.fans_count_btn);
		fllowCountText = (TextView) findViewById(R.id.fllow_count_text);
		reviewCountText = (TextView) findViewById(R.id.review_count_text);
		noteCountText = (TextView) findViewById(R.id.note_count_text);
		draftText = (TextView) findViewById(R.id.draft_count_text);
		noLoginView = findViewById(R.id.no_login);
		fansBtn = findViewById(R.id.fans_btn);
		fllowBtn = findViewById(R.id.fllow_btn);
		noteBtn = findViewById(R.id.note_btn);
		reviewBtn = findViewById(R.id.review_btn);
		draftBoxBtn = findViewById(R.id.draft_btn);
		sendMessageBtn = findViewById(R.id.send_message_btn);
		addFllowBtn = findViewById(R.id.add_fllow_btn);
		addFriend = findViewById(R.id.add_friends);
		content = findViewById(R.id.content);

		userBg = findViewById(R.id.bg);
		userPic = (ImageView) findViewById(R.id.user_photo);
		userHomeBg = (ImageView) findViewById(R.id.user_home_bg);

		// The popup is built once and reused; being focusable with a background drawable lets a
		// touch outside it dismiss it.
		View view = getLayoutInflater().inflate(R.layout.coverpop, null);
		changeBgPopu = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, true);
		changeBgPopu.setOutsideTouchable(true);
		changeBgPopu.setBackgroundDrawable(new BitmapDrawable());

		coverBtn = (Button) view.findViewById(R.id.btn_cover);
		cancleBtn = (Button) view.findViewById(R.id.btn_cancle);
		pDialog = new ProgressDialog(this);
		pDialog.setTitle("加载用户数据");
		pDialog.setMessage("请稍候");
		// The follow and message buttons are always hidden on this screen.
		addFllowBtn.setVisibility(View.GONE);
		sendMessageBtn.setVisibility(View.GONE);
		// Applies the title bar during creation as well; onResume applies it again each time.
		resetView();
	}

	/**
	 * Hides both guide overlays, then for a logged-in user shows the home-setting guide only when
	 * the first-run flag says so, and calls the setter on every logged-in call whichever branch
	 * ran.
	 */
	private void initGuide() {
		MainActivity.homeSettingGuide.setVisibility(View.GONE);
		MainActivity.noteChangeGuide.setVisibility(View.GONE);
		if (!Infor.getCookie().equals("")) {
			if (ApplicationData.userApplicationDataInstance
					.isHomeSettingFirstRun()) {
				MainActivity.homeSettingGuide.setVisibility(View.VISIBLE);
			} else {
				MainActivity.homeSettingGuide.setVisibility(View.GONE);
			}
			ApplicationData.userApplicationDataInstance
					.setTheUserHomeSettingIsTheFirstTime();
		}
	}

	/**
	 * The title-bar widgets are static views shared through MainActivity, so each resume must
	 * reapply visibility, the right button's text (login or settings), and this activity as its
	 * click listener.
	 */
	private void resetView() {
		MainActivity.leftButton.setVisibility(View.GONE);
		MainActivity.rightButton.setVisibility(View.VISIBLE);
		MainActivity.layout.setVisibility(View.VISIBLE);
		MainActivity.titleTextView.setText("用户");
		if (Infor.getCookie().equals("")) {
			MainActivity.rightButton.setText("登录");
			noLoginView.setVisibility(View.VISIBLE);
		} else {
			MainActivity.rightButton.setText("设置");
			noLoginView.setVisibility(View.GONE);
			setTitle();
		}
		initGuide();
		MainActivity.rightButton.setOnClickListener(this);
		MainActivity.imageView.setVisibility(View.GONE);
	}

	/**
	 * Example: a 12-character name becomes its first 8 characters plus "..", a 9-character name is
	 * shown whole, and a 10-character name is also cut to 8; with no user loaded the title becomes
	 * empty.
	 */
	private void setTitle() {
		MainActivity.titleTextView.setText("用户");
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
	 * args[0] must be an Integer, because the switch casts it directly.
	 */
	private void timeConsumingWork(final Object... args) {
		pDialog.show();
		new Thread() {
			public void run() {
				try {
					// A fixed one-second delay, so the progress dialog stays up at least that
					// long.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The message code comes from the argument's string form, e.g. 0 gives "0" and
				// then 0; unparseable text gives -1, which the handler only uses to dismiss the
				// dialog.
				int what = StringUtils.toInt(args[0].toString(), -1);
				Message msg = Message.obtain();
				msg.what = what;
				switch ((Integer) args[0]) {
				case LOAD_USER_DATA:
					// The stored user id is parsed to an int, and -1 is used if it is not numeric.
					msg.obj = DataInterface.requestGetUser(StringUtils
							.toInt(Infor.getUser_id(), -1));
					break;
				default:
					break;
				}
				// The handler was created on the main thread, so handleMessage updates views there
				// rather than on this worker.
				handler.sendMessage(msg);
			};
		}.start();
	}

	@Override
	public void onResume() {
		resetView();
		initViewData();
		// The flag is set after initViewData, which already refreshed the draft count for this
		// resume.
		thisActivityIsResume = true;
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cover:
			Intent intent = new Intent(this, CoverChangeActivity.class);
			// The logged-in user's id, known before the profile is loaded.
			intent.putExtra("user_id", Infor.getUser_id());
			changeBgPopu.dismiss();
			this.startActivityForResult(intent, CHNAGE_BG_REQUEST);
			break;
		case R.id.btn_cancle:
			changeBgPopu.dismiss();
			break;
		case R.id.right_button:
			MainActivity.homeSettingGuide.setVisibility(View.GONE);
			if (Infor.getCookie().equals("")) {
				showLoginActivity();
			} else {
				startActivity(new Intent(this, SettingActivity.class));
			}
			break;
		case R.id.bg:
			// The popup is anchored to the bottom-left of the content view.
			changeBgPopu.showAtLocation(content, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
			break;
		case R.id.fllow_btn:
			Intent i = new Intent(this, FollowListActivity.class);
			// Until the profile loads, user is null and the list screens start without a user_id
			// extra.
			if (user != null) {
				i.putExtra("user_id", user.getUserId() + "");
			}
			startActivity(i);
			break;
		case R.id.fans_btn:
			Intent intent2 = new Intent(this, FansListActivity.class);
			if (user != null) {
				intent2.putExtra("user_id", user.getUserId() + "");
			}
			startActivity(intent2);
			break;
		case R.id.note_btn:
			Intent i1 = new Intent(this, UserNoteActivity.class);
			if (user != null) {
				// Note and review screens get an int under "userId", while follow and fan lists
				// get a string under "user_id".
				i1.putExtra("userId", user.getUserId());
			}
			startActivity(i1);
			break;
		case R.id.review_btn:
			Intent i2 = new Intent(this, UserReviewActivity.class);
			if (user != null) {
				i2.putExtra("userId", user.getUserId());
			}
			startActivity(i2);
			break;
		case R.id.add_friends:
			Intent i3 = new Intent(this, AddFriendsActivity.class);
			startActivity(i3);
			break;
		case R.id.draft_btn:
			// Blue marks the drafts as seen; the next rise in count turns the label orange again.
			draftText.setTextColor(getResources().getColor(R.color.blue));
			startActivity(new Intent(this, DraftsBoxActivity.class));
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK&&requestCode==CHNAGE_BG_REQUEST){
			String urlString=data.getExtras().getString("urlString1");
			if(!urlString.equals("")){
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Hidden on pause so the guide overlay is not left over another screen.
		MainActivity.homeSettingGuide.setVisibility(View.GONE);
		thisActivityIsResume = false;
	}
}
