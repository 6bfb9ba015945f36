/*
 * Runs the settings screen, which swaps four panels in place: the home menu, the user profile,
 * download picture quality and upload picture quality. Slow work (loading and saving the profile,
 * fetching provinces and cities, uploading an avatar, logging out, sizing or clearing the cache)
 * runs on a new thread through timeConsumingWork. Its first argument is also the Handler message
 * code, and the Handler updates the views on the UI thread. Profile edits come back from
 * sub-activities, the photo popup and the province/city wheels, and are sent together by the save
 * button. Quality choices are written straight to ApplicationData.
 */
package com.brilazo.mobi.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import com.brilazo.Information.ApplicationData;
import com.brilazo.Information.DataInterface;
import com.brilazo.Information.Infor;
import com.brilazo.beans.City;
import com.brilazo.beans.Province;
import com.brilazo.beans.User;
import com.brilazo.collection.FileUtils;
import com.brilazo.collection.StringUtils;
import com.brilazo.collection.Upload;
import com.brilazo.common.image.ImageTools;
import com.brilazo.mobi.AppContext;
import com.brilazo.mobi.R;
import com.brilazo.wheel.widget.ArrayWheelAdapter;
import com.brilazo.wheel.widget.OnWheelChangedListener;
import com.brilazo.wheel.widget.WheelView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Codes 0 to 4 are startActivityForResult request codes; codes 5 to 11 are task codes for
 * timeConsumingWork and message codes for the Handler.
 */
public class SettingActivity extends BaseActivity implements OnClickListener {
	/** 拍照返回 */
	private static final int TAKE_FROM_CAMERA_CODE = 0;
	/** 相册返回 */
	private static final int TAKE_FROM_ALBUM_CODE = 1;
	/** 编辑首页名称返回 */
	private static final int EDIT_HOME_PAGE_NAME = 2;
	/** 编辑地址返回 */
	private static final int EDIT_ADDRESS = 3;
	/** 编辑个性签名返回 */
	private static final int EDIT_PERSONAL_SIGNATRUE = 4;
	/** 加载user数据 */
	private static final int LOAD_USER = 5;
	/** 更新用户数据 */
	private static final int UPDATE_USER_DATA = 6;
	/** 加载位置信息 */
	private static final int LOAD_POSITION_DATA = 7;
	/** 上传用户头像 */
	private static final int UPLOAD_USERPIC = 8;
	/** 退出登录 */
	private static final int LOGOUT = 9;
	/** 清除缓存 */
	protected static final int CLEARN_CACHE = 10;
	/** 计算缓存 */
	protected static final int CALCULATE = 11;
	/** 用户头像 */
	private ImageView userPicImage;
	private Button backBtn, saveBtn;
	private TextView textView, homePageText, addressText,
			personalSignatureText, cacheSizeText;
	/**
	 * Rows on the home panel that open another panel or start an action, plus the check marks for
	 * download quality.
	 */
	private View userDataEditBtn, downloadPicQualityEditBtn,
			uploadPicQualityEditBtn, clearnCacheBtn, logoutBtn, userPicBtn,
			version_numbers,downloadHighQualitySelected, downloadModerateQualitySelected,
			downloadLowQualitySelected, downloadAutoQualitySelected;
	/** 个人信息布局 */
	private View homeSettingView;
	/** 图片下载设置布局 */
	private View downloadSettingView;
	/** 图片上传设置布局 */
	private View uploadSettingView;
	/** 用户基本信息设置布局布局 */
	private View userDataSettingView;
	/** 选择图片popupwindow */
	private PopupWindow popupWindow, addressPopuWindow;
	/** popupwindow按钮 */
	private Button popuWinTakeFromCameraButton, popuWinTakeFromAlbumButton,
			popuWinCancelButton;
	/**
	 * The *Selected views are check marks; the *Btn views are rows whose clicks set a quality
	 * setting.
	 */
	private View homePageNameBtn, addressBtn, personalSignatrueBtn,
			downloadHighQualityBtn, downloadModerateQualityBtn,
			downloadLowQualityBtn, downloadAutoQualityBtn,
			uploadHighQualityBtn, uploadAutoQualityBtn,uploadLowQualitySelected,
			uploadHighQualitySelected,uploadAutoQualitySelected,
			uploadLowQualityBtn;
	private ScrollView settingContent;
	/**
	 * Both wheels sit inside addressPopuWindow and get their adapters only after
	 * LOAD_POSITION_DATA has finished.
	 */
	WheelView provinceView, cityView;
	
	private ProgressDialog progressDialog;
	private Handler handler;

	/**
	 * photoUrl is the local file of the photo to upload; userPicUrl is the path the upload reply
	 * gives for the new avatar.
	 */
	private String photoUrl,userPicUrl;

	private TextView downloadQualityText, uploadQualityText, version_number;
	/**
	 * Stays null until LOAD_USER finishes; save, address and the two text editors do nothing while
	 * it is null.
	 */
	private User user;
	/**
	 * -1 means no new avatar. It is passed with every save and only changes after an upload reply
	 * carries an image_id.
	 */
	private int userPicId = -1;
	/**
	 * Filled on the worker thread by LOAD_POSITION_DATA and read by the Handler and the wheel
	 * listeners after that message arrives.
	 */
	private List<Province> provinces;
	private List<City> citys;
	private List<String> provinceNames;
	private List<String> cityNames;
	int oldprovince, oldcity;
	/**
	 * Current wheel positions, written by the wheel listeners.
	 */
	int newprovince, newcity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			photoUrl = savedInstanceState.getString("photoUrl");
		}
		// The order matters: initView creates the views, popups and progressDialog that the
		// listeners use, and the handler must exist before initViewData starts CALCULATE, which
		// posts to it.
		initView();
		initViewListener();
		initHandler();
		initViewData();
	}

	@Override
	protected void onResume() {
		Log.i("xiao", "");
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The activity can be destroyed while the camera is in front; the camera's photo is then
		// still found at photoUrl when it returns.
		outState.putString("photoUrl", photoUrl);
	}

	@SuppressLint("HandlerLeak")
	private void initHandler() {
		// Handles the message each worker task sends when it finishes.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Every task shows the dialog when it starts, so every reply closes it before its
				// own case runs.
				progressDialog.dismiss();
				switch (msg.what) {

				case LOAD_USER:
					if (user != null) {
						homePageText.setText(user.getPageTitle());
						addressText.setText(user.getProvince()+" "
								+ user.getCity());
						personalSignatureText.setText(user.getUserSign());
						// A sex id of 1 gives the male placeholder while the avatar loads; any
						// other value gives the female one.
						if (user.getUserSexId() == 1) {
							AppContext.mImageWorker.defaultImage(R.drawable.male_50).loadImage(
									"http://brilazo.mobi/image/"
											+ user.getAvatarId()
											+ "?size_type=c65x65",
									userPicImage, ScaleType.FIT_XY,
									ScaleType.FIT_XY);
						} else {
							AppContext.mImageWorker.defaultImage(R.drawable.female_50).loadImage(
									"http://brilazo.mobi/image/"
											+ user.getAvatarId()
											+ "?size_type=c65x65",
									userPicImage, ScaleType.FIT_XY,
									ScaleType.FIT_XY, 0);
						}
					}
					break;
				// After a save the screen returns to the home panel, which also hides the save
				// button.
				case UPDATE_USER_DATA:
					resetView(homeSettingView);
					break;
				case LOAD_POSITION_DATA:
					// With no position data the address popup is closed again.
					if (provinces == null) {
						addressPopuWindow.dismiss();
						break;
					}
					// The wheels start on the user's stored province and city; when an id is not
					// found, the index helpers fall back to position 0.
					provinceView.setAdapter(new ArrayWheelAdapter<String>(
							provinceNames));
					cityView.setAdapter(new ArrayWheelAdapter<String>(cityNames));
					Log.i("xiao",
							"pro:"
									+ getproIndex(provinces,
											user.getProvinceId()));
					provinceView.setCurrentItem(getproIndex(provinces,
							user.getProvinceId()));
					cityView.setCurrentItem(getcityIndex(citys, user.getCityId()));
					break;
				case UPLOAD_USERPIC:
					// userPicUrl is set by editAndUploadPhoto only when the upload reply has no
					// error; that is when the new avatar is shown.
					AppContext.mImageWorker.loadImage("http://brilazo.mobi"+userPicUrl, SettingActivity.this.userPicImage, ScaleType.FIT_XY);
					break;
				case LOGOUT:
					// Whatever the outcome, the SinaWeibo and TencentWeibo accounts are removed,
					// the stored user info is cleared and MainActivity replaces this screen.
					boolean isSuccess = (Boolean) msg.obj;
					Toast.makeText(SettingActivity.this,
							(isSuccess ? "退出成功" : "退出失败"), Toast.LENGTH_LONG)
							.show();
					Intent intent = new Intent(SettingActivity.this,
							MainActivity.class);
					ShareSDK.initSDK(SettingActivity.this);
					// 新浪微博
					Platform sina = ShareSDK.getPlatform(SettingActivity.this,
							"SinaWeibo");
					sina.removeAccount();
					// 腾讯微博
					Platform tencent = ShareSDK.getPlatform(
							SettingActivity.this, "TencentWeibo");
					tencent.removeAccount();
					Infor.clearnUserInfo();
					SettingActivity.this.startActivity(intent);
					SettingActivity.this.finish();
					break;
				case CLEARN_CACHE:
					Toast.makeText(SettingActivity.this, "清空缓存成功", Toast.LENGTH_LONG).show();
					// Both cache folders were just deleted, so the size is shown as zero without
					// measuring again.
					cacheSizeText.setText("0M");
					break;
				case CALCULATE:
					cacheSizeText.setText((String)msg.obj);
					break;
				}
			}
		};
	}

	/**
	 * 初始化view
	 */
	private void initView() {
		// A custom title feature has to be requested before setContentView, and its layout set
		// after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.setting_activity);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		settingContent = (ScrollView) findViewById(R.id.setting_content);
		userDataEditBtn = (LinearLayout) findViewById(R.id.user_data_btn);
		downloadPicQualityEditBtn = (LinearLayout) findViewById(R.id.pic_download_quality_btn);
		uploadPicQualityEditBtn = (LinearLayout) findViewById(R.id.pic_upload_quality_btn);
		logoutBtn = (LinearLayout) findViewById(R.id.logout_btn);
		userPicBtn = (LinearLayout) findViewById(R.id.user_pic_btn);
		clearnCacheBtn = (LinearLayout) findViewById(R.id.clearn_cache_btn);
		version_numbers = (LinearLayout) findViewById(R.id.version_numbers);
		userPicImage = (ImageView) findViewById(R.id.user_pic_imageview);
		homeSettingView = findViewById(R.id.setting_home_layout);
		downloadSettingView = findViewById(R.id.setting_download_pic_quality_layout);
		uploadSettingView = findViewById(R.id.setting_upload_pic_quality_layout);
		userDataSettingView = findViewById(R.id.setting_user_data_layout);
		backBtn = (Button) findViewById(R.id.left_button);
		saveBtn = (Button) findViewById(R.id.right_button);
		textView = (TextView) findViewById(R.id.title_text);
		homePageText = (TextView) findViewById(R.id.home_page_name_text);
		addressText = (TextView) findViewById(R.id.address_text);
		personalSignatureText = (TextView) findViewById(R.id.personal_signature_text);
		cacheSizeText = (TextView) findViewById(R.id.cache_size_text);
		version_number = (TextView) findViewById(R.id.version_number);

		// getAppVersionName gives an empty string when the version is missing or cannot be read.
		String version = getAppVersionName(getApplicationContext());

		version_number.setText(version);
		View view = LayoutInflater.from(this)
				.inflate(R.layout.photopopup, null);

		// Both popups are focusable and touchable outside; the empty BitmapDrawable background is
		// what lets an outside touch close them.
		popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());

		popuWinTakeFromCameraButton = (Button) view.findViewById(R.id.btn_photo);
		popuWinTakeFromAlbumButton = (Button) view.findViewById(R.id.btn_gallery);
		popuWinCancelButton = (Button) view.findViewById(R.id.btn_cancle);
		homePageNameBtn = findViewById(R.id.home_page_name_btn);
		addressBtn = findViewById(R.id.address_btn);
		personalSignatrueBtn = findViewById(R.id.personal_signature_btn);
		view = LayoutInflater.from(this).inflate(R.layout.wheelpopup, null);
		addressPopuWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, true);
		addressPopuWindow.setOutsideTouchable(true);
		addressPopuWindow.setBackgroundDrawable(new BitmapDrawable());

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("请稍候。。。");
		progressDialog.setTitle("请稍候");
		// The auto buttons are the rows whose ids end in with_wifi; they toggle on their own and
		// do not join the exclusive high/moderate/low choice.
		downloadAutoQualityBtn = findViewById(R.id.download_high_quality_with_wifi_btn);
		downloadHighQualityBtn = findViewById(R.id.download_high_quality_btn);
		downloadLowQualityBtn = findViewById(R.id.download_low_quality_btn);
		downloadModerateQualityBtn = findViewById(R.id.download_moderate_quality_btn);
		uploadAutoQualityBtn = findViewById(R.id.upload_high_quality_with_wifi_btn);
		uploadHighQualityBtn = findViewById(R.id.upload_high_quality_btn);
		uploadLowQualityBtn = findViewById(R.id.upload_low_quality_btn);
		provinceView = (WheelView) addressPopuWindow.getContentView()
				.findViewById(R.id.province);
		downloadHighQualitySelected = findViewById(R.id.download_high_quality_selected);
		downloadModerateQualitySelected = findViewById(R.id.download_moderate_quality_selected);
		downloadLowQualitySelected = findViewById(R.id.download_low_quality_selected);
		downloadAutoQualitySelected = findViewById(R.id.download_high_quality_with_wifi_selected);
		uploadHighQualitySelected = findViewById(R.id.upload_high_quality_selected);
		uploadLowQualitySelected = findViewById(R.id.upload_low_quality_selected);
		uploadAutoQualitySelected = findViewById(R.id.upload_high_quality_with_wifi_selected);
		cityView = (WheelView) addressPopuWindow.getContentView()
				.findViewById(R.id.city);
		downloadQualityText = (TextView) findViewById(R.id.pic_download_quality_text);
		uploadQualityText = (TextView) findViewById(R.id.pic_upload_quality_text);
		// The screen opens on the home panel.
		resetView(homeSettingView);
	}

	/**
	 * 设置监听事件
	 */
	private void initViewListener() {
		// The activity is the one click listener; onClick picks the action from the view id.
		userDataEditBtn.setOnClickListener(this);
		downloadPicQualityEditBtn.setOnClickListener(this);
		uploadPicQualityEditBtn.setOnClickListener(this);
		clearnCacheBtn.setOnClickListener(this);
		logoutBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
		popuWinCancelButton.setOnClickListener(this);
		popuWinTakeFromAlbumButton.setOnClickListener(this);
		popuWinTakeFromCameraButton.setOnClickListener(this);
		userPicBtn.setOnClickListener(this);
		homePageNameBtn.setOnClickListener(this);
		addressBtn.setOnClickListener(this);
		personalSignatrueBtn.setOnClickListener(this);
		downloadHighQualityBtn.setOnClickListener(this);
		downloadModerateQualityBtn.setOnClickListener(this);
		downloadLowQualityBtn.setOnClickListener(this);
		uploadHighQualityBtn.setOnClickListener(this);
		downloadAutoQualityBtn.setOnClickListener(this);
		uploadAutoQualityBtn.setOnClickListener(this);
		uploadLowQualityBtn.setOnClickListener(this);
		
		provinceView.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// This listener is fired once at startup before any position data exists, and returns
				// early while provinces is null.
				if (provinces == null) {

					return;
				}
				// A new province rebuilds the city list. Setting city 0 and notifying the city
				// listener sets newcity to 0 before the address text reads it. For a province with
				// cities A and B the text becomes "Province A"; a province with one city shows
				// only that city's name.
				newprovince = newValue;
				cityNames.clear();
				setCitys(newValue);
				cityView.setCurrentItem(0);
				cityView.notifyChangingListeners(0, 0);
				cityView.setAdapter(new ArrayWheelAdapter<String>(cityNames));
				addressText
						.setText((cityNames.size() != 1 ? (provinceNames
								.get(provinceView.getCurrentItem()) + " ")
								: "")

								+ cityNames.get(newcity));
			}
		});
		// Follows the city wheel and writes the same province-plus-city text as the province
		// listener.
		cityView.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				newcity = newValue;
				Log.i("xiao", "cityviewchange" + cityNames.size() + "__"
						+ provinceNames.get(provinceView.getCurrentItem())
						+ "__" + cityNames.get(newValue));
				addressText
						.setText((cityNames.size() != 1 ? (provinceNames
								.get(provinceView.getCurrentItem()) + " ")
								: "")

								+ cityNames.get(newValue));

			}
		});
		provinceView.notifyChangingListeners(0, 0);

	}

	/**
	 * Appends the chosen province's city names to cityNames without clearing it, so callers clear
	 * the list first. A province with null or no cities leaves the list as it was.
	 */
	private void setCitys(int newValue) {
		citys = provinces.get(newValue).getCitys();
		if (citys == null || citys.size() == 0)
			return;
		for (City city : citys) {
			cityNames.add(city.getName());
		}
	}

	/**
	 * 初始化页面内容赋值
	 */
	private void initViewData() {
		// Called from onCreate and again each time back returns to the home panel, so the quality
		// summaries and cache size are refreshed there.
		textView.setText("设置");
		backBtn.setText("返回");
		saveBtn.setText("保存");
		downloadQualityText.setText(ApplicationData.userApplicationDataInstance
				.getDownloadPicQualityAsFriendlyString());
		uploadQualityText.setText(ApplicationData.userApplicationDataInstance
				.getUploadPicQualityAsFriendlyString());
		// Measures both cache folders on a worker thread; the result arrives as a CALCULATE
		// message.
		timeConsumingWork(CALCULATE);
		progressDialog.dismiss();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancle:
			popupWindow.dismiss();
			break;
		case R.id.left_button:
			backAction();
			break;
		case R.id.right_button:
			// Before the address popup has loaded position data, the stored province and city ids
			// are sent. After it has loaded, the ids come from the wheel positions. The page title
			// and signature are read from the text views that the edit screens filled.
			if (user != null) {

				int provinceId = (provinces == null) ? user.getProvinceId()
						: provinces.get(provinceView.getCurrentItem()).getId();
				int cityId = (provinces == null) ? user.getCityId() : provinces
						.get(provinceView.getCurrentItem()).getCitys()
						.get(cityView.getCurrentItem()).getId();
				timeConsumingWork(UPDATE_USER_DATA, homePageText.getText()
						.toString(), personalSignatureText.getText().toString(),
						userPicId, provinceId, cityId);
			}
			break;
		case R.id.btn_gallery:// 相册
			takePhotoFromAlbum();
			break;
		case R.id.btn_photo:// 拍照
			takePhotoFromCamera();
			break;
		case R.id.user_data_btn:
			// resetView hides the save button, so it is shown again only after the user panel is
			// displayed.
			resetView(userDataSettingView);
			saveBtn.setVisibility(View.VISIBLE);
			// The logged-in user id is stored as a string and parsed here; the profile is fetched
			// on a worker thread.
			timeConsumingWork(LOAD_USER, Integer.parseInt(Infor.getUser_id()));
			break;
		case R.id.pic_download_quality_btn:
			resetView(downloadSettingView);
			break;
		case R.id.pic_upload_quality_btn:
			resetView(uploadSettingView);
			break;
		case R.id.clearn_cache_btn:
			// Clearing starts only when the dialog is confirmed; cancel does nothing.
			AlertDialog.Builder clearnCacheBuilder = new AlertDialog.Builder(this);
			clearnCacheBuilder.setTitle("清除缓存");
			clearnCacheBuilder.setMessage("是否清除缓存?");
			clearnCacheBuilder.setItems(null, null);
			clearnCacheBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					timeConsumingWork(CLEARN_CACHE);
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			}).show();
			
			
			break;
		case R.id.logout_btn:
			timeConsumingWork(LOGOUT);
			break;
		case R.id.user_pic_btn:
			// Opens the camera/album popup at the bottom of the screen.
			popupWindow.showAtLocation(settingContent, Gravity.BOTTOM, 0, 0);
			break;
		case R.id.home_page_name_btn:
			Intent intent = new Intent(this, EditMainActivity.class);
			// The edit screen gets the current title and user name and returns the new title under
			// page_title.
			if (user != null) {
				intent.putExtra("MainName", user.getPageTitle());
				intent.putExtra("MainUserName", user.getUsername());
				this.startActivityForResult(intent, EDIT_HOME_PAGE_NAME);
			}
			break;
		case R.id.address_btn:
			// The wheels start on the loaded user's province and city, so a user is needed.
			if (user != null) {
				addressPopuWindow
						.showAtLocation(settingContent, Gravity.BOTTOM, 0, 0);
				timeConsumingWork(LOAD_POSITION_DATA);
			}
			break;
		case R.id.personal_signature_btn:
			Intent intent2 = new Intent(this, EditNameActivity.class);
			if (user != null) {
				intent2.putExtra("PersonalName", user.getUserSign());
				this.startActivityForResult(intent2, EDIT_PERSONAL_SIGNATRUE);
			}
			break;
		case R.id.download_high_quality_btn:
			// Download quality is exclusive: resetStateSelected leaves only the chosen check mark
			// showing before the setting is stored.
			resetStateSelected(downloadHighQualitySelected);
			ApplicationData.userApplicationDataInstance.setDownloadPicQuality(ApplicationData.DOWNLOAD_HIGH_QUALITY);
			break;
		case R.id.download_moderate_quality_btn:
			resetStateSelected(downloadModerateQualitySelected);
			ApplicationData.userApplicationDataInstance.setDownloadPicQuality(ApplicationData.DOWNLOAD_MODERATE_QUALITY);
			break;
		case R.id.download_low_quality_btn:
			resetStateSelected(downloadLowQualitySelected);
			ApplicationData.userApplicationDataInstance.setDownloadPicQuality(ApplicationData.DOWNLOAD_LOW_QUALITY);
			break;
		case R.id.download_high_quality_with_wifi_btn:
			// The mark's visibility is the current state, so each click flips it and stores the
			// new value.
			boolean isSelected=false;
			if(downloadAutoQualitySelected.getVisibility()==View.VISIBLE){
				downloadAutoQualitySelected.setVisibility(View.GONE);
			}else{
				isSelected=true;
				downloadAutoQualitySelected.setVisibility(View.VISIBLE);
			}
			ApplicationData.userApplicationDataInstance.setDownloadPicAutoQuality(isSelected);
			break;
		case R.id.upload_high_quality_btn:
			// Upload has only high and low as exclusive choices, plus its own auto toggle.
			resetStateSelected(uploadHighQualitySelected);
			ApplicationData.userApplicationDataInstance.setUploadPicQuality(ApplicationData.UPLOAD_HIGH_QUALITY);
			break;
		case R.id.upload_low_quality_btn:
			resetStateSelected(uploadLowQualitySelected);
			ApplicationData.userApplicationDataInstance.setUploadPicQuality(ApplicationData.UPLOAD_LOW_QUALITY);
			break;
		case R.id.upload_high_quality_with_wifi_btn:
			isSelected=false;
			if(uploadAutoQualitySelected.getVisibility()==View.VISIBLE){
				uploadAutoQualitySelected.setVisibility(View.GONE);
			}else{
				isSelected=true;
				uploadAutoQualitySelected.setVisibility(View.VISIBLE);
			}
			ApplicationData.userApplicationDataInstance.setUploadPicAutoQuality(isSelected);
			break;
		default:
			break;

		}
	}

	private void takePhotoFromCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// 指定调用相机拍照后照片的储存路径
		photoUrl = Environment.getExternalStorageDirectory() + "/user.jpg";
		File mPhotoFile = new File(photoUrl);
		if (!mPhotoFile.exists()) {
			try {
				mPhotoFile.createNewFile();
			} catch (IOException e1) {
			}
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
		startActivityForResult(intent, TAKE_FROM_CAMERA_CODE);
	}

	/**
	 * 从相册中选择照片
	 */
	private void takePhotoFromAlbum() {
		Intent i = new Intent(Intent.ACTION_GET_CONTENT, null);
		// Any image type may be picked; the result Uri is turned into a file path by getPhotoUrl.
		i.setType("image/*");
		startActivityForResult(i, TAKE_FROM_ALBUM_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored, so the fields and avatar keep their values.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case TAKE_FROM_CAMERA_CODE:
				// The camera wrote into photoUrl, which takePhotoFromCamera set or onCreate
				// restored.
				timeConsumingWork(UPLOAD_USERPIC);
				break;
			case TAKE_FROM_ALBUM_CODE:
				photoUrl = getPhotoUrl(data);
				timeConsumingWork(UPLOAD_USERPIC);
				break;
			case EDIT_HOME_PAGE_NAME:
				// Only the text view changes here; the new value reaches the server when save is
				// pressed.
				homePageText.setText(data.getStringExtra("page_title"));
				break;
			case EDIT_PERSONAL_SIGNATRUE:
				personalSignatureText.setText(data
						.getStringExtra("personalSignature"));
				break;
			}
		}
	}

	private String getPhotoUrl(Intent data) {
		Uri uri = data.getData();
		String photoUrl = "";
		String scheme = uri.getScheme();
		// A file Uri gives its path directly. A content Uri is queried for the _data column of its
		// first row. Any other scheme gives an empty string.
		if (scheme.equalsIgnoreCase("file")) {
			photoUrl = uri.getPath();
		} else if (scheme.equalsIgnoreCase("content")) {
			Cursor cursor = getContentResolver().query(uri,
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			// Only the first row of the result is read.
			cursor.moveToFirst();
			photoUrl = cursor.getString(cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
		}
		return photoUrl;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through the same panel logic as the title's back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return backAction();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * On the home panel this closes the activity. On any other panel it returns home and refreshes
	 * the home data. Both paths return false.
	 */
	private boolean backAction() {
		if (homeSettingView.getVisibility() == View.VISIBLE) {
			finish();
		} else {
			resetView(homeSettingView);
			initViewData();
		}
		return false;
	}

	/**
	 * 耗时的操作
	 * 
	 * @param args
	 */
	private void timeConsumingWork(final Object... args) {
		// The dialog shows at once and is closed by the Handler when the thread posts its result.
		progressDialog.show();
		new Thread() {
			@Override
			public void run() {
				// args[0] chooses the task. LOGOUT and CALCULATE post their own message carrying a
				// result and return. The other tasks break and fall through to the plain message
				// at the end.
				switch ((Integer) args[0]) {
				case LOGOUT:
					Message msg = Message.obtain();
					// msg.obj holds the logout result as a Boolean, which the Handler casts back
					// for its toast.
					msg.obj = DataInterface.requestLogout();
					msg.what = (Integer) args[0];
					handler.sendMessage(msg);
					return;
				case LOAD_USER:
					// args[1] is the user id; the Handler reads user once it gets LOAD_USER.
					user = DataInterface.requestGetUser((Integer) args[1]);
					handler.sendEmptyMessage(LOAD_USER);
					break;
				case UPDATE_USER_DATA:
					// args[1] to args[5] are the page title, signature, avatar id, province id and
					// city id, in that order.
					DataInterface.requestUpdateUserData((String) args[1],
							(String) args[2], (Integer) args[3],
							(Integer) args[4], (Integer) args[5]);
					break;
				case LOAD_POSITION_DATA:
					// provinces is kept even when null; the Handler then closes the popup, and
					// save goes on using the user's stored ids.
					provinces = DataInterface.requestPositionData();
					provinceNames = new ArrayList<String>();
					cityNames = new ArrayList<String>();
					if (provinces != null) {
						for (Province province : provinces) {
							provinceNames.add(province.getName());
						}
					} else {
						// With no position data the message still goes out, to dismiss the dialog.
						break;
					}
					if (provinces != null) {
						cityNames.clear();
						if (citys != null)
							citys.clear();
						// user was loaded by LOAD_USER before the address button could start this. If
						// the user's province id is not in the list, the first province's cities are
						// used.
						setCitys(getproIndex(provinces, user.getProvinceId()));
						break;
					}
					return;

				case UPLOAD_USERPIC:
					// Makes the copy and uploads it; the Handler then shows the avatar from
					// userPicUrl.
					editAndUploadPhoto();
					break;
				case CLEARN_CACHE:
					// Both cache folders are deleted; the Handler then shows zero.
					FileUtils.deleteDir(ApplicationData.userApplicationDataInstance.getHttpCacheDirPath());
					FileUtils.deleteDir(ApplicationData.userApplicationDataInstance.getWebViewCacheDirPath());
					break;
				case CALCULATE:
					Message msg1=Message.obtain();
					// The two folder sizes in bytes are added and divided by 1024 twice to give
					// megabytes; for example 5,242,880 bytes becomes "5.0" before formatting.
					String useValue=(FileUtils.getDirSize(ApplicationData.userApplicationDataInstance.getHttpCacheDirPath()) +FileUtils.getDirSize(ApplicationData.userApplicationDataInstance.getWebViewCacheDirPath())) /1024f/1024f+"";
					// StringUtils.toFloat formats the megabyte value, and "M" is appended for
					// display.
					msg1.obj=StringUtils.toFloat(useValue, 3)+"M";
					msg1.what=CALCULATE;
					handler.sendMessage(msg1);
					return;
				}
				// The message for every task that breaks instead of returning.
				handler.sendEmptyMessage((Integer) args[0]);
			}
		}.start();
	}

	/**
	 * 裁切并且上传一个图片
	 */
	@SuppressWarnings("unchecked")
	private void editAndUploadPhoto() {
		// Runs on the worker thread. The selected photo is saved to brilazo/user.jpg on external
		// storage, and that copy is what gets uploaded.
		File file = new File(Environment.getExternalStorageDirectory()
				+ "/brilazo/");
		file.mkdirs();
		// The copy is written by ImageTools.saveBefore from photoUrl.
		ImageTools.saveBefore(photoUrl, Environment.getExternalStorageDirectory() + "/brilazo/user.jpg");
		Map<String, Object> jsonMap = Upload.imageUpLoad("4", null, "c170x170",
				Environment.getExternalStorageDirectory() + "/brilazo/user.jpg",
				Infor.getCookie());
		// A null reply, or one with a content or error key, counts as a failure and resets the
		// avatar id to -1.
		if (jsonMap == null || jsonMap.containsKey("content")
				|| jsonMap.containsKey("error")) {
			userPicId = -1;
		} else {
			userPicUrl=(String)jsonMap.get("image_path");
			// An image_id that cannot be parsed also gives -1.
			userPicId = StringUtils.toInt((String) jsonMap.get("image_id"), -1);
		}
	}

	/**
	 * Hides the exclusive check marks for both download and upload, then shows the one given. The
	 * two auto marks are left as they are.
	 */
	private void resetStateSelected(View displayView) {
		downloadHighQualitySelected.setVisibility(View.GONE);
		downloadModerateQualitySelected.setVisibility(View.GONE);
		downloadLowQualitySelected.setVisibility(View.GONE);
		uploadHighQualitySelected.setVisibility(View.GONE);
		uploadLowQualitySelected.setVisibility(View.GONE);
		
		displayView.setVisibility(View.VISIBLE);
	}
	/**
	 * 重置view的状态
	 * 
	 * @param displayView
	 */
	private void resetView(View displayView) {
		// Before the quality panels are shown, their check marks are set from the stored settings.
		// A stored quality that matches no case leaves the exclusive marks unchanged.
		if (displayView.getId() == R.id.setting_download_pic_quality_layout) {
			int tempIntPicQuality = ApplicationData.userApplicationDataInstance
					.getDownloadPicQualityAsValue();
			switch (tempIntPicQuality) {
			case ApplicationData.DOWNLOAD_HIGH_QUALITY:
				resetStateSelected(downloadHighQualitySelected);
				break;
			case ApplicationData.DOWNLOAD_MODERATE_QUALITY:
				resetStateSelected(downloadModerateQualitySelected);
				break;
			case ApplicationData.DOWNLOAD_LOW_QUALITY:
				resetStateSelected(downloadLowQualitySelected);
				break;
			}
			if(ApplicationData.userApplicationDataInstance.getDownloadPicAutoQuality()){
				downloadAutoQualitySelected.setVisibility(View.VISIBLE);
			}else{
				downloadAutoQualitySelected.setVisibility(View.GONE);
			}
		} else if (displayView.getId() == R.id.setting_upload_pic_quality_layout) {
			int tempIntPicQuality = ApplicationData.userApplicationDataInstance
					.getUploadPicQualityAsValue();
			switch (tempIntPicQuality) {
			case ApplicationData.UPLOAD_HIGH_QUALITY:
				resetStateSelected(uploadHighQualitySelected);
				break;
			case ApplicationData.UPLOAD_LOW_QUALITY:
				resetStateSelected(uploadLowQualitySelected);
				break;
			}
			if(ApplicationData.userApplicationDataInstance.getUploadPicAutoQuality()){
				uploadAutoQualitySelected.setVisibility(View.VISIBLE);
			}else{
				uploadAutoQualitySelected.setVisibility(View.GONE);
			}
		}
		// Hides every panel and the save button, then shows the requested panel, so only one panel
		// is ever visible.
		saveBtn.setVisibility(View.GONE);
		homeSettingView.setVisibility(View.GONE);
		downloadSettingView.setVisibility(View.GONE);
		uploadSettingView.setVisibility(View.GONE);
		userDataSettingView.setVisibility(View.GONE);
		displayView.setVisibility(View.VISIBLE);
	}

	/**
	 * 获取应用版本信息
	 * 
	 * @param context
	 * @return
	 */
	public static String getAppVersionName(Context context) {
		// Stays empty if reading the package info throws, so callers always get a string.
		String versionName = "";
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
			if (versionName == null || versionName.length() <= 0) {
				return "";
			}
		} catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}
		return versionName;
	}

	/**
	 * Returns the list position of the first province with this id, or 0 if none matches. With ids
	 * 11, 12 and 13, id 12 gives 1 and id 99 gives 0.
	 */
	private int getproIndex(List<Province> list, int id) {
		for (Province pro : list) {
			if (pro.getId() == id)
				return list.indexOf(pro);
		}
		return 0;
	}

	/**
	 * Works like getproIndex for cities: the position of the first match, or 0 when the id is not
	 * in the list.
	 */
	private int getcityIndex(List<City> list, int id) {
		for (City city : list) {
			if (city.getId() == id) {
				return list.indexOf(city);
			}
		}
		return 0;

	}
}
