/*
 * Lets the user edit their profile page title, signature, avatar and home province and city, then
 * submit them through User.changeUserInfo when the right title button is pressed. onCreate wires
 * the views, a photo-source popup, a province/city wheel popup and a main-thread Handler. Picked
 * or taken photos come back through onActivityResult and are uploaded by run() on a worker thread,
 * which reports to the Handler with message codes 100, 200, 300 or 400. AddressTask loads the
 * address list, cached in a file on external storage, into list_province and provinceName, which
 * feed the two wheels. The static provinceId, cityId and image_id are filled by the wheel and
 * upload steps and read by sendUserInfo.
 */
package com.brilazo.mobi.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilazo.Information.City;
import com.brilazo.Information.Infor;
import com.brilazo.Information.Province;
import com.brilazo.collection.Address;
import com.brilazo.collection.BaseAPI;
import com.brilazo.collection.Image;
import com.brilazo.collection.Upload;
import com.brilazo.collection.User;
import com.brilazo.collection.Util;
import com.brilazo.common.image.ImageTools;
import com.brilazo.mobi.AppContext;
import com.brilazo.mobi.R;
import com.brilazo.wheel.widget.ArrayWheelAdapter;
import com.brilazo.wheel.widget.OnWheelChangedListener;
import com.brilazo.wheel.widget.WheelView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements Runnable so that new Thread(this) runs the avatar upload in run().
 */
public class UserHomeEditActivity extends BaseActivity implements Runnable {
	LinearLayout layout3, layout4, layout5;
	RelativeLayout layout1, layout2;

	ImageView userpic_s;
	TextView autograph_Text;// 个性签名
	/**
	 * Public static and set in the 2003 result, so the last edited signature stays readable from
	 * outside an instance.
	 */
	public static String str_autograph = null;
	TextView title_Text; // 个人主页
	/**
	 * Public static and set in the 2002 result, the same way as str_autograph.
	 */
	public static String str_title = null;
	TextView from;
	PopupWindow popupWindow;
	Button takeButton;// 拍照
	Button fromButton;// 从相册
	Button cancelButton;// 取消
	Bitmap bm;
	Intent data;
	ProgressDialog pDialog;
	int index; // 记录省的下标，更换市区显示
	List<String> provinceName;
	List<String> cityName;
	public SharedPreferences preferences;
	Upload upLoad;
	// popupwindow
	PopupWindow mpopupWindow;
	WheelView provinceView;
	WheelView cityView;
	List<Province> list_province; // 省级列表

	/**
	 * These ids stay null until the city wheel changes or an upload succeeds, and sendUserInfo
	 * passes them on as they stand. Being static, they carry over into later instances of this
	 * activity.
	 */
	static String provinceId = null;// 省级id用于提交给用户信息接口
	static String cityId = null;// 市级id用于提交给用户信息接口
	static String image_id = null;
	public static User user;
	Image image1;
	Map<String, Object> jsonMap;
	Map<String, Object> addressMap;
	/**
	 * 1 means the camera was used and 2 means the gallery; run() copies the camera file only for
	 * 1.
	 */
	int choose = 0;// 判断是拍照还是相册
	Handler handler;
	BaseAPI baseAPI;
	String image;
	String urlString;
	Thread thread;
	String picPath;
	/**
	 * Path the camera app is told to write to; it is kept in the saved state so run() can still
	 * find it.
	 */
	private String photoUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the photo source and camera path when the activity is rebuilt while the camera
		// or gallery was in front.
		if (savedInstanceState != null) {
			choose = savedInstanceState.getInt("choose", 0);
			photoUrl = savedInstanceState.getString("photoUrl");
		}
		// A custom title must be requested before setContentView, and the title layout can only be
		// set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.layout_edit);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		image1 = new Image(UserHomeEditActivity.this);
		preferences = getSharedPreferences("SetCookie", Context.MODE_PRIVATE);
		// 设定省列表、省名列表、城市名列表
		list_province = new ArrayList<Province>();
		provinceName = new ArrayList<String>();
		cityName = new ArrayList<String>();
		Button left_Button = (Button) findViewById(R.id.left_button);
		TextView title = (TextView) findViewById(R.id.title_text);
		Button right_Button = (Button) findViewById(R.id.right_button);
		right_Button.setText("确定");
		left_Button.setText("返回");
		title.setText("编辑资料");
		left_Button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		right_Button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendUserInfo();
			}
		});
		pDialog = new ProgressDialog(UserHomeEditActivity.this); // 上传图片进度对话框
		pDialog.setTitle("上传中");
		pDialog.setMessage("正在上传照片，请稍候");
		layout1 = findViewById(R.id.layout1);
		layout2 = findViewById(R.id.layout2);
		layout3 = findViewById(R.id.layout3);
		layout4 = findViewById(R.id.layout4);
		layout5 = findViewById(R.id.layout5);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.photopopup, null);
		// Focusable popup; the background drawable together with setOutsideTouchable lets a touch
		// outside close it.
		popupWindow = new PopupWindow(view, LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT, true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// popupwindow
		View cView = inflater.inflate(R.layout.wheelpopup, null);
		mpopupWindow = new PopupWindow(cView, LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT, true);
		mpopupWindow.setOutsideTouchable(true);
		mpopupWindow.setBackgroundDrawable(new BitmapDrawable());

		takeButton = view.findViewById(R.id.btn_photo);
		fromButton = view.findViewById(R.id.btn_gallery);
		cancelButton = view.findViewById(R.id.btn_cancle);
		provinceView = cView.findViewById(R.id.province);
		cityView = cView.findViewById(R.id.city);
		// The adapter wraps the provinceName list object itself, which is empty here and filled in
		// place later by AddressTask.
		provinceView.setAdapter(new ArrayWheelAdapter<String>(provinceName));
		provinceView
				.addChangingListener(new OnWheelChangedListener() {
					@Override
					public void onChanged(WheelView wheel, int oldValue,
							int newValue) {
						// The new index is stored for the city listener. The city names are
						// rebuilt as a new padded list and a new adapter, and the city wheel is
						// centred, so a province with 7 cities lands on item 7 / 2 = 3.
						index = newValue;// 记录省的下标
						List<City> list_city = list_province.get(newValue)
								.getList();
						cityName = new ArrayList<String>();
						for (int i = 0; i < list_city.size(); i++) {
							cityName
									.add("  " + list_city.get(i).getName() + "  ");
						}
						cityView.setAdapter(new ArrayWheelAdapter<String>(
								cityName));
						cityView.setCurrentItem(cityName.size() / 2);
					}
				});
		cityView.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Uses the province index saved by the province listener, so it must fire after
				// that listener. The shown address is both padded names joined, and the ids come
				// from the same positions in list_province.
				from.setText(provinceName.get(index) + cityName.get(newValue));
				provinceId = list_province.get(index).getId();
				cityId = list_province.get(index).getList().get(newValue)
						.getId();
			}
		});
		// Opens the photo-source popup at the bottom left of layout1.
		layout2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.showAtLocation(layout1, Gravity.LEFT | Gravity.BOTTOM, 0, 0);
			}
		});
		layout3.setOnClickListener(new OnClickListener() {
			// Sends the current title to the editor; the new text comes back under request code
			// 2002.
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserHomeEditActivity.this,
						EditMainActivity.class);
				intent.putExtra("MainName", title_Text.getText().toString()
						+ "");
				startActivityForResult(intent, 2002);
			}
		});
		layout4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first tap loads the addresses, and AddressTask opens the wheel popup only if
				// loading succeeds. Later taps reuse the loaded list.
				if (list_province.size() == 0) {
					new AddressTask().execute();
				} else {
					mpopupWindow.showAtLocation(layout1, Gravity.LEFT | Gravity.BOTTOM, 0, 0);
				}
			}
		});
		layout5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the current signature to the editor; the new text comes back under request
				// code 2003.
				Intent intent = new Intent(UserHomeEditActivity.this,
						EditNameActivity.class);
				intent.putExtra("PersonalName", autograph_Text.getText()
						.toString() + "");
				startActivityForResult(intent, 2003);
			}
		});
		takeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				doTakePhoto();
			}
		});
		fromButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				doPickPhotoFromGallery();
			}
		});
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
		from = findViewById(R.id.tv_address);
		title_Text = findViewById(R.id.tv_main_name);
		autograph_Text = findViewById(R.id.tv_personal_name);
		// The "user_detail" value is either the string "false" or "null", or a Map. The address
		// text is set only in the Map case. A page_title of "null" falls back to the default
		// title, and a user_sign of "null" becomes empty text.
		if (UserHomeActivity.map != null) {
			if (UserHomeActivity.map.get("user_detail").equals("false")
					|| UserHomeActivity.map.get("user_detail").equals("null")) {
				title_Text.setText("个人主页");// 用户主页标题
			} else {
				if (((Map) UserHomeActivity.map.get("user_detail")).get(
						"page_title").equals("null")) {
					title_Text.setText("个人主页");
				} else {
					title_Text.setText((String) ((Map) UserHomeActivity.map
							.get("user_detail")).get("page_title"));
				}
				from.setText(((Map) UserHomeActivity.map.get("user_detail"))
						.get("from") + "");
			}
			if (!UserHomeActivity.map.get("user_sign").equals("null")) {
				autograph_Text.setText((String) UserHomeActivity.map
						.get("user_sign"));
			} else {
				autograph_Text.setText("");
			}
			userpic_s = (ImageView) findViewById(R.id.iv_icon);
			// The sex id is stored on AsyncImageLoader before the avatar loads, and female_50
			// shows until the 150x150 image arrives.
			AsyncImageLoader.user_sex_id = UserHomeActivity.map
					.get("user_sex_id").toString();
			urlString = image1.getRightImage(UserHomeActivity.map.get(
					"avatar_id").toString(), "c150x150");
			new CallbackImpl(userpic_s, false);
			AppContext.mImageWorker.defaultImage(R.drawable.female_50)
					.loadImage(urlString, userpic_s, ScaleType.FIT_XY);
		}
		// 主线程Handler
		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				pDialog.dismiss();
				thread = null;
				switch (msg.what) {
				case 100:
					userpic_s.setImageBitmap(bm);// 设置上传的图片
					break;
				case 200:
					Toast.makeText(UserHomeEditActivity.this, (String) msg.obj,
							Toast.LENGTH_SHORT).show();
					break;
				case 300:
					// A "可选升级" error gets the optional-upgrade dialog; any other value gets the
					// forced one.
					if (jsonMap.get("error").equals("可选升级")) {
						baseAPI.chooseDialog(jsonMap);
					} else {
						baseAPI.forceDialog(jsonMap);
					}
					break;
				case 400:
					Toast.makeText(UserHomeEditActivity.this, "连接错误",
							Toast.LENGTH_SHORT).show();
					break;
				case 1:
					finish();
					break;
				}
			}
		};
		// User is given this handler, so messages it sends are handled by the switch above.
		user = new User(this, handler);
		upLoad = new Upload();
		baseAPI = new BaseAPI(UserHomeEditActivity.this);
	}

	/**
	 * Builds a two-choice dialog: choice 0 opens the camera only when external storage is mounted
	 * and otherwise shows a toast, and choice 1 opens the gallery.
	 */
	private void doPickPhotoAction() {
		final Context dialogContext = new ContextThemeWrapper(this,
				android.R.style.Theme_Light);
		String cancel = "返回";
		String[] choices;
		choices = new String[2];
		choices[0] = "拍照"; // 拍照
		choices[1] = "从相册中选择"; // 从相册中选择
		final ListAdapter adapter = new ArrayAdapter<String>(dialogContext,
				android.R.layout.simple_list_item_1, choices);
		final AlertDialog.Builder builder = new AlertDialog.Builder(
				dialogContext);
		builder.setTitle("选择照片");
		builder.setSingleChoiceItems(adapter, -1,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						switch (which) {
						case 0:
							if (Environment.getExternalStorageState().equals(
									Environment.MEDIA_MOUNTED)) {
								doTakePhoto();
							} else {
								Toast.makeText(UserHomeEditActivity.this,
										"没有SD卡", Toast.LENGTH_LONG).show();
							}
							break;
						case 1:
							doPickPhotoFromGallery();
							break;
						default:
							break;
						}
					}
				});
		builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	// 从相册拿照片
	private void doPickPhotoFromGallery() {
		// choose is set before launching the picker, and the result arrives under request code
		// 2001.
		choose = 2;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		startActivityForResult(intent, 2001);
	}

	private void doTakePhoto() {
		// The camera writes its full-size image to photoUrl through EXTRA_OUTPUT. The file is
		// created first if it is missing, and a failure to create it is ignored.
		choose = 1;
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		photoUrl = Environment.getExternalStorageDirectory() + "/TTT123.jpg";
		File mPhotoFile = new File(photoUrl);
		if (!mPhotoFile.exists()) {
			try {
				mPhotoFile.createNewFile();
			} catch (IOException e) {
			}
		}
		Uri uri = Uri.fromFile(mPhotoFile);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(intent, 2000);
	}

	private void changePhotofromTake() {
		// Copies the camera file to /brilazo/user.jpg, the single file run() uploads.
		ImageTools.saveBefore(
				photoUrl,
				Environment.getExternalStorageDirectory()
						+ "/brilazo/user.jpg");
	}

	private void changePhotofromGallery(Intent data) {
		Uri uri = data.getData();
		String s = uri.getScheme();
		// A file URI gives the path directly, and a content URI is resolved through its DATA
		// column. Any other scheme leaves picPath at its previous value.
		if (s.equalsIgnoreCase("file")) {
			picPath = uri.getPath();
		} else if (s.equalsIgnoreCase("content")) {
			Cursor cursor = getContentResolver().query(uri,
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			cursor.moveToFirst();
			picPath = cursor.getString(cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
		}
		ImageTools.saveBefore(picPath, Environment
				.getExternalStorageDirectory() + "/brilazo/user.jpg");
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// choose and photoUrl are kept across recreation because the activity can be destroyed
		// while the camera or gallery is in front. run() would then lose track of which source the
		// picture came from, and where the camera wrote it.
		state.putInt("choose", choose);
		state.putString("photoUrl", photoUrl);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed result does nothing, so no dialog or upload thread is started.
		if (resultCode != RESULT_OK)
			return;
		switch (requestCode) {
		case 2000:
			// Unlike the gallery case, the camera case starts the upload without a network check,
			// and the copy to user.jpg happens inside run().
			if (!isFinishing()) {
				pDialog.show();
			}
			thread = new Thread(this);
			thread.start();
			break;
		case 2001:
			// The gallery path is resolved the same way as in changePhotofromGallery.
			this.data = data;
			Uri uri = data.getData();
			String s = uri.getScheme();
			if (s.equalsIgnoreCase("file")) {
				picPath = uri.getPath();
			} else if (s.equalsIgnoreCase("content")) {
				Cursor cursor = getContentResolver().query(uri,
						new String[] { MediaStore.Images.Media.DATA }, null, null, null);
				// The _data column of the content row is read as the file path.
				cursor.moveToFirst();
				picPath = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
			// The copy and the network check share one catch, so any exception from either shows
			// the photo-location toast and no upload starts.
			try {
				ImageTools.saveBefore(picPath, Environment
						.getExternalStorageDirectory()
						+ "/brilazo/user.jpg");
				if (Util.checkNetWork(this)) {
					pDialog.show();
					thread = new Thread(this);
					thread.start();
				} else {
					Internet.ToastInternet(this);
				}
			} catch (Exception e) {
				Toast.makeText(this, "照片位置错误", Toast.LENGTH_SHORT).show();
			}
			break;
		case 2002:
			// The returned title goes both to the static str_title and to the view.
			title_Text.setText(str_title = data.getExtras().getString(
					"title_Text"));
			break;
		case 2003:
			autograph_Text.setText(str_autograph = data.getExtras().getString(
					"autograph_text"));
			break;
		}
	}

	@Override
	public void run() {
		// A camera shot is copied into /brilazo/user.jpg here on the worker thread. A gallery pick
		// was already copied in onActivityResult, so only choose == 1 needs this step. The upload
		// below always reads user.jpg.
		if (choose == 1) {
			changePhotofromTake();
		}
		// Uploads user.jpg with the stored cookie. A null map posts 400. A "content" key means an
		// upgrade notice (300), and an "error" key posts its error_text (200).
		jsonMap = Upload.imageUpLoad("4", null, "c170x170", Environment
				.getExternalStorageDirectory()
				+ "/brilazo/user.jpg", Infor.getCookie());
		if (jsonMap != null) {
			if (jsonMap.containsKey("content")) {
				handler.sendEmptyMessage(300);
			} else if (jsonMap.containsKey("error")) {
				Message msg = new Message();
				msg.what = 200;
				msg.obj = (String) jsonMap.get("error_text");
				handler.sendMessage(msg);
			} else {
				// On success the image id is kept for sendUserInfo, and the server copy is
				// downloaded and rounded with radius 5. bm is read by the handler when it handles
				// code 100.
				image_id = (String) jsonMap.get("image_id");
				String image_path = (String) jsonMap.get("image_path");
				bm = ImageTools.getRoundedCornerBitmap(
						JSONParser.getImageBitmap(Infor.PIC_URL + image_path),
						5F);
				handler.sendEmptyMessage(100);
			}
		} else {
			handler.sendEmptyMessage(400);
		}
	}

	/**
	 * 用户信息提交
	 */
	public void sendUserInfo() {
		// The signature is trimmed but the title is sent as shown; the final true is passed
		// through to changeUserInfo.
		user.changeUserInfo(title_Text.getText().toString(), autograph_Text
				.getText().toString().trim(), image_id, provinceId, cityId,
				true);
	}

	/**
	 * 读取本地或从服务器获取地址列表，并解析到addressMap
	 */
	public void getAddressInfo(File file) {
		// A cached file is read 1024 chars at a time with the platform default charset. Otherwise
		// the list is fetched and written as UTF-8. Any exception is swallowed, and whatever str
		// holds then is parsed into addressMap.
		String str = "";
		Address address = new Address(this);
		try {
			if (file.exists()) { // 检测是否已经存在，存在则读入地址列表并解析
				InputStream in = new FileInputStream(file);
				InputStreamReader reader = new InputStreamReader(in);
				StringBuffer sb = new StringBuffer();
				char[] buffer = new char[1024];
				int len;
				while ((len = reader.read(buffer)) != -1) {
					sb.append(buffer, 0, len);
				}
				in.close();
				str = sb.toString();
			} else {// 从服务器请求并保存地址列表
				str = address.getAddressInfo();
				OutputStream out = new FileOutputStream(file);
				OutputStreamWriter osw = new OutputStreamWriter(out, "utf-8");
				osw.write(str);
				osw.close();
			}
		} catch (Exception e) {
		}
		addressMap = JSONParser.JSONStringParser(str);
	}

	/**
	 * Loads addresses off the main thread. onPostExecute opens the wheel popup on success and
	 * deletes the cache file on every failure result, so the next tap fetches it again.
	 */
	private class AddressTask extends AsyncTask {
		ProgressDialog pDialog = null;
		File file = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(UserHomeEditActivity.this);
			pDialog.setTitle("加载中");
			pDialog.setMessage("正在加载，请稍候");
			pDialog.show();
		}

		@Override
		protected Object doInBackground(Object... params) {
			file = new File(Environment.getExternalStorageDirectory()
					+ "/brilazo/address.txt");
			getAddressInfo(file);
			// A null addressMap is reported as "internet error", and a "content" key is treated as
			// an upgrade notice before any "error" key is checked.
			if (addressMap != null) {
				if (addressMap.containsKey("content")) {
					return "needUpdate";
				} else {
					if (addressMap.containsKey("error")) {
						return "error";
					} else {
						// Each top-level entry is a province map with "id", "state" and a "cities"
						// map whose entries hold "id" and "city". The wheel order follows the
						// parsed map's iteration order.
						for (Map.Entry<String, Object> p_entry : addressMap
								.entrySet()) {
							Map<String, Object> pMap = (Map<String, Object>) p_entry
									.getValue();
							Province province = new Province();
							List<City> list = new ArrayList<City>();
							province.setId((String) pMap.get("id"));
							province.setName((String) pMap.get("state"));
							Map<String, Object> cMap = (Map<String, Object>) pMap
									.get("cities");
							for (Map.Entry<String, Object> c_entry : cMap
									.entrySet()) {
								City c = new City();
								Map<String, Object> c_childMap = (Map<String, Object>) c_entry
										.getValue();
								c.setId((String) c_childMap.get("id"));
								c.setName((String) c_childMap.get("city"));
								list.add(c);
							}
							province.setList(list);
							list_province.add(province);
						}
						// Province names are padded with two spaces each side, like the city
						// names, and appended to the list the province adapter already wraps.
						for (int i = 0; i < list_province.size(); i++) {
							String str = "  "
									+ list_province.get(i).getName() + "  ";
							provinceName.add(str);
						}
						return "ok";
					}
				}
			} else {
				return "internet error";
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			// Only "ok" opens the wheel popup. Each other result shows a message or dialog and
			// then removes the cached file.
			if (result.equals("ok")) {
				// The province wheel starts on the first province; its cities fill the city wheel.
				provinceView.notifyChangingListeners(0, 0);
				mpopupWindow.showAtLocation(layout1, Gravity.LEFT | Gravity.BOTTOM, 0, 0);
			} else if (result.equals("error")) {
				Toast.makeText(UserHomeEditActivity.this,
						(String) addressMap.get("error_text"),
						Toast.LENGTH_SHORT).show();
				if (file.exists()) {
					file.delete();
				}
			} else if (result.equals("internet error")) {
				Toast.makeText(UserHomeEditActivity.this, "连接错误",
						Toast.LENGTH_SHORT).show();
				if (file.exists()) {
					file.delete();
				}
			} else if (result.equals("needUpdate")) {
				if (addressMap.get("error").equals("可选升级")) {
					baseAPI.chooseDialog(addressMap);
				} else {
					baseAPI.forceDialog(addressMap);
				}
				if (file.exists()) {
					file.delete();
				}
			}
			// The loading dialog is dismissed on every result.
			pDialog.dismiss();
		}

	}
}
