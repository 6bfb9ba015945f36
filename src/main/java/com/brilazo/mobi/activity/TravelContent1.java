/*
 * Shows one travel journal in a WebView: it loads the chapter list and the first page, lets the
 * reader page forward by pulling up at the bottom, jump between chapters, change text size, share,
 * favourite and download the whole journal for offline reading. Each page is read from a cached
 * JSON file under external storage, or fetched from the server and written to that file. The
 * parsed result goes into the shared `travel` field, is turned into HTML and is appended to `sb`.
 * The background tasks and threads report back through string status codes or through messages to
 * `handler`, which runs on the UI thread. The download progress dialog is driven by a one-second
 * ticker thread that runs while `flag` stays true.
 */
package com.brilazo.mobi.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebSettings.TextSize;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.brilazo.Information.DateFormat;
import com.brilazo.Information.Infor;
import com.brilazo.collection.BaseAPI;
import com.brilazo.collection.Image;
import com.brilazo.collection.NetUtil;
import com.brilazo.collection.StringUtils;
import com.brilazo.common.image.ImageLoader;
import com.brilazo.common.image.Util;
import com.brilazo.mobi.AppContext;
import com.brilazo.mobi.R;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 游记1
 */
public class TravelContent1 extends BaseActivity implements OnClickListener,
		OnTouchListener {

	/**
	 * Static, so it is shared by every instance of this activity; each `initActivity` call
	 * reassigns it.
	 */
	static RelativeLayout travel_tool_layout;
	/**
	 * Message codes for `handler`: FAVOURITE=1, LOAD_DATA=2, GET_IMAGE_NUM=5, DOWNLOAD=40, plus
	 * the literal 1992 used by `checkHeight`. They must stay distinct because they share one
	 * switch.
	 */
	private static final int GET_IMAGE_NUM = 5;
	private final int FAVOURITE = 1;
	WebView webView;
	/**
	 * The HTML of every page of the current chapter shown so far, in order. `LoadChapterTask`
	 * empties it, each loaded page appends to it, and the text-size buttons reload it whole.
	 */
	StringBuffer sb = new StringBuffer();
	TextView title, belong, time, commentNum, favNum;
	ImageView userPic, iv_back;
	TextView userName, userSign;
	CheckBox paragraphImageView;
	RadioButton bigImageView, smallImageView, downloadImageView,
			commentImageView;
	Image image;
	/**
	 * The most recently parsed page. Every load task overwrites it from a background thread, and
	 * the UI callbacks read it afterwards.
	 */
	com.brilazo.beans.TravelContent travel;
	String review_id, favString, commentString;
	String review_ids, favStrings, commentStrings, contents;
	ProgressDialog pdialog;
	int windowWidth;
	RelativeLayout userLayout;
	PopupWindow popupWindow;
	RelativeLayout footer;
	TextView travel_footer_textview;
	ProgressBar travel_footer_progressbar;
	ScrollView scrollView;
	LinearLayout layout;
	float mLastY;
	/**
	 * Set by the pull-up gesture once the footer has been dragged. Releasing the finger while it
	 * is set starts `LoadPageTask`, and that task clears it when it finishes.
	 */
	boolean load = false;
	BaseAPI baseAPI;
	/**
	 * Cleared by the back key on the download dialog; `DownloadTask` checks it after each image
	 * and stops.
	 */
	boolean running = true;
	List<String> chapterName = new ArrayList<String>();
	List<Integer> chapterId = new ArrayList<Integer>();
	/**
	 * `chapter_id` is the chapter whose pages are on screen. `chapterId` and `chapterName` hold
	 * the chapters in server order, index for index.
	 */
	int chapter_count;
	int chapter_id;
	String htmlString;
	Handler myHandler = new Handler();
	public final int LOAD_DATA = 2;
	int total = 0;
	int length;
	String shareImageUrl;
	private RelativeLayout reviewGuide;
	/**
	 * Keeps the one-second download ticker thread looping; cleared when the download ends or is
	 * cancelled.
	 */
	boolean flag = true;

	/**
	 * 批量下载游记所需变量
	 */
	ProgressDialog pDialog;
	final int DOWNLOAD = 40;
	DownloadTask downLoadTask;
	/**
	 * Expected number of image downloads, as set by GET_IMAGE_NUM; 0 means the count is not known
	 * yet.
	 */
	int imageNum = 0;// 图片总数
	/**
	 * Grows by 2 per image, because each image downloads both a small and a big file.
	 */
	int downLoadedImage = 0; // 已下载图片
	boolean cancelDownLoad = false; // 取消下载标识

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActivity();
	}

	/**
	 * The custom title feature must be requested before `setContentView`, and `setFeatureInt` only
	 * after it. `requestWindowFeature` after the content is set throws.
	 */
	public void initActivity() {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.travelcontent);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title);
		windowWidth = getWindowManager().getDefaultDisplay().getWidth();
		// 获取activity传递来的信息
		review_id = getIntent().getStringExtra("review_id");
		review_ids = getIntent().getStringExtra("review");
		favString = getIntent().getStringExtra("favNum");
		favStrings = getIntent().getStringExtra("fav_count");
		commentString = getIntent().getStringExtra("commentNum");
		commentStrings = getIntent().getStringExtra("comment_count");
		// `content` and `contents` both take the "title" extra, so `contents` is non-null whenever
		// a title was passed.
		content = getIntent().getStringExtra("title");
		contents = getIntent().getStringExtra("title");
		url = getIntent().getStringExtra("url");
		// When the caller used the "review" set of keys, they replace the id and the favourite and
		// comment counts read just above.
		if (review_ids != null) {
			review_id = review_ids;
			favString = favStrings;
			commentString = commentStrings;
		}

		belong1 = getIntent().getStringExtra("belong");

		Button left_Button = (Button) findViewById(R.id.left_button);
		TextView title_Text = (TextView) findViewById(R.id.title_text);
		Button right_Button = (Button) findViewById(R.id.right_button);
		shareImageUrl = getIntent().getStringExtra("share_image_url");
		left_Button.setText("返回");
		title_Text.setText("游记内容");
		left_Button.setOnClickListener(this);
		right_Button.setOnClickListener(this);

		iv_back = (ImageView) findViewById(R.id.iv_back);
		title = (TextView) findViewById(R.id.tv_travel_topic);
		belong = (TextView) findViewById(R.id.tv_travel_belong);
		time = (TextView) findViewById(R.id.tv_travel_time);
		commentNum = (TextView) findViewById(R.id.tv_commentNum);
		favNum = (TextView) findViewById(R.id.tv_favNum);
		userPic = (ImageView) findViewById(R.id.travel_user_img);
		userName = (TextView) findViewById(R.id.travel_user_name);
		userSign = (TextView) findViewById(R.id.travel_user_autograph);
		userLayout = (RelativeLayout) findViewById(R.id.travel_user_layout);
		reviewGuide = (RelativeLayout) findViewById(R.id.review_chapter_guide);
		paragraphImageView = (CheckBox) findViewById(R.id.img_travel_paragraph);
		bigImageView = (RadioButton) findViewById(R.id.img_travel_big);
		smallImageView = (RadioButton) findViewById(R.id.img_travel_small);
		downloadImageView = (RadioButton) findViewById(R.id.img_travel_download);
		commentImageView = (RadioButton) findViewById(R.id.img_travel_comment);
		webView = (WebView) findViewById(R.id.wv_travel_content);
		scrollView = (ScrollView) findViewById(R.id.travel_scrollview);
		layout = (LinearLayout) findViewById(R.id.travel_layout);
		travel_tool_layout = (RelativeLayout) findViewById(R.id.travel_tool_layout);
		footer = (RelativeLayout) findViewById(R.id.footer);
		travel_footer_textview = (TextView) findViewById(R.id.travel_footer_hint_textview);
		travel_footer_progressbar = (ProgressBar) findViewById(R.id.travel_footer_progressbar);

		/*--------------------- 设置WebView显示属性 -------------------------*/
		webView.setBackgroundColor(0); // 设置背景透明
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY); // 滚动条风格
		webView.setWebViewClient(new MyWebViewClient()); // 设置Web视图
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN); // 适应内容大小
		settings.setSupportZoom(true); // 支持缩放
		settings.setBuiltInZoomControls(true); // 支持内置缩放控件
		settings.setPluginsEnabled(true);
		webView.getSettings().setDefaultTextEncodingName("utf-8");// 编码
		webView.getSettings().setLoadWithOverviewMode(true); // 自适应屏幕
		// From Jelly Bean on, pages loaded from file URLs may not read other files or other
		// origins through script.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			settings.setAllowFileAccessFromFileURLs(false);
			settings.setAllowUniversalAccessFromFileURLs(false);
		}

		// 设置caption webview调用的js中的变量
		JavaScriptInterface myJavaScriptInterface = new JavaScriptInterface(
				this);
		// before 4.2 a page's script could reach the app through the bridge by reflection
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			webView.addJavascriptInterface(myJavaScriptInterface, "MyContent");

		userLayout.setOnClickListener(this);
		smallImageView.setOnClickListener(this);
		smallImageView.setOnTouchListener(this);
		bigImageView.setOnClickListener(this);
		bigImageView.setOnTouchListener(this);
		scrollView.setOnTouchListener(this);
		paragraphImageView.setOnClickListener(this);
		commentImageView.setOnClickListener(this);
		commentImageView.setOnTouchListener(this);
		downloadImageView.setOnClickListener(this);
		downloadImageView.setOnTouchListener(this);
		userPic.setOnClickListener(this);

		baseAPI = new BaseAPI(this);
		image = new Image(this);
		travel = new com.brilazo.beans.TravelContent();
		running = true;
		// Starts the first load; `popupWindow` and the chapter lists stay empty until it succeeds.
		new TravelContentTask().execute();
		downLoadTask = new DownloadTask();
	}// end-initActivity

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		case R.id.right_button:
			// Without a login cookie the menu button opens the login screen instead of the
			// share/favourite dialog.
			if (Infor.getCookie().equals("")) {
				showLoginActivity();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// 对话框内的item点击事件
				builder.setItems(new String[] { "分享", "收藏" },
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Item 0 opens the share platform list; item 1 favourites the
								// journal.
								if (which != 1) {
									dialog.dismiss();
									AlertDialog.Builder weibobuilder = new AlertDialog.Builder(
											TravelContent1.this);
									String[] item = new String[] { "新浪微博",
											"腾讯微博", "微信好友", "微信朋友圈" };
									// Only the first two platform entries have names. Items 2 and
									// 3 go to WeChat through `sendWebUrl`, so
									// `platformName[which]` is reached only for 0 and 1.
									String[] platformName = new String[] {
											"SinaWeibo", "TencentWeibo" };
									int[] icons = new int[] {
											R.drawable.logo_sinaweibo,
											R.drawable.logo_tencentweibo,
											R.drawable.logo_wechat,
											R.drawable.logo_wechat_friends };

									ArrayList<Map<String, Object>> arrayList = new ArrayList<Map<String, Object>>();
									for (int i = 0; i < item.length; i++) {
										Map<String, Object> obj = new HashMap<String, Object>();
										obj.put("name", item[i]);
										obj.put("ico", icons[i]);
										arrayList.add(obj);
									}

									weibobuilder.setAdapter(
											new SimpleAdapter(
													TravelContent1.this,
													arrayList,
													R.layout.share_item,
													new String[] { "name",
															"ico" }, new int[] {
															R.id.name, R.id.pic }),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													Intent intent = new Intent();
													intent.setClass(
															TravelContent1.this,
															WeiboShareActivity.class);

													// With a passed title, the share uses it and the
													// review image from the server. Otherwise it uses
													// the title on screen and the image URL the caller
													// passed.
													if (contents != null) {
														content = contents;
														String review_image = travel
																.getReview_image();
														intent.putExtra(
																"share_image",
																Infor.PIC_URL
																		+ review_image);
													} else {
														content = title.getText().toString();
														intent.putExtra(
																"share_image",
																shareImageUrl);
													}
													intent.putExtra(
															"share_url",
															Infor.PIC_URL
																	+ "/review/"
																	+ review_id);
													// Titles of 96 chars or more are cut to 93 chars
													// plus "...", so the quoted part never exceeds 96
													// chars; a 120-char title becomes 93 + 3 = 96.
													intent.putExtra(
															"share_text",
															"我在#漫游#发现了一篇非常好的游记，图文并茂，推荐大家看一下！“"
																	+ (content
																			.length() < 96 ? content
																			: content
																					.substring(
																							0,
																							93)
																							+ "...")
																	+ "” ");

													if (which == 2) {
														sendWebUrl(
																content,
																intent.getStringExtra("share_text"),
																false);
													} else if (which == 3) {
														sendWebUrl(
																content,
																intent.getStringExtra("share_text"),
																true);
													} else {
														intent.putExtra(
																"weibo_name",
																platformName[which]);
														startActivity(intent);
													}
												}
											});
									weibobuilder.show();
								} else {
									FavTravel(review_id);
								}
							}
						});
				builder.show();
			}
			break;
		case R.id.travel_user_img:
			// Tapping your own avatar opens tab 4 of `MainActivity`; any other user opens their
			// profile, and an unparsable id is passed as -1.
			if (travel.getUserid().equals(Infor.getUser_id())) {
				Intent intent = new Intent();
				intent.setClass(TravelContent1.this, MainActivity.class);
				intent.putExtra("activity_selected_id", 4);
				startActivity(intent);
			} else {
				Intent intent = new Intent();
				intent.setClass(TravelContent1.this, OtherUserActivity.class);
				intent.putExtra("userId",
						StringUtils.toInt(travel.getUserid(), -1));
				intent.putExtra("userName", travel.getUsername());
				intent.putExtra("followme", true);
				startActivity(intent);
			}
			break;
		case R.id.img_travel_paragraph:
			reviewGuide.setVisibility(View.GONE);
			// `popupWindow` is built only after the first load succeeds, so before that the
			// chapter button does nothing.
			if (popupWindow != null) {
				popupWindow.showAtLocation(webView, Gravity.BOTTOM
						| Gravity.LEFT, 10, paragraphImageView.getHeight());
			}
			break;
		case R.id.img_travel_small:
			webView.getHeight();
			// The two size buttons step through SMALLER, NORMAL and LARGER. Small drops LARGER to
			// NORMAL and anything else to SMALLER; big lifts SMALLER to NORMAL and anything else
			// to LARGER. The page is then reloaded from `sb` so every loaded page takes the new
			// size.
			if (webView.getSettings().getTextSize()
					.equals(TextSize.LARGER)) {
				webView.getSettings()
						.setTextSize(TextSize.NORMAL);
				webView.loadDataWithBaseURL(
						"file:///mnt/sdcard/brilazo/", sb.toString(),
						"text/html", "utf-8", null);

			} else {
				webView.getSettings()
						.setTextSize(TextSize.SMALLER);

				webView.loadDataWithBaseURL(
						"file:///mnt/sdcard/brilazo/", sb.toString(),
						"text/html", "utf-8", null);
				Log.i("xiao", "sb-----" + sb.length());
			}
			break;
		case R.id.img_travel_big:
			webView.getHeight();

			if (webView.getSettings().getTextSize()
					.equals(TextSize.SMALLER)) {
				webView.getSettings()
						.setTextSize(TextSize.NORMAL);
				webView.loadDataWithBaseURL(
						"file:///mnt/sdcard/brilazo/", sb.toString(),
						"text/html", "utf-8", null);
			} else {
				webView.getSettings()
						.setTextSize(TextSize.LARGER);
				webView.loadDataWithBaseURL(
						"file:///mnt/sdcard/brilazo/", sb.toString(),
						"text/html", "utf-8", null);
			}
			break;
		case R.id.img_travel_download:
			new AlertDialog.Builder(this)
					.setTitle("下载游记")
					.setMessage("建议您在WiFi环境中下载游记，下载完成后，即可离线阅读")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// Resets the cancel flags before starting a new download. The
									// ticker thread then posts DOWNLOAD every second until `flag`
									// goes false in `onPostExecute` or in the back-key listener.
									flag = true;
									running = true;
									cancelDownLoad = false;
									downLoadedImage = 0;
									new DownloadTask().execute();
									new Thread() {
										public void run() {
											while (flag) {
												try {
													sleep(1000);
													Message message = new Message();
													message.what = DOWNLOAD;
													handler.sendMessage(message);
												} catch (InterruptedException e) {
													e.printStackTrace();
												}
											}
										};

									}.start();

								}
							})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
			break;
		case R.id.img_travel_comment:
			if (Infor.getCookie().equals("")) {
				showLoginActivity();
			} else {
				Intent intent = new Intent(this, TravelComment3.class);
				intent.putExtra("review_id", review_id);
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 调用微信API分享网页到微信
	 * 
	 * @param title
	 *            标题
	 * @param descript
	 *            描述
	 * @param toFriends
	 *            true:朋友圈/false:好友
	 */
	private void sendWebUrl(String title, String descript, boolean toFriends) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = Infor.PIC_URL + "/review/" + review_id;

		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = descript;
		// The thumbnail is read from the image cache file for the "share_image_url" extra and
		// sampled down to about 100x100 px before being packed into the message.
		Bitmap thumb = ImageLoader.decodeSampledBitmapFromFile(Util
				.createFilePath(AppContext.mImageWorker.cacheDir,
						getIntent().getStringExtra("share_image_url")), 100,
				100);
		msg.thumbData = Util.bmpToByteArray(thumb, true);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		// `toFriends` true posts to the WeChat timeline; false sends to a single chat session.
		req.scene = toFriends ? SendMessageToWX.Req.WXSceneTimeline
				: SendMessageToWX.Req.WXSceneSession;
		IWXAPI api = WXAPIFactory.createWXAPI(this,
				"YOUR_WECHAT_APP_ID", false);
		api.registerApp("YOUR_WECHAT_APP_ID");
		api.sendReq(req);
	}

	/**
	 * Makes a transaction id unique per request by adding the current time in milliseconds, e.g.
	 * "webpage" followed by the millisecond digits; a null type gives the digits alone.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	/**
	 * 当activity回到前台
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Re-checked on every resume so the label follows a login made in another activity: "登录"
		// when logged out, a dot menu otherwise.
		if (Infor.getCookie().equals("")) {
			((Button) findViewById(R.id.right_button)).setText("登录");
		} else {
			((Button) findViewById(R.id.right_button)).setText("●●●");
			((Button) findViewById(R.id.right_button)).setTextSize(10);
		}
		Log.i("xiao", "--------------------------------------------------onresume()");
	}

	String content;
	String url;
	/**
	 * Runs on the UI thread and receives the results of the worker threads through the message
	 * codes declared above.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case FAVOURITE:
				// Only the two known server messages show a toast; any other favourite result
				// passes silently.
				if (msg.obj.equals("收藏成功")) {
					Toast.makeText(TravelContent1.this, "收藏成功", Toast.LENGTH_SHORT).show();
				} else if (msg.obj.equals("您已收藏过该游记，请勿重复收藏")) {
					Toast.makeText(TravelContent1.this, "您已收藏过该游记，请勿重复收藏", Toast.LENGTH_SHORT)
							.show();
				}
				break;
			case LOAD_DATA:
				// Expects `pdialog` to have been created by `showDialog` first, or the dismiss
				// fails.
				travel = (com.brilazo.beans.TravelContent) msg.obj;
				Log.i("xiao", "travel++" + travel.getAddtime());
				pdialog.dismiss();
				break;
			case 1992:
				checkHeight();
				break;
			case GET_IMAGE_NUM:
				// The count posted by `getImageNum` is already doubled; this keeps it minus 1 as
				// the divisor for the progress percentage.
				imageNum = (Integer) msg.obj - 1;
				Log.i("xiao", "imageNum:" + imageNum);
				downLoadedImage = 0;
				cancelDownLoad = false;
				break;
			case DOWNLOAD:
				Log.i("xiao", "iamge:" + imageNum);
				if (imageNum != 0) {
					// Percentage of image files done. With 10 images the posted count is 20 and
					// `imageNum` is 19; after 5 images `downLoadedImage` is 10, so 10*100/19 = 52.
					// Values at or above the dialog max are pinned to 100.
					long dangqian = downLoadedImage * 100 / imageNum;
					pDialog.setProgress((int) dangqian);
					int max = pDialog.getMax();
					if (dangqian >= max) {
						pDialog.setProgress(100);
					}
				} else {
					// While the total is unknown, every tick starts another counting thread, until
					// GET_IMAGE_NUM sets a non-zero count.
					getImageNum();
				}
				break;
			}
		}
	};

	/**
	 * 收藏游记
	 * 
	 * @param id
	 *            游记id
	 */
	private void FavTravel(final String id) {
		// `NetUtil.FavouriteTravel` does network work, so it runs off the UI thread and its result
		// string comes back as a FAVOURITE message.
		new Thread() {
			@Override
			public void run() {
				Message message = new Message();
				message.obj = NetUtil.FavouriteTravel(id);
				message.what = FAVOURITE;
				handler.sendMessage(message);
			}
		}.start();

	}

	/**
	 * Listen to WebView refresh
	 * 
	 * @param v
	 *            view
	 * @param event
	 *            MotionEvent
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.travel_scrollview:
			if ((event.getAction() == MotionEvent.ACTION_MOVE)) {
				// `deltaY` is the finger movement since the last event, negative when moving up;
				// `mLastY` is reset on ACTION_DOWN so each new gesture starts from zero.
				float deltaY = event.getRawY() - mLastY;
				mLastY = event.getRawY();
				// Only at the bottom of the content and while dragging up does the footer grow: a
				// deltaY of -12 adds 12 px to its bottom margin.
				if ((scrollView.getScrollY() >= layout.getHeight()
						- scrollView.getHeight()) && (deltaY < 0)) {
					footer.setVisibility(View.VISIBLE);
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) footer
							.getLayoutParams();
					lp.bottomMargin -= deltaY;
					footer.setLayoutParams(lp);
					load = true;
				}
			}
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mLastY = event.getRawY();
			}

			if ((event.getAction() == MotionEvent.ACTION_UP) && load) {
				travel_footer_textview.setVisibility(View.INVISIBLE);
				travel_footer_progressbar.setVisibility(View.VISIBLE);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) footer
						.getLayoutParams();
				// On release the footer shrinks to a fixed margin of the progress bar height /
				// 1.8. Scrolling stays disabled until `LoadPageTask` finishes and re-enables it.
				lp.bottomMargin = (int) (travel_footer_progressbar.getHeight() / 1.8F);
				footer.setLayoutParams(lp);
				scrollView.setEnabled(false);
				new LoadPageTask().execute();
			}
			break;
		case R.id.wv_travel_content:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// While a finger is on the WebView, the scroll view may not steal the gesture; on
				// release it may again.
				scrollView.requestDisallowInterceptTouchEvent(false);
			} else {
				scrollView.requestDisallowInterceptTouchEvent(true);
			}
			break;
		}
		// Returning false lets the touched views still handle every event themselves.
		return false;
	}

	/**
	 * get travel content from cache, or from the server when not cached
	 * 
	 * @param review_id
	 * @param chapter_id
	 * @param page_num
	 * @param file
	 *            cache file
	 */
	public void getTravelContent(String review_id, String chapter_id,
			String page_num, File file) {
		Log.i("xiao", "走这了");
		// Any exception during the read, fetch or write leaves `result` as it was, at worst "",
		// and it is still parsed below.
		String result = "";
		try {
			Log.i("result", String.valueOf(file.exists()) + review_id);
			// A cache hit reads the whole file in 1 KB chunks and never touches the network.
			if (file.exists()) {
				InputStream in = new FileInputStream(file);
				InputStreamReader reader = new InputStreamReader(in);
				StringBuffer sb = new StringBuffer();
				char[] buffer = new char[1024];
				int count;
				while ((count = reader.read(buffer)) != -1) {
					sb.append(buffer, 0, count);
				}
				in.close();
				result = sb.toString();
			} else {
				result = NetUtil
						.getString(NetUtil
								.getTravelUrl("review/get", review_id,
										chapter_id, page_num)); //request server
				// Rewrites the JSON-escaped absolute site prefix of every URL into a bare escaped
				// slash. The image paths become relative and resolve against the file base URL
				// that the WebView pages are loaded with.
				result = result.replaceAll("http:\\\\/\\\\/manyou.mobi\\\\",
						"\\\\");
				Log.i("result", "result+++++++++++++" + result);
				// The raw response is cached before anyone knows whether it is valid. The load
				// tasks delete the file again on error, update or connection failure, so a bad
				// reply is not reused.
				OutputStream out = new FileOutputStream(file); //cache
				OutputStreamWriter osw = new OutputStreamWriter(out, "utf-8");
				osw.write(result);
				osw.close();
			}
		} catch (Exception e) {
		}
		Log.i("result", "===" + result);
		// Always overwrites the shared `travel` field, whichever source `result` came from.
		travel = NetUtil.getTravel(result, true);
	}

	String belong1;
	List<com.brilazo.beans.TravelContent> list;

	/**
	 * Appends to `list`, which must be assigned before this is called.
	 */
	public void getList(String page_num) {
		com.brilazo.beans.TravelContent travel = new com.brilazo.beans.TravelContent();
		travel = NetUtil.getTravel(NetUtil.getTravelUrl("review/get",
				review_id, null, page_num), false);
		list.add(travel);
	}

	public void getData(String page_num) {
		travel = NetUtil.getTravel(NetUtil.getTravelUrl("review/get", review_id,
				null, page_num), false);
	}

	/**
	 * 显示等待网络连接的Dialog
	 */
	public void showDialog() {
		pdialog = new ProgressDialog(this);
		pdialog.setTitle("加载中");
		pdialog.setMessage("数据加载中，请稍候");
		pdialog.show();
	}

	/**
	 * 保存图片
	 * 
	 * @param bm
	 *            Bitmap
	 * @param fileName
	 *            文件名
	 * @param path
	 *            文件夹路径
	 * @throws IOException
	 */
	public void saveFile(Bitmap bm, String fileName, String path)
			throws IOException {
		// `mkdir` creates only the last directory level. `path` must end with a separator because
		// the file name is simply appended to it.
		File dirFile = new File(path);
		if (!dirFile.exists()) {
			dirFile.mkdir();
		}
		File myCaptureFile = new File(path + fileName);
		BufferedOutputStream bos = new BufferedOutputStream(
				new FileOutputStream(myCaptureFile));
		// Always stored as JPEG at quality 80, whatever the file name says.
		bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
		bos.flush();
		bos.close();
	}

	/**
	 * 下载文件
	 * 
	 * @param path
	 * @param filename
	 * @param url
	 */
	public void downloadFile(String path, String filename, String url) {
		// Same path rule as `saveFile`: one directory level is created and `path` must end with a
		// separator. An existing file of the same name is overwritten, and any failure is only
		// logged.
		File dirfile = new File(path);
		if (!dirfile.exists()) {
			dirfile.mkdir();
		}
		try {
			// 构造URL
			URL urlstring = new URL(url);
			// 打开连接
			URLConnection con = urlstring.openConnection();
			// 输入流
			InputStream is = con.getInputStream();
			// Kept in the `length` field; `URLConnection` gives -1 when the server sends no
			// length.
			length = con.getContentLength();
			// 1K的数据缓冲
			byte[] b = new byte[1024];
			// 读取到的数据长度
			int len;
			// 输出的文件流
			Log.i("pic", "-----------" + path + filename + "=================="
					+ path);
			OutputStream os = new FileOutputStream(path + filename);
			// 开始读取
			while ((len = is.read(b)) != -1) {
				os.write(b, 0, len);
			}
			// 完毕，关闭所有链接
			os.flush();
			os.close();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void checkHeight() {
		// The WebView reports height 0 until the page has laid out, so this polls every 100 ms
		// through message 1992. It then fixes the WebView height to the content height so the
		// outer ScrollView does all the scrolling.
		if (webView.getContentHeight() == 0) {
			handler.sendEmptyMessageDelayed(1992, 100);
		} else {
			handler.post(new Runnable() {
				public void run() {
					Log.i("xiao", "---");
					getWindowManager().getDefaultDisplay();
					webView.setLayoutParams(new LayoutParams(
							LayoutParams.FILL_PARENT, webView
									.getContentHeight()));
					Log.i("xiao", "设置过了");
				}
			});
		}
	}

	/**
	 * Fetches the first page of every chapter and sums the images `HtmlParse` finds in each. The
	 * total is doubled, one small and one big file per image, and posted as GET_IMAGE_NUM.
	 */
	public void getImageNum() {
		new Thread() {
			com.brilazo.beans.TravelContent travels = null;
			int imageCount = 0;

			public void run() {
				for (int i = 0; i < chapterId.size(); i++) {
					travels = NetUtil.getTravel(NetUtil.getTravelUrl(
							"review/get", review_id, chapterId.get(i) + "",
							null), false);
					imageCount += HtmlParse.getImageNum(travels
							.getChapter_page());
				}
				Message message = new Message();
				message.what = GET_IMAGE_NUM;
				message.obj = imageCount * 2;
				handler.sendMessage(message);
			}
		}.start();
	}

	/**
	 * Downloads the whole journal in one request: pages as JSON files and each image twice. It
	 * feeds the progress counters and stops early when `running` goes false.
	 */
	class DownloadTask extends AsyncTask<Object, Void, Object> {
		File chapter_dir = null;
		JSONObject object = null;
		String result = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(TravelContent1.this);
			pDialog.setTitle("下载中");
			pDialog.setMessage("正在下载，请稍候");
			pDialog.setProgress(0);
			pDialog.setMax(100);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.show();
			// The key listener lets the back key cancel the download while the dialog is shown.
			pDialog.setOnKeyListener(new ProgressDialogKeyListener());
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				result = NetUtil.getString(Infor.URL + "review/review_down"
						+ "?_client_id=" + Infor.client_id + "&_version="
						+ Infor.version + "&review_id=" + review_id);
				if (!result.equals("")) {
					object = new JSONObject(result);
					// A "content" key marks a required or optional app update; an "error" key
					// marks a server error; otherwise "chapter" maps chapter ids to objects keyed
					// by page number.
					if (object.has("content")) {
						return "needUpdate";
					} else if (!object.has("error")) {
						JSONObject chapterObject = object
								.getJSONObject("chapter");
						JSONArray array = chapterObject.names();
						int[] chapter = new int[array.length()];
						for (int i = 0; i < array.length(); i++) {
							chapter[i] = array.getInt(i);
						}
						// JSON object names come in no fixed order, so chapter ids and page
						// numbers are sorted numerically to download chapter 1 before chapter 2,
						// and so on.
						Arrays.sort(chapter); // 给章节id排序放置乱序

						// 一章节一章节的下载
						int i;
						for (i = 0; i < array.length(); i++) {
							chapter_dir = new File(Environment
									.getExternalStorageDirectory()
									+ "/brilazo/review/"
									+ review_id
									+ "/"
									+ chapter[i]);
							if (!chapter_dir.exists()) {
								chapter_dir.mkdirs();
							}
							JSONObject pageObject = chapterObject
									.getJSONObject(chapter[i] + "");
							// 获取这章页数的json
							JSONArray page = pageObject.names();
							int[] pagearray = new int[page.length()];
							for (int w = 0; w < page.length(); w++) {
								pagearray[w] = page.getInt(w);
							}
							Arrays.sort(pagearray);// 给页数排序
							for (int j = 0; j < page.length(); j++) {
								String s = pageObject.getJSONObject(
										pagearray[j] + "").getString(
										"chapter_page");
								File file = new File(chapter_dir
										.getAbsolutePath()
										+ "/"
										+ pagearray[j]
										+ ".html");
								int k;
								// Small images go into the shared `/brilazo/` folder under their
								// last path segment; big images go into the chapter folder. The
								// WebView base URL and the offline picture lookup in
								// `JavaScriptInterface` expect these places.
								for (k = 0; k < HtmlParse.getImageNum(s); k++) {
									downloadFile(
											Environment
													.getExternalStorageDirectory()
													+ "/brilazo/",
											HtmlParse
													.getImageSrc(s, travel)
													.get(k)
													.substring(
															HtmlParse
																	.getImageSrc(
																			s,
																			travel)
																	.get(k)
																	.lastIndexOf(
																			"/") + 1),
											HtmlParse.getImageSrc(s, travel)
													.get(k));
									// 大图
									Log.i("pic",
											"开始下载大图"
													+ StringUtils
															.reverse(StringUtils
																	.interception_last(HtmlParse
																			.getImageSrc(
																					s,
																					travel)
																			.get(k))));
									downloadFile(chapter_dir
											.getAbsolutePath()
											+ "/",
											StringUtils
													.reverse(StringUtils
															.interception_last(HtmlParse
																	.getBigImageSrc(s)
																	.get(k))),
											HtmlParse.getBigImageSrc(s)
													.get(k));
									Log.i("src", HtmlParse.getBigImageSrc(s)
											.get(k)
											+ "");

									downLoadedImage = downLoadedImage + 2;

									// Checked after each image, so a cancel takes effect once the
									// current pair of files is written; the task then reports "ok"
									// and `onPostExecute` tells a cancel apart by
									// `cancelDownLoad`.
									if (!running) {
										Log.i("html",
												"-------------------------");
										return "ok";
									}
								}
								// Each page is saved as `<page>.html`, the same name
								// `LoadPageTask` and `LoadChapterTask` look for, so a downloaded
								// journal opens offline; existing files are kept.
								if (!file.exists()) {
									OutputStream out = new FileOutputStream(
											file);
									OutputStreamWriter osw = new OutputStreamWriter(
											out, "utf-8");
									osw.write(pageObject.getJSONObject(
											pagearray[j] + "").toString());
									osw.close();
								}
							}
						}
						return "ok";
					} else {
						return "error";
					}
				} else {
					return "internet error";
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "internet error";
			}
		}

		@Override
		protected void onPostExecute(Object status) {
			if (status.equals("ok")) {
				if (cancelDownLoad) {
					Toast.makeText(TravelContent1.this, "取消下载", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(TravelContent1.this, "下载成功", Toast.LENGTH_SHORT).show();
				}
			} else if (status.equals("internet error")) {
				Toast.makeText(TravelContent1.this, "连接失败", Toast.LENGTH_SHORT).show();
			} else if (status.equals("error")) {
				// `object` is only set when the response parsed as JSON, which holds for the
				// "error" and "needUpdate" statuses that read it.
				Toast.makeText(TravelContent1.this, object.optString("error_text"), Toast.LENGTH_SHORT)
						.show();
			} else if (status.equals("needUpdate")) {
				if (object.optString("error").equals("可选升级")) {
					baseAPI.chooseDialog(JSONParser.JSONStringParser(result));
				} else {
					baseAPI.forceDialog(JSONParser.JSONStringParser(result));
				}
			}
			// Stops the ticker thread on every outcome before closing the dialog.
			flag = false;
			pDialog.dismiss();

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}

	/**
	 * WebView的客户端
	 */
	public class MyWebViewClient extends WebViewClient {
		public boolean shouldOverviewUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}

	/**
	 * 异步加载目录和第一页内容
	 * 
	 */
	private class TravelContentTask extends AsyncTask<Object, Void, Object> {

		ProgressDialog dialog;
		File chapter_dir = null; // 游记目录
		File file = null;

		/**
		 * pre-load-data
		 */
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(TravelContent1.this);
			dialog.setTitle("加载中");
			dialog.setMessage("正在加载，请稍候");
			dialog.show();
		}// end-onPreExecute

		/**
		 * 访问数据
		 */
		protected Object doInBackground(Object... params) {
			// Returns one of "ok", "error", "internet error" or "needUpdate"; `onPostExecute`
			// branches on these exact strings.
			Object o = null;
			File review_dir = new File(
					Environment.getExternalStorageDirectory()
							+ "/brilazo/review/" + review_id);
			if (!review_dir.exists()) {
				review_dir.mkdirs();
			}
			// The first page of a journal is cached as `<review_id>.html` in the review folder.
			// Later pages and chapters use `<chapter>/<page>.html`.
			file = new File(review_dir + "/" + review_id + ".html");
			if (NetUtil.isNetworkConnected(TravelContent1.this)) {
				getData(null);
			}
			Log.i("xiao", "review_id" + review_id);
			getTravelContent(review_id, null, null, file);
			String string;
			// 服务器更新的情况下
			if (travel != null) {
				if (travel.isContent()) {
					o = "needUpdate";
				} else {
					if (!travel.isError()) {
						// Fills `chapterId` and `chapterName` in the same order, so an index into
						// one matches the other. Starts on the smallest chapter id rather than the
						// first one listed.
						chapter_count = Integer.parseInt(travel
								.getChapter_count());
						for (int i1 = 0; i1 < travel.getChapterlist().size(); i1++) {
							// 获取所有id放进list
							chapterId.add(Integer.parseInt(travel
									.getChapterlist().get(i1).getChapter_id()));
							chapterName.add(travel.getChapterlist().get(i1)
									.getChapter_name());
						}
						chapter_id = Collections.min(chapterId);
						chapter_dir = new File(
								Environment.getExternalStorageDirectory()
										+ "/brilazo/review/" + review_id + "/"
										+ chapter_id);
						if (!chapter_dir.exists()) {
							chapter_dir.mkdirs();
						}
						string = travel.getChapter_page();
						htmlString = HtmlParse.parse(windowWidth + "",
								string, travel); // 将json解析成html
						sb.append(htmlString);
						o = "ok";
					} else {
						o = "error";
					}
				}
			} else {
				o = "internet error";
			}
			return o;
		}// end-dobackground

		/**
		 * 根据访问结果执行个性化方法
		 */
		protected void onPostExecute(Object status) {
			if (status.equals("ok")) {
				title.setText(travel.getReview_title());
				time.setText(DateFormat.getStrTime(travel.getAddtime()));
				commentNum.setText(commentString);
				favNum.setText(favString);
				if (belong1 != null) {
					belong.setText("所属活动：《" + belong1 + "》");
				} else {
					belong.setVisibility(View.GONE);
				}

				AsyncImageLoader.user_sex_id = travel.getUser_sex_id();
				String sextId = travel.getUser_sex_id();
				new CallbackImpl(userPic, false);
				String urlString = image.getRightImage(
						travel.getAvatar_id(), "c88x88");
				AppContext.mImageWorker.defaultImage(
						sextId.equals("2") ? R.drawable.female_50
								: R.drawable.male_50).loadImage(urlString,
						userPic, ScaleType.FIT_XY, ScaleType.FIT_XY);
				if (!travel.getUser_style_mobi_small().equals(
						"/img/user_img/mobi_small/r")) {
					urlString = Infor.PIC_URL
							+ travel.getUser_style_mobi_small();
				} else {
					urlString = Infor.PIC_URL
							+ "/img/user_img/mobi_small/1.png";
				}
				new CallbackImpl(iv_back, false);
				AppContext.mImageWorker.defaultImage(R.drawable.punch)
						.loadImage(urlString, iv_back, ScaleType.FIT_XY);

				userName.setText(travel.getUsername());
				userSign.setText(travel.getUsersign());

				// The file base URL makes the relative image paths load from the downloaded files
				// under `/brilazo/`.
				webView.loadDataWithBaseURL("file:///mnt/sdcard/brilazo/",
						htmlString, "text/html", "utf-8", null); // base url

				// 动态生成目录
				@SuppressWarnings("static-access")
				LayoutInflater inflater = (LayoutInflater) getSystemService(TravelContent1.this.LAYOUT_INFLATER_SERVICE);
				View view = inflater
						.inflate(R.layout.travel_popup_item, null);
				LinearLayout layout = (LinearLayout) view
						.findViewById(R.id.layout);
				layout.layout(2, 2, 2, 2);
				// Lays out n chapter buttons with n-1 dividers between them. For 3 chapters, i
				// runs 0..4: buttons at 0, 2 and 4 for names 0, 1 and 2, dividers at 1 and 3.
				for (int i = 0; i < chapterId.size() * 2 - 1; i++) {
					if (i % 2 == 0) {
						final Button button = new Button(TravelContent1.this);
						button.setLayoutParams(new ViewGroup.LayoutParams(
								LayoutParams.FILL_PARENT,
								LayoutParams.WRAP_CONTENT));
						button.setTextSize(14);
						button.setText(chapterName.get(i / 2));
						button.setTextColor(0xffffffff);
						button.setGravity(Gravity.CENTER_HORIZONTAL);
						button.setBackgroundResource(R.drawable.travelpopupbtnbg);
						layout.addView(button, i);
						button.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								// The chapter is found by matching the button text, so two
								// chapters with the same name both open the first of them.
								chapter_id = chapterId.get(chapterName
										.indexOf(button.getText()));
								popupWindow.dismiss();
								new LoadChapterTask().execute();
							}
						});
					} else if (i % 2 == 1 && i < chapterId.size() * 2 - 2) {
						ImageView imageView = new ImageView(TravelContent1.this);
						imageView.setLayoutParams(new ViewGroup.LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT));
						imageView.setImageResource(R.drawable.line1);
						LayoutParams lp = new LayoutParams(
								LayoutParams.FILL_PARENT,
								LayoutParams.WRAP_CONTENT);
						lp.setMargins(2, 6, 2, 6);
						imageView.setLayoutParams(lp);
						layout.addView(imageView, i);
					}
				}
				// With more than 6 chapters the popup is capped at half the screen height;
				// otherwise it wraps its content.
				if (chapterId.size() > 6) {
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					popupWindow = new PopupWindow(view,
							LayoutParams.WRAP_CONTENT, dm.heightPixels / 2,
							true);
				} else {
					popupWindow = new PopupWindow(view,
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT, true);
				}
				popupWindow.setOutsideTouchable(true);
				// A background drawable is set so that outside touches and the back key close the
				// popup, and closing it unchecks the chapter button.
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				popupWindow.setOnDismissListener(new OnDismissListener() {
					public void onDismiss() {
						paragraphImageView.setChecked(false);
					}
				});
			} else if (status.equals("error")) {
				Toast.makeText(TravelContent1.this, travel.getError_text(), Toast.LENGTH_SHORT).show();
				// A failed load removes the cache file written by `getTravelContent`, so the next
				// attempt asks the server again.
				if (file.exists()) {
					file.delete();
				}
			} else if (status.equals("internet error")) {
				Toast.makeText(TravelContent1.this, "连接错误", Toast.LENGTH_SHORT).show();
				if (file.exists()) {
					file.delete();
				}
			} else if (status.equals("needUpdate")) {
				if (travel.getErrorstring().equals("可选升级")) {
					baseAPI.chooseDialog(travel);
				} else {
					baseAPI.forceDialog(travel);
				}
				if (file.exists()) {
					file.delete();
				}
			}
			dialog.dismiss();
		}// end-onPostExecute

	}// end-TravelContentTask

	class LoadChapterTask extends AsyncTask<Object, Void, Object> {
		ProgressDialog dialog = null;
		File chapter_dir = null;
		File file = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Opening a chapter scrolls back to the top and drops the HTML of the previous chapter
			// before its first page is loaded.
			scrollView.scrollTo(0, 0);
			dialog = new ProgressDialog(TravelContent1.this);
			dialog.setTitle("加载中");
			dialog.setMessage("正在加载，请稍候");
			dialog.show();
			sb.delete(0, sb.length());
		}

		@Override
		protected Object doInBackground(Object... params) {
			String string;
			// 创建当前章节的文件夹
			chapter_dir = new File(Environment.getExternalStorageDirectory()
					+ "/brilazo/review/" + review_id + "/" + chapter_id);
			if (!chapter_dir.exists()) {
				chapter_dir.mkdirs();
			}
			// The first page of a chapter is cached as `1.html` in the chapter folder.
			file = new File(chapter_dir.getAbsolutePath() + "/1.html");// 当前路径写入文件名
			getTravelContent(review_id, chapter_id + "", null, file);
			if (travel != null) {
				if (travel.isContent()) {
					return "needUpdate";
				} else {
					if (!travel.isError()) {
						string = travel.getChapter_page();
						htmlString = HtmlParse.parse(windowWidth + "",
								string, travel);
						sb.append(htmlString);
					} else {
						return "error";
					}
				}
			} else {
				return "internet error";
			}

			return "ok";
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (result.equals("ok")) {
				webView.loadDataWithBaseURL("file:///mnt/sdcard/brilazo/",
						htmlString, "text/html", "utf-8", null);
			} else if (result.equals("error")) {
				Toast.makeText(TravelContent1.this, travel.getError_text(), Toast.LENGTH_SHORT).show();
				if (file.exists()) {
					file.delete();
				}
			} else if (result.equals("internet error")) {
				Toast.makeText(TravelContent1.this, "连接错误", Toast.LENGTH_SHORT).show();
				if (file.exists()) {
					file.delete();
				}
			} else if (result.equals("needUpdate")) {
				if (travel.getErrorstring().equals("可选升级")) {
					baseAPI.chooseDialog(travel);
				} else {
					baseAPI.forceDialog(travel);
				}
				if (file.exists()) {
					file.delete();
				}
			}
			dialog.dismiss();
		}
	}

	/**
	 * 加载更多，异步
	 * 
	 */
	class LoadPageTask extends AsyncTask<Object, Void, Object> {
		int now_page_num;
		boolean hasNext = true;
		File chapter_dir = null;
		File file = null;
		com.brilazo.beans.TravelContent shown = travel; // the page shown, kept when the next one fails

		/**
		 * Reads the page number currently on screen; -1 if `travel` or its page number cannot be
		 * parsed.
		 */
		public LoadPageTask() {
			try {
				Log.i("xiao", "LoadPageTask"
						+ travel.getChapter_page_num());
				now_page_num = Integer.parseInt(travel.getChapter_page_num());
			} catch (Exception e) {
				now_page_num = -1;
			}
		}

		@Override
		protected void onPreExecute() {
			try {
				// Moves on to the next page only if the chapter has more pages: with count 3 and
				// page 2 it loads page 3, and at page 3 it switches to the next chapter. From -1
				// with count 3, the difference 4 is positive and page 0 is requested.
				if (Integer.parseInt(travel.getChapter_page_count())
						- now_page_num > 0) {
					now_page_num++;
				} else {
					hasNext = false;
				}
			} catch (Exception e) {
				hasNext = false;
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			String string;
			try {
				chapter_dir = new File(Environment
						.getExternalStorageDirectory()
						+ "/brilazo/review/"
						+ review_id
						+ "/"
						+ chapter_id);
				if (!chapter_dir.exists()) {
					chapter_dir.mkdirs();
				}
				// Returns before any fetch; `onPostExecute` then opens the next chapter in list
				// order, or says there is none.
				if (!hasNext) {
					return "next";
				}
				file = new File(chapter_dir.getAbsolutePath() + "/"
						+ now_page_num + ".html");
				getTravelContent(review_id, chapter_id + "", now_page_num + "",
						file);

				if (travel == null) {
					return "internet error";
				} else {
					if (travel.isContent()) {
						return "needUpdate";
					} else {
						if (!travel.isError()) { // 不是错误代码
							string = travel.getChapter_page();
							htmlString = HtmlParse.parse(windowWidth + "",
									string, travel);
							// The new page is appended, and the whole `sb` is reloaded so earlier
							// pages of the chapter stay above it.
							sb.append(htmlString);
						} else {
							return "error";
						}
					}
				}
			} catch (Exception e) {
			}
			// An exception in the try block also ends up here and reports "ok".
			return "ok";
		}

		@Override
		protected void onPostExecute(Object result) {
			if (result.equals("ok")) {
				webView.loadDataWithBaseURL("file:///mnt/sdcard/brilazo/",
						sb.toString(), "text/html", "utf-8", null); // strBuffer
			} else if (result.equals("error")) {
				Toast.makeText(TravelContent1.this, travel.getErrorstring(), Toast.LENGTH_SHORT).show();
				if (file.exists()) {
					file.delete();
				}
			} else if (result.equals("next")) {
				// `chapter_id` autoboxes to Integer, so this is `indexOf(Object)` and finds the id
				// itself, not an index.
				if (chapterId.indexOf(chapter_id) < chapterId.size() - 1) {
					chapter_id = chapterId.get(chapterId.indexOf(chapter_id) + 1);
					new LoadChapterTask().execute();
				} else {
					Toast.makeText(TravelContent1.this, "没有了哦", Toast.LENGTH_SHORT).show();
				}
			} else if (result.equals("internet error")) {
				Toast.makeText(TravelContent1.this, "连接错误", Toast.LENGTH_SHORT).show();
				if (file.exists()) {
					file.delete();
				}
			} else if (result.equals("needUpdate")) {
				if (travel.getErrorstring().equals("可选升级")) {
					baseAPI.chooseDialog(travel);
				} else {
					baseAPI.forceDialog(travel);
				}
				if (file.exists()) {
					file.delete();
				}
			}
			// whatever the result the footer goes; after an error or an update notice the next pull
			// loads that page again
			if (!result.equals("ok") && !result.equals("next"))
				travel = shown;
			load = false;
			scrollView.setEnabled(true);
			footer.setVisibility(View.GONE);
			travel_footer_textview.setVisibility(View.VISIBLE);
			travel_footer_progressbar.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Exposed to page script as "MyContent". Page script calls these methods off the UI thread, so
	 * each one posts its work to `myHandler` before starting an activity.
	 */
	public class JavaScriptInterface {
		Context mContext;

		JavaScriptInterface(Context c) {
			mContext = c;
		}

		public void showMoveToast(final String id) {
			myHandler.post(new Runnable() {
				public void run() {
					Intent intent = new Intent();
					intent.setClass(TravelContent1.this, MoveContent.class);
					intent.putExtra("note_id", id);
					intent.putExtra("fromUser", true);
					intent.putExtra("title", content);
					intent.putExtra("username", travel.getUsername());
					startActivity(intent);
				}
			});
		}

		public void showToast(final String picString) {
			myHandler.post(new Runnable() {
				public void run() {
					Intent intent = new Intent();
					intent.setClass(TravelContent1.this, PictureBrowse.class);
					if (NetUtil.isNetworkConnected(mContext)) {
						intent.putExtra("picture", picString);
					} else {
						Log.i("pic", "没网了");
						// Offline, the picture URL is mapped to the big image downloaded into the
						// chapter folder: its last path segment with "max_" removed, so
						// ".../max_abc.jpg" becomes "<chapter_id>/abc.jpg".
						intent.putExtra(
								"picture",
								Environment.getExternalStorageDirectory()
										+ "/brilazo/review/" + review_id + "/"
										+ chapter_id + "/"
										+ picString.substring(picString.lastIndexOf("/") + 1).replace("max_", ""));
					}
					intent.putExtra("is", true);
					startActivity(intent);
				}
			});
		}

		/**
		 * Asks the page to run its `h()` script function and always returns 0; any result comes
		 * back only through the page's own calls.
		 */
		public int getScrollHeight() {
			webView.loadUrl("javascript:h()");
			return 0;
		}

	}

	class ProgressDialogKeyListener implements DialogInterface.OnKeyListener {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				Log.i("html", "dismiss");
				// Clearing `running` stops the download loop after its current image, clearing
				// `flag` ends the ticker thread, and `cancelDownLoad` makes the result toast
				// report a cancel.
				running = false;
				flag = false;
				cancelDownLoad = true;
				downLoadTask.cancel(true);
				Log.i("xiao", "*****************************取消下载");
				dialog.dismiss();
			}
			// Returns false, so the key event is not consumed.
			return false;
		}

	}
}// end-class
