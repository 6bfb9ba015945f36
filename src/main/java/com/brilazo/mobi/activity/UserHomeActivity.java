/*
 * Displays the logged-in user's home page. onCreate binds the views, builds the cover popup and a
 * Handler, and passes that Handler to a User helper. Each onResume resets the shared title bar and
 * calls getUserInfo, which asks the helper to load the profile for the stored user id. When a
 * message with what 0 arrives, the handler keeps the profile map, fills in name, sex, home page,
 * origin and signature, shortens the title, loads the avatar and background, and dismisses the
 * progress dialog. Buttons open notes, reviews and the follow and fan lists for that id, and the
 * cover popup launches CoverChangeActivity, whose returned URL replaces the background.
 */
package com.brilazo.mobi.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brilazo.Information.Infor;
import com.brilazo.User.FansListActivity;
import com.brilazo.User.FollowListActivity;
import com.brilazo.collection.Image;
import com.brilazo.collection.User;
import com.brilazo.mobi.AppContext;
import com.brilazo.mobi.R;

import java.util.Map;

public class UserHomeActivity extends BaseActivity {
	Image image;
	User user;
	Handler handler;
	TextView tv_info1;
	TextView tv_main1;
	TextView tv_address1;
	private Button infoBtn;
	private Button followBtn;
	private Button fansBtn;

	LinearLayout layout;
	private Button mseeageBtn;
	private Button travelBtn;
	TextView tv_sign1;
	TextView userinfo;
	ImageView userPhoto;
	TextView pagetitle;
	TextView from;
	TextView mainName;
	private TextView signText;
	ProgressDialog pDialog;
	private ImageView iv_back;
	private LinearLayout layout3;
	Button coverBtn;
	Button cancleBtn;
	PopupWindow popWindow;
	Thread thread;
	/**
	 * Set once in onCreate from Infor; it must be numeric, because the note and review buttons
	 * pass it through Integer.parseInt, which throws NumberFormatException otherwise.
	 */
	String user_id="";
	String tag="two";
	String urlString = "";
	/**
	 * Static, so the last loaded profile stays reachable from other classes; keys read here
	 * include user_sex_id, avatar_id, user_name, user_detail, url, user_sign and
	 * user_style_mobi_big.
	 */
	public static Map<String, Object> map;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		layout3 = (LinearLayout) findViewById(R.id.layout3);
		user_id = Infor.getUser_id();
		pagetitle = (TextView) findViewById(R.id.tv_main);
		tv_main1 = (TextView) findViewById(R.id.tv_main1);
		tv_main1.setText("主页 : ");
		from = (TextView) findViewById(R.id.tv_address);
		tv_address1 = (TextView) findViewById(R.id.tv_address1);
		tv_address1.setText("来自 : ");
		userPhoto = (ImageView) findViewById(R.id.userphoto);
		followBtn = (Button) findViewById(R.id.followbtn);
		fansBtn = (Button) findViewById(R.id.fansbtn);
		mseeageBtn = (Button) findViewById(R.id.messagebtn);
		travelBtn = (Button) findViewById(R.id.travelbtn);
		layout = (LinearLayout) findViewById(R.id.layout_bottom);
		userinfo = (TextView) findViewById(R.id.tv_info);
		tv_info1 = (TextView) findViewById(R.id.tv_info1);
		tv_info1.setText("昵称 : ");
		mainName = (TextView) findViewById(R.id.mainName);
		signText = (TextView) findViewById(R.id.tv_sign);
		tv_sign1 = (TextView) findViewById(R.id.tv_sign1);
		tv_sign1.setText("签名 : ");

		/*-----初始化popwindow-------*/
		LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = mLayoutInflater.inflate(R.layout.coverpop, null);
		popWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, true);
		popWindow.setOutsideTouchable(true);
		popWindow.setBackgroundDrawable(new BitmapDrawable());

		coverBtn = (Button) view.findViewById(R.id.btn_cover);
		cancleBtn = (Button) view.findViewById(R.id.btn_cancle);
		pDialog = new ProgressDialog(this);
		pDialog.setTitle("加载中");
		pDialog.setMessage("正在加载，请稍候");
		image = new Image(this);
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				switch (msg.what) {
				case 0:
					map = (Map<String, Object>) msg.obj;
					// The sex id is kept as a string in a static of AsyncImageLoader; "1" selects
					// the male label below, and any other value selects the female one.
					AsyncImageLoader.user_sex_id=map.get("user_sex_id").toString();
					// The avatar URL is built by the Image helper from the avatar id and the size
					// key "c113x113".
					urlString = image.getRightImage(
							map.get("avatar_id").toString(), "c113x113");
					new CallbackImpl(userPhoto, false);
					AppContext.mImageWorker
					.defaultImage(R.drawable.female_50)
					.loadImage(urlString, userPhoto, ScaleType.FIT_XY);
					
					if (AsyncImageLoader.user_sex_id.equals("1")) {
						userinfo.setText(map.get("user_name") + "    男");
					} else {
						userinfo.setText(map.get("user_name") + "    女");
					}

					// String concatenation turns a missing or null user_detail into "null", so the
					// nested fields are read only when it is present; their values are also
					// compared with the literal string "null".
					if(!(""+map.get("user_detail")).equals("null")){
						if(!((Map)map.get("user_detail")).get("page_title").equals("null")){
							mainName.setText(""+(String)((Map)map.get("user_detail")).get("page_title"));
						}
						if(!((Map)map.get("user_detail")).get("from").equals("null")){
							from.setText((""+((Map)map.get("user_detail")).get("from")).trim());
						}
					}
					pagetitle.setText("" + map.get("url"));
					if(!map.get("user_sign").equals("null")){
						signText.setText("" + map.get("user_sign"));
					}
					// Same rule as the other profile screen: 10 or more characters are cut to the
					// first 8 plus "..".
					if(((String) map.get("user_name")).length()<10){
						MainActivity.titleTextView.setText((String) map.get("user_name"));
					}else{
						MainActivity.titleTextView.setText(((String) map.get("user_name")).substring(0, 8)+"..");
					}

					
					// When the style path equals that one fixed path, a fixed default image path
					// under PIC_URL is used instead.
					if(!(map.get("user_style_mobi_big").toString().equals("/img/user_img/mobi_big/r"))){
					urlString = Infor.PIC_URL + map.get("user_style_mobi_big").toString();
					}else{
						urlString = Infor.PIC_URL + "/img/user_img/mobi_big/1.png";
					}
				
					new CallbackImpl(iv_back, false);
					AppContext.mImageWorker
					.defaultImage(R.drawable.female_50)
					.loadImage(urlString, iv_back, ScaleType.FIT_XY);
					
					pDialog.dismiss();
					thread = null;

					break;
				}
			}
		};
		// Created after the handler, because the helper posts its results to it.
		user = new User(UserHomeActivity.this,handler);
		mseeageBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(UserHomeActivity.this,
						UserNoteActivity.class);
				i.putExtra("userId", Integer.parseInt(user_id));
				startActivity(i);
			}
		});
		followBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(UserHomeActivity.this,
						FollowListActivity.class);
				i.putExtra("user_id", user_id);
				startActivity(i);

			}
		});

		fansBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(UserHomeActivity.this,
						FansListActivity.class);
				i.putExtra("user_id", user_id);
				startActivity(i);

			}
		});
		
		/*-------back显示popwindow-------*/
		iv_back.setOnClickListener(new OnClickListener() {
						
			@Override
			public void onClick(View v) {
				popWindow.showAtLocation(layout3, Gravity.BOTTOM | Gravity.LEFT, 0, 0);

			}
		});
		/*----------更换封面-----------*/
		coverBtn.setOnClickListener(new OnClickListener() {

		    @Override
		    public void onClick(View v) {
		    	Intent intent=new Intent(UserHomeActivity.this,CoverChangeActivity.class);
				intent.putExtra("user_id", user_id);
				startActivityForResult(intent,1000);
				// The popup is dismissed right after the cover screen is launched.
				popWindow.dismiss();
		    }
		});
		cancleBtn.setOnClickListener(new OnClickListener() {

		    @Override
		    public void onClick(View v) {
		    	popWindow.dismiss();
		    }
		});
		travelBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Intent i = new Intent(UserHomeActivity.this, UserReviewActivity.class);
				i.putExtra("userId", Integer.parseInt(user_id));
				startActivity(i);
				
			}
		});

	}

	
	/**
	 * Delegates to the helper with the current user_id; because onResume calls it, the profile
	 * reloads every time the page returns to the foreground.
	 */
	public void getUserInfo() {
		user.getUserInfo(user_id, null, true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MainActivity.leftButton.setVisibility(View.GONE);
		MainActivity.rightButton.setVisibility(View.VISIBLE);
		MainActivity.rightButton.setText("设置");
		MainActivity.imageView.setVisibility(View.GONE);
		// The shared title bar's right button is rebound on each resume so it opens settings from
		// this page.
		MainActivity.rightButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(UserHomeActivity.this, SettingActivity.class);
				startActivity(i);
			}
		});
		getUserInfo();
		// An empty listener replaces whatever another screen set, so taps on the shared layout do
		// nothing here.
		MainActivity.layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1000 matches the code used by the cover button; an empty returned "urlString1" leaves
		// the background unchanged.
		if (resultCode == RESULT_OK && requestCode==1000) {
			urlString=data.getExtras().getString("urlString1");
			if(!urlString.equals("")){
				AppContext.mImageWorker
				.defaultImage(R.drawable.female_50)
				.loadImage(urlString, iv_back, ScaleType.FIT_XY);
			}
		}
	}
}
