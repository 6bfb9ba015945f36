/*
 * Shows one travel review and lets the reader page through it. onCreate reads the review id and
 * counters from the launching intent, wires the title bar and tool buttons through init, then
 * starts TravelContentTask. That task loads the first page of the first chapter through
 * getTravelContent, which reads a cache file under external storage or else asks the server, into
 * the shared jsonMap. The same three loaders share jsonMap, htmlString and the StringBuffer sb:
 * LoadPageTask appends the next page when the user pulls past the bottom, and LoadChapterTask
 * clears sb and starts another chapter picked in the popup. Each loader reads its page counters
 * from whatever map the previous load left. DownloadTask writes every page of the review into the
 * same cache files, and the title-bar menu offers favoriting and sharing to weibo or WeChat.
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebSettings.TextSize;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.brilazo.Information.ApplicationData;
import com.brilazo.Information.DateFormat;
import com.brilazo.Information.Infor;
import com.brilazo.collection.BaseAPI;
import com.brilazo.collection.Fav;
import com.brilazo.collection.Image;
import com.brilazo.collection.StringUtils;
import com.brilazo.collection.Travel;
import com.brilazo.common.image.ImageLoader;
import com.brilazo.common.image.Util;
import com.brilazo.mobi.AppContext;
import com.brilazo.mobi.R;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TravelContent extends BaseActivity {

	WebView webView;
	TextView title, belong, time, commentNum, favNum, userName, userSign;
	ScrollView scrollView;
	LinearLayout layout;
	Travel travel;
	BaseAPI baseAPI;
	Fav travlFav;
	Handler handler;
	Handler myHandler = new Handler();
	/**
	 * htmlString holds only the latest page's HTML, while sb holds every page loaded for the
	 * current chapter; review_id names both the server request and the cache directory.
	 */
	String htmlString, review_id, commentString, favString, belong1;
	CheckBox paragraphImageView;
	RadioButton smallImageView, bigImageView, downloadImageView,
			commentImageView;
	/**
	 * chapter_id is the chapter on screen; it starts as the smallest id and is changed by the
	 * chapter popup and by LoadPageTask when a chapter runs out of pages.
	 */
	int i, chapter_count, chapter_id;
	/**
	 * Parsed response of the most recent page load; every getTravelContent call replaces it, so
	 * handlers always read the last page's map rather than the first one.
	 */
	public Map<String, Object> jsonMap;
	/**
	 * chapterName and chapterId are parallel lists filled once by TravelContentTask, with ids
	 * sorted ascending and each name at the same index as its id.
	 */
	List<String> chapterName = new ArrayList<String>();
	List<Integer> chapterId = new ArrayList<Integer>();
	ImageView userPic;
	PopupWindow popupWindow;
	RelativeLayout userLayout;
	ProgressBar travel_footer_progressbar;
	RelativeLayout footer;
	/**
	 * Raw y of the previous touch event, so each ACTION_MOVE can compute how far the finger moved
	 * since the last event.
	 */
	float mLastY;
	/**
	 * Accumulated HTML of all pages loaded in the current chapter; the text-size buttons and
	 * LoadPageTask reload the whole buffer, so earlier pages stay visible.
	 */
	StringBuffer sb = new StringBuffer();
	int k = 0;
	ImageView iv_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// favString becomes the favorite counter text, which the handler later parses as an
		// integer, so it is expected to be a decimal number.
		review_id = getIntent().getStringExtra("review_id");
		favString = getIntent().getStringExtra("favNum");
		commentString = getIntent().getStringExtra("commentNum");
		belong1 = getIntent().getStringExtra("belong");
		// A window feature must be requested before setContentView, otherwise Android throws, so
		// this order cannot change.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.travelcontent);
		init();
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title);
		Button left_Button = (Button) findViewById(R.id.left_button);
		TextView title_Text = (TextView) findViewById(R.id.title_text);
		Button right_Button = (Button) findViewById(R.id.right_button);
		// The same extra is used twice: it is passed to WeiboShareActivity and it is the key into
		// the image cache for the WeChat thumbnail.
		shareImageUrl = this.getIntent().getStringExtra("share_image_url");
		left_Button.setText("返回");
		title_Text.setText("游记内容");
		left_Button.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				TravelContent.this.finish();

			}
		});
		right_Button.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// An empty cookie means no one is logged in, so the login screen opens instead of
				// the share and favorite menu.
				if (Infor.getCookie().equals("")) {
					showLoginActivity();
				} else {
					AlertDialog.Builder builder2 = new AlertDialog.Builder(
							TravelContent.this);
					String list2[] = new String[] { "分享", "收藏" };

					builder2.setItems(list2, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Item 1 is the favorite entry; any other item, here only item 0,
							// opens the share list.
							if (which == 1) {
								travlFav.favTravel(review_id, true);
							} else {
								dialog.dismiss();
								AlertDialog.Builder builder = new AlertDialog.Builder(
								TravelContent.this);
						// share_image and share_text are matched by index, and the adapter's which
						// uses the same index: 0 and 1 are the weibos, 2 is a WeChat chat and 3 is
						// the WeChat timeline.
						int[] share_image = new int[] {
								R.drawable.logo_sinaweibo,
								R.drawable.logo_tencentweibo,
								 R.drawable.logo_wechat,
						R.drawable.logo_wechat_friends

							};
							String[] share_text = new String[] { "新浪微博",
									"腾讯微博", "微信好友", "微信朋友圈" };

							// Only indexes 0 and 1 reach weibos, because which 2 and 3 are handled
							// earlier and never start the weibo activity.
							String[] weibos = new String[] { "SinaWeibo",
									"TencentWeibo" };
							ArrayList<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
							for (int i = 0; i < share_text.length; i++) {
								Map<String, Object> listItem = new HashMap<String, Object>();
								listItem.put("name", share_text[i]);
								listItem.put("ico", share_image[i]);

								listItems.add(listItem);
							}
							builder.setAdapter(
									new SimpleAdapter(
											TravelContent.this,
											listItems,
											R.layout.share_item,
											new String[] { "ico",
													"name" },
											new int[] { R.id.pic,
													R.id.name }),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface arg0,
												int which) {
											Intent intent = new Intent();
											intent.setClass(
													TravelContent.this,
													WeiboShareActivity.class);
											intent.putExtra(
													"share_image",
													shareImageUrl);
											// The review link is attached only when the launching
											// intent carried a share image URL.
											if (getIntent().getStringExtra(
													"share_image_url") != null)
												intent.putExtra("share_url",
														Infor.PIC_URL
																+ "/review/"
																+ review_id);
											// The title extra is read without a null check,
											// because the share text below calls length on it.
											String t = TravelContent.this
													.getIntent()
													.getStringExtra("title");
											// Titles of 96 characters or more are cut to their
											// first 93; for example, a 100-character title keeps
											// 93 characters and a 95-character title is kept
											// whole.
											intent.putExtra(
													"share_text",
													"我在#漫游#发现了一篇非常好的游记，图文并茂，推荐大家看一下！“"
															+ (t.length() < 96 ? t
															: t
																	.substring(
																			0,
																			93))
															+ "” ");
											// Both WeChat choices reuse the share text built
											// above, but the intent itself is started only for the
											// weibo choices.
											if (which == 2)
												sendWebUrl(

														t,
														intent.getStringExtra("share_text"),
														false);
											else if (which == 3)
												sendWebUrl(

														t,
														intent.getStringExtra("share_text"),
														true);
											else {
												intent.putExtra("weibo_name",
														weibos[which]);
												startActivity(intent);
											}
										}

									});
							builder.show();
							}
						}
					});
					builder2.show();
				}
			}
		});
		// Started last so every view that onPostExecute fills is already found by init.
		new TravelContentTask().execute();
	}

	/**
	 * Finds all views and attaches every listener; onCreate must call it after setContentView,
	 * because each findViewById depends on the inflated layout.
	 */
	public void init() {
		// Shared with Fav and Travel; a message with what 1 adds one to the shown favorite count,
		// for example "12" becomes "13".
		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					favNum.setText("" + (Integer.parseInt((String) favNum.getText()) + 1));
					break;
				}
			}

		};

		baseAPI = new BaseAPI(this);
		travlFav = new Fav(this, handler);
		travel = new Travel(this, handler);
		image = new Image(this);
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
		reviewGuide = (RelativeLayout)findViewById(R.id.review_chapter_guide);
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

		// Colour 0 is fully transparent, so the layout's own background shows through the page.
		webView.setBackgroundColor(0);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		webView.getSettings().setLoadWithOverviewMode(true);
		// On API 16 and later, pages loaded from file URLs cannot read other files or other
		// origins; this matters because content loads with a file base URL on external storage.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			settings.setAllowFileAccessFromFileURLs(false);
			settings.setAllowUniversalAccessFromFileURLs(false);
		}

		// The bridge exposes showToast and showMoveToast to page script under the name MyContent.
		JavaScriptInterface myJavaScriptInterface = new JavaScriptInterface(
				this);
		// before 4.2 a page's script could reach the app through the bridge by reflection
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			webView.addJavascriptInterface(myJavaScriptInterface, "MyContent");

		// Reads the review's user_id from the current jsonMap. Tapping your own card finishes this
		// screen and opens MainActivity; any other user's card opens OtherUserActivity with the id
		// as an int, and -1 is passed as the fallback.
		userLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (((Map) jsonMap.get("review")).get("user_id")
						.equals(Infor.getUser_id())) {
					finish();
					startActivity(new Intent(TravelContent.this,
							MainActivity.class));
				} else {
					Intent intent = new Intent();
					intent.setClass(TravelContent.this, OtherUserActivity.class);
					intent.putExtra("userId", StringUtils.toInt(
							(String) ((Map) jsonMap.get("review")).get("user_id"), -1));
					intent.putExtra("userName", (String) ((Map) jsonMap.get("review"))
							.get("user_name"));
					intent.putExtra("followme", true);
					startActivity(intent);
				}
			}
		});

		// Together with bigImageView this steps through SMALLER, NORMAL and LARGER one step per
		// tap; from LARGER this button goes to NORMAL, and from anything else it goes to SMALLER.
		// The reload of sb redraws every page already loaded.
		smallImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (webView.getSettings().getTextSize()
						.equals(TextSize.LARGER)) {
					webView.getSettings().setTextSize(TextSize.NORMAL);
					webView.loadDataWithBaseURL("file:///mnt/sdcard/brilazo/",
							sb.toString(), "text/html", "utf-8", null);
				} else {
					webView.getSettings().setTextSize(TextSize.SMALLER);
					webView.loadDataWithBaseURL("file:///mnt/sdcard/brilazo/",
							sb.toString(), "text/html", "utf-8", null);
				}
			}
		});

		// Returning false lets the click listener still receive the tap.
		smallImageView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {

				}
				if (event.getAction() == MotionEvent.ACTION_UP) {

				}
				return false;
			}
		});

		bigImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (webView.getSettings().getTextSize().equals(TextSize.SMALLER)) {
					webView.getSettings().setTextSize(TextSize.NORMAL);
					webView.loadDataWithBaseURL("file:///mnt/sdcard/brilazo/",
							sb.toString(), "text/html", "utf-8", null);
				} else {
					webView.getSettings().setTextSize(TextSize.LARGER);
					webView.loadDataWithBaseURL("file:///mnt/sdcard/brilazo/",
							sb.toString(), "text/html", "utf-8", null);
				}

			}
		});

		bigImageView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

				}
				if (event.getAction() == MotionEvent.ACTION_UP) {

				}
				return false;
			}

		});

		// pulling up past the bottom reveals the footer; releasing loads the next page
		scrollView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// y is negative when the finger moves up. Only when the view is scrolled to
					// the bottom does the footer margin grow by -y: a margin of 0 and a y of -15
					// give 15, so the footer rises with the finger.
					float y = event.getRawY() - mLastY;
					Log.i("xiao", "---------------" + y);
					mLastY = event.getRawY();
					if (scrollView.getScrollY() >= layout.getHeight()
							- scrollView.getHeight() && y < 0) {
						footer.setVisibility(View.VISIBLE);
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) footer
								.getLayoutParams();
						params.bottomMargin = (int) (params.bottomMargin - y);
						footer.setLayoutParams(params);
						load = true;
					}
				}
				// Resetting mLastY on ACTION_DOWN keeps the first move of a new gesture from using
				// the previous gesture's position.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mLastY = event.getRawY();
				}
				// A release only triggers a page load when a pull at the bottom was seen during
				// the gesture.
				if (event.getAction() == MotionEvent.ACTION_UP && load) {
					travel_footer_textview.setVisibility(View.INVISIBLE);
					travel_footer_progressbar.setVisibility(View.VISIBLE);
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) footer
							.getLayoutParams();
					// The footer is settled at the progress bar height divided by 1.8; for
					// example, a 54-pixel bar gives a margin of 30.
					params.bottomMargin = (int) (travel_footer_progressbar
							.getHeight() / 1.8F);
					footer.setLayoutParams(params);
					// Scrolling stays disabled until LoadPageTask's onPostExecute enables it again
					// and clears load.
					scrollView.setEnabled(false);
					new LoadPageTask().execute();
				}
				return false;
			}
		});

		paragraphImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opening the chapter list hides the first-run guide. popupWindow stays null until
				// TravelContentTask succeeds, so a tap before that only hides the guide.
				reviewGuide.setVisibility(View.GONE);
				if (popupWindow != null)
					popupWindow.showAtLocation(scrollView, Gravity.BOTTOM
							| Gravity.LEFT, 10, paragraphImageView.getHeight());
			}
		});

		commentImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Commenting also requires a login; TravelComment receives only the review id.
				if (Infor.getCookie().equals("")) {
					showLoginActivity();
				} else {
					Intent Intent = new Intent(TravelContent.this,
							TravelComment.class);
					Intent.putExtra("review_id", review_id);
					startActivity(Intent);
				}
			}
		});

		commentImageView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

				}
				if (event.getAction() == MotionEvent.ACTION_UP) {

				}
				return false;
			}
		});

		downloadImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the positive button starts DownloadTask, and the message advises
				// downloading over WiFi for offline reading.
				new AlertDialog.Builder(TravelContent.this)
						.setTitle("下载游记")
						.setMessage("建议您在WiFi环境中下载游记，下载完成后，即可离线阅读")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
										new DownloadTask().execute();
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();

									}
								}).show();
			}
		});

		downloadImageView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

				}
				if (event.getAction() == MotionEvent.ACTION_UP) {

				}
				return false;
			}
		});

	}

	// reads the cached page if present, otherwise fetches it and caches it
	public void getTravelContent(Map<String, String> map, File file) {
		String result = "";
		InputStream in;
		try {
			// The cache file holds the raw response text, not HTML, so both cached and fresh paths
			// go through the same parser below.
			if (file.exists()) {
				in = new FileInputStream(file);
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
				result = travel.getTravelChapter(map);
				// The escaped URL prefix is rewritten in the JSON text before writing, so the
				// cached copy already holds the rewritten form.
				result = result.replaceAll("http:\\\\/\\\\/host.example\\\\",
						"\\\\");
				OutputStream out = new FileOutputStream(file);
				OutputStreamWriter osw;
				osw = new OutputStreamWriter(out, "utf-8");
				osw.write(result);
				osw.close();
			}
		} catch (Exception e) {
		}
		// jsonMap is replaced on every call, and callers treat a null map as a connection error.
		jsonMap = JSONParser.JSONStringParser(result);
	}

	/**
	 * Methods here are called by page script through the MyContent bridge. They are not called on
	 * the UI thread, so each one posts to myHandler before starting an activity.
	 */
	public class JavaScriptInterface {
		Context mContext;

		JavaScriptInterface(Context c) {
			mContext = c;
		}

		/**
		 * Opens PictureBrowse with the string the page passes, plus a fixed flag set to true.
		 */
		public void showToast(final String picString) {
			myHandler.post(new Runnable() {

				@Override
				public void run() {
					Intent intent = new Intent();
					intent.setClass(TravelContent.this, PictureBrowse.class);
					intent.putExtra("picture", picString);
					intent.putExtra("is", true);
					startActivity(intent);
				}

			});
		}

		/**
		 * Opens MoveContent with the note id from the page, marked as opened from a user view.
		 */
		public void showMoveToast(final String id) {

			myHandler.post(new Runnable() {

				@Override
				public void run() {
					Intent intent = new Intent();
					intent.setClass(TravelContent.this, MoveContent.class);
					intent.putExtra("note_id", id);
					intent.putExtra("fromUser", true);
					startActivity(intent);
				}
			});

		}
	}

	/**
	 * Performs the first load. It fetches the first page of the first chapter, builds the sorted
	 * chapter lists and, on success, fills the header and builds the chapter popup.
	 */
	private class TravelContentTask extends AsyncTask<Object, String, Object> {

		ProgressDialog pDialog = null;

		File chapter_dir = null;
		File file = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pDialog = new ProgressDialog(TravelContent.this);
			pDialog.setTitle("加载中");
			pDialog.setMessage("正在加载，请稍候");
			pDialog.show();

		}

		@Override
		protected Object doInBackground(Object... arg0) {
			try {
				// Each review has its own cache directory, named by review id, under the app
				// folder on external storage.
				File review_dir = new File(Environment
						.getExternalStorageDirectory()
						+ "/brilazo/review/"
						+ review_id);
				if (!review_dir.exists()) {
					review_dir.mkdirs();
				}
				// The first page is cached as <review_id>.html at the root of the review
				// directory, not as 1.html inside a chapter directory like the pages
				// LoadChapterTask reads.
				file = new File(review_dir + "/" + review_id + ".html");
				Map<String, String> map = new HashMap<String, String>();
				map.put("review_id", review_id);
				getTravelContent(map, file);
				// The "content" check comes first because an upgrade notice also carries an
				// "error" key, which onPostExecute reads to choose the dialog.
				if (jsonMap == null) {
					return "internet error";
				}
				if (jsonMap.containsKey("content"))
					return "needUpdate";
				if (jsonMap.containsKey("error"))
					return "error";

				// Any parse or cast failure from here on is caught below and reported as "internet
				// error".
				chapter_count = Integer.parseInt((String) jsonMap
						.get("chapter_count"));
				// The keys of chapter_list are chapter ids as decimal strings, and the values are
				// the chapter names.
				for (Map.Entry<String, Object> entry : ((Map<String, Object>) jsonMap
						.get("chapter_list")).entrySet()) {
					chapterId.add(Integer.parseInt(entry.getKey()));
				}
				// sort chapter ids ascending
				int mi;
				// Bubble sort into ascending order; after pass j the j largest ids sit at the end,
				// so [5, 2, 9] becomes [2, 5, 9].
				for (int j = 1; j < chapterId.size(); j++) {
					for (int k = 0; k < chapterId.size() - j; k++) {
						if (chapterId.get(k) > chapterId.get(k + 1)) {
							mi = chapterId.get(k + 1);
							chapterId.set(k + 1, chapterId.get(k));
							chapterId.set(k, mi);
						}
					}
				}

				// Names are looked up by the sorted ids, so chapterName.get(n) always belongs to
				// chapterId.get(n).
				for (int k = 0; k < chapterId.size(); k++) {
					chapterName.add((String) ((Map<String, Object>) jsonMap
							.get("chapter_list")).get(""
							+ String.valueOf(chapterId.get(k))));
				}
				// After the sort this is the same as chapterId.get(0), the first chapter.
				chapter_id = Collections.min(chapterId);

				// The chapter directory is created now so the pages LoadPageTask caches later have
				// a place to go.
				chapter_dir = new File(Environment
						.getExternalStorageDirectory()
						+ "/brilazo/review/"
						+ review_id
						+ "/" + chapter_id);
				if (!chapter_dir.exists()) {
					chapter_dir.mkdirs();
				}

				// sb starts empty here, so after this it holds exactly the first page.
				String content = (String) jsonMap.get("chapter_page");
				htmlString = HtmlParse.parse(content, jsonMap);
				sb.append(htmlString);
			} catch (Exception e) {
				return "internet error";
			}
			return "ok";
		}

		@Override
		protected void onPostExecute(Object result) {
			// Header fields come from the "review" submap of the first response.
			if (result.equals("ok")) {
				title.setText("" + ((Map) jsonMap.get("review")).get("review_title"));
				time.setText(DateFormat.getStrTime("" + ((Map) jsonMap
						.get("review")).get("addtime")));
				commentNum.setText(commentString);
				favNum.setText(favString);
				if(belong1 != null){
					belong.setText("所属活动：《"+belong1+"》");
				} else {
					belong.setVisibility(View.GONE);
				}
				// The sex id is stored in a static field before any avatar loads; a value of "2"
				// selects the female default picture and anything else the male one.
				AsyncImageLoader.user_sex_id = ((Map) jsonMap.get("review"))
						.get("user_sex_id").toString();
				String user_sex_id = ((Map) jsonMap.get("review")).get("user_sex_id")
						.toString();
				new CallbackImpl(userPic, false);
				String str = image.getRightImage(
						((Map) jsonMap.get("review")).get("avatar_id").toString(), "c88x88");
				AppContext.mImageWorker
						.defaultImage(user_sex_id.equals("2") ? R.drawable.female_50
								: R.drawable.male_50).loadImage(str, userPic, ScaleType.FIT_XY, ScaleType.FIT_XY);
				// When the style path equals the bare default value, a fixed fallback image is
				// loaded instead of the user's own style image.
				if(!((Map<String,Object>)jsonMap.get("review")).get("user_style_mobi_small").toString().equals("/img/user_img/mobi_small/r"))
	 				str= Infor.PIC_URL + ((Map<String,Object>)jsonMap.get("review")).get("user_style_mobi_small").toString();
 				else
					str = Infor.PIC_URL+"/img/user_img/mobi_small/1.png";
				new CallbackImpl(iv_back,false);
				AppContext.mImageWorker.defaultImage(R.drawable.punch).loadImage(str, iv_back, ScaleType.FIT_XY);
				userName.setText("" + ((Map) jsonMap.get("review")).get(
						"user_name"));
				userSign.setText("" + ((Map) jsonMap.get("review")).get(
						"user_sign"));
				
				// The base URL points at external storage, so relative references in the page
				// resolve against files there.
				webView.loadDataWithBaseURL("file:///mnt/sdcard/brilazo/",
						htmlString, "text/html", "utf-8", null);
				LayoutInflater mLayoutInflater = (LayoutInflater) TravelContent.this
						.getSystemService(LAYOUT_INFLATER_SERVICE);
				View view = mLayoutInflater.inflate(R.layout.travel_popup_item,
						null);
				LinearLayout layout = (LinearLayout) view
						.findViewById(R.id.layout);
				layout.layout(2, 2, 2, 2);
				// chapter buttons separated by divider lines
				for (i = 0; i < chapterId.size() * 2 - 1; i++) {
					if (i % 2 == 0) {
						final Button button = new Button(TravelContent.this);
						button.setLayoutParams(new LayoutParams(
								LayoutParams.FILL_PARENT,
								LayoutParams.WRAP_CONTENT));
						button.setTextSize(14);
						button.setText(chapterName.get(i / 2));
						button.setTextColor(0xffffffff);
						button.setGravity(Gravity.CENTER_HORIZONTAL);
						button.setBackgroundResource(R.drawable.travelpopupbtnbg);

						layout.addView(button, i);
						button.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// The chapter is found by its button text, so if two chapters
								// share a name, the first one's id is used.
								chapter_id = chapterId.get(chapterName
										.indexOf(button.getText()));
								popupWindow.dismiss();
								new LoadChapterTask().execute();
							}
						});
					} else if (i % 2 == 1 && i < chapterId.size() * 2 - 2) {
						ImageView image = new ImageView(TravelContent.this);
						image.setLayoutParams(new LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT));
						image.setImageResource(R.drawable.line1);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LayoutParams.FILL_PARENT,
								LayoutParams.WRAP_CONTENT);
						params.setMargins(2, 6, 2, 6);
						image.setLayoutParams(params);
						layout.addView(image, i);
					}
				}

				// With more than 6 chapters the popup height is fixed at half the screen; a
				// 1920-pixel-tall display gives 960.
				if (chapterId.size() > 6) {
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					popupWindow = new PopupWindow(view,
							LayoutParams.WRAP_CONTENT, dm.heightPixels / 2,
							true);
				} else
					popupWindow = new PopupWindow(view,
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT, true);
				popupWindow.setOutsideTouchable(true);
				// The background drawable lets the outside-touch setting take effect, so a touch
				// outside the popup dismisses it.
				popupWindow.setBackgroundDrawable(new BitmapDrawable());

				popupWindow.setOnDismissListener(new OnDismissListener() {

					@Override
					public void onDismiss() {
						// Unchecks the chapter toggle however the popup closes.
						paragraphImageView.setChecked(false);
					}

				});
			} else if (result.equals("error")) {
				Toast.makeText(TravelContent.this,
						(String) jsonMap.get("error_text"), Toast.LENGTH_SHORT)
						.show();
				// getTravelContent has already cached the failed response, so the file is deleted
				// and the next visit fetches again.
				if (file.exists())
					file.delete();
			} else if (result.equals("internet error")) {
				Toast.makeText(TravelContent.this, "连接错误", Toast.LENGTH_SHORT)
						.show();
				if (file.exists())
					file.delete();

			} else if (result.equals("needUpdate")) {
				// The optional-upgrade label picks the dialog the user may dismiss; any other
				// upgrade notice gets the forced dialog.
				if (jsonMap.get("error").equals("可选升级"))
					baseAPI.chooseDialog(jsonMap);
				else
					baseAPI.forceDialog(jsonMap);
				if (file.exists())
					file.delete();
			}
			// The progress dialog is dismissed whatever the result.
			pDialog.dismiss();
		}
	}

	/**
	 * Replaces the page with page 1 of chapter_id, which is set by the popup or by LoadPageTask,
	 * and clears the accumulated buffer first.
	 */
	private class LoadChapterTask extends AsyncTask<Object, String, Object> {

		ProgressDialog pDialog = null;

		File chapter_dir = null;
		File file = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Scrolls to the top and clears sb on the UI thread before the background fetch, so
			// the new chapter starts fresh.
			scrollView.scrollTo(0, 0);
			pDialog = new ProgressDialog(TravelContent.this);
			pDialog.setTitle("加载中");
			pDialog.setMessage("正在加载，请稍候");
			pDialog.show();
			sb.delete(0, sb.length());
		}

		@Override
		protected Object doInBackground(Object... arg0) {
			try {
				chapter_dir = new File(Environment
						.getExternalStorageDirectory()
						+ "/brilazo/review/"
						+ review_id
						+ "/" + chapter_id);
				if (!chapter_dir.exists()) {
					chapter_dir.mkdirs();
				}
				// Page 1 is cached as 1.html in the chapter directory; LoadPageTask and
				// DownloadTask use the same <page>.html naming there.
				file = new File(chapter_dir.getAbsolutePath() + "/1"
						+ ".html");
				Map<String, String> map = new HashMap<String, String>();
				map.put("review_id", review_id);
				map.put("chapter_id", "" + chapter_id);
				getTravelContent(map, file);
				if (jsonMap == null) {
					return "internet error";
				}
				if (jsonMap.containsKey("content"))
					return "needUpdate";
				if (jsonMap.containsKey("error"))
					return "error";

				String content = (String) jsonMap.get("chapter_page");
				htmlString = HtmlParse.parse(content, jsonMap);
				// sb now holds only this chapter's first page, and later pulls add to it.
				sb.append(htmlString);
			} catch (Exception e) {
				return "internet error";
			}
			return "ok";
		}

		@Override
		protected void onPostExecute(Object result) {
			if (result.equals("ok")) {
				webView.loadDataWithBaseURL("file:///mnt/sdcard/brilazo/",
						htmlString, "text/html", "utf-8", null);
			} else if (result.equals("error")) {
				Toast.makeText(TravelContent.this,
						(String) jsonMap.get("error_text"), Toast.LENGTH_SHORT)
						.show();
				if (file.exists())
					file.delete();
			} else if (result.equals("internet error")) {
				Toast.makeText(TravelContent.this, "连接错误", Toast.LENGTH_SHORT)
						.show();
				if (file.exists())
					file.delete();
			} else if (result.equals("needUpdate")) {
				if (jsonMap.get("error").equals("可选升级"))
					baseAPI.chooseDialog(jsonMap);
				else
					baseAPI.forceDialog(jsonMap);
				if (file.exists())
					file.delete();
			}
			pDialog.dismiss();
		}
	}

	static RelativeLayout travel_tool_layout;
	TextView travel_footer_textview;
	boolean load = false;

	/**
	 * Loads the page after the one in jsonMap within the current chapter; when none is left, it
	 * moves on to the next chapter.
	 */
	private class LoadPageTask extends AsyncTask<Object, String, Object> {

		File chapter_dir = null;
		File file = null;
		int now_page_num;
		boolean hasNext = true;
		Map<String, Object> shown = jsonMap; // the page shown, kept when the next one fails

		/**
		 * The constructor runs on the UI thread when the task is created, reading the current page
		 * number; a missing or non-numeric value gives -1.
		 */
		public LoadPageTask() {
			try {
				now_page_num = Integer.parseInt((String) jsonMap
						.get("chapter_page_num"));
			} catch (Exception e) {
				now_page_num = -1;
			}
		}

		@Override
		protected void onPreExecute() {
			try {
				// A next page exists while the count minus the current number is positive; with a
				// count of 3, page 2 moves to 3, and page 3 sets hasNext false.
				if ((Integer.parseInt((String) jsonMap
						.get("chapter_page_count")) - now_page_num) > 0)
					now_page_num++;
				else
					hasNext = false;
			} catch (Exception e) {
				hasNext = false;
			}
		}

		@Override
		protected Object doInBackground(Object... arg0) {
			try {
				chapter_dir = new File(Environment
						.getExternalStorageDirectory()
						+ "/brilazo/review/"
						+ review_id
						+ "/" + chapter_id);
				if (!chapter_dir.exists()) {
					chapter_dir.mkdirs();
				}
				// Without a next page nothing is fetched, and the "next" result sends
				// onPostExecute to the following chapter.
				if (hasNext) {
					file = new File(chapter_dir.getAbsolutePath() + "/"
							+ now_page_num + ".html");
					Map<String, String> map = new HashMap<String, String>();
					map.put("review_id", review_id);
					map.put("chapter_id", "" + chapter_id);
					map.put("page_num", "" + now_page_num);
					getTravelContent(map, file);
					if (jsonMap == null) {
						return "internet error";
					}
					if (jsonMap.containsKey("content"))
						return "needUpdate";
					if (jsonMap.containsKey("error"))
						return "error";
					String content = (String) jsonMap.get("chapter_page");
					htmlString = HtmlParse.parse(content, jsonMap);
					// Appending keeps earlier pages of the chapter in sb, because onPostExecute
					// reloads the whole buffer.
					sb.append(htmlString);
				} else
					return "next";
			} catch (Exception e) {
				return "internet error";
			}
			return "ok";
		}

		@Override
		protected void onPostExecute(Object result) {
			if (result.equals("ok")) {
				webView.loadDataWithBaseURL("file:///mnt/sdcard/brilazo/",
						sb.toString(), "text/html", "utf-8", null);
			} else if (result.equals("error")) {
				// This branch shows the map's "error" value itself, while the other tasks show
				// error_text.
				Toast.makeText(TravelContent.this,
						(String) jsonMap.get("error"), Toast.LENGTH_SHORT)
						.show();
				if (file.exists())
					file.delete();
			} else if (result.equals("next")) {
				// Moves to the next id in sorted order; on the last chapter it only shows a toast.
				if (chapterId.indexOf(chapter_id) < (chapterId.size() - 1)) {
					chapter_id = chapterId
							.get(chapterId.indexOf(chapter_id) + 1);
					new LoadChapterTask().execute();
				} else {
					Toast.makeText(TravelContent.this, "没有了哦", Toast.LENGTH_SHORT)
							.show();

				}
			} else if (result.equals("internet error")) {
				Toast.makeText(TravelContent.this, "连接错误", Toast.LENGTH_SHORT)
						.show();
				if (file.exists())
					file.delete();

			} else if (result.equals("needUpdate")) {
				if (jsonMap.get("error").equals("可选升级"))
					baseAPI.chooseDialog(jsonMap);
				else
					baseAPI.forceDialog(jsonMap);
				if (file.exists())
					file.delete();
			}
			// whatever the result the footer goes; after an error or an update notice the next pull
			// loads that page again
			if (!result.equals("ok") && !result.equals("next"))
				jsonMap = shown;
			// The footer and the scroll lock are reset after every result, so another pull can
			// start a new load.
			load = false;
			scrollView.setEnabled(true);
			footer.setVisibility(View.GONE);
			travel_footer_textview.setVisibility(View.VISIBLE);
			travel_footer_progressbar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Fetches the whole review in one response. Its "chapter" object maps chapter ids to objects
	 * that map page names to page JSON, and each page is written where getTravelContent will look
	 * for it.
	 */
	private class DownloadTask extends
			AsyncTask<Object, String, Object> {

		ProgressDialog pDialog = null;

		File chapter_dir = null;
		JSONObject object = null;
		String result = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(TravelContent.this);
			pDialog.setTitle("下载中");
			pDialog.setMessage("正在下载，请稍候");
			pDialog.show();
		}

		@Override
		protected Object doInBackground(Object... arg0) {
			try {
				result = travel
						.downLoadTravel(review_id);
				// An empty response is reported as a connection failure without parsing.
				if (result.equals(""))
					return "internet error";
				object = new JSONObject(result);
				if (object.has("content"))
					return "needUpdate";
				// Like the page loaders, the upgrade check comes before the error check because
				// both keys can appear.
				if (object.has("error"))
					return "error";
				JSONObject chapter = object.getJSONObject("chapter");
				JSONArray names = chapter.names();
				File review_dir = new File(Environment
						.getExternalStorageDirectory()
						+ "/brilazo/review/"
						+ review_id);
				for (int i = 0; i < names.length(); i++) {
					chapter_dir = new File(Environment
							.getExternalStorageDirectory()
							+ "/brilazo/review/"
							+ review_id
							+ "/"
							+ names.getString(i));
					// Chapter names that resolve outside the review directory, such as one holding
					// "..", are skipped rather than written.
					if (!isInsideDir(review_dir, chapter_dir)) {
						continue;
					}
					if (!chapter_dir.exists()) {
						chapter_dir.mkdirs();
					}
					JSONObject chapterObject = chapter.getJSONObject(names
							.getString(i));
					JSONArray pageNames = chapterObject.names();
					for (int j = 0; j < pageNames.length(); j++) {
						File file = new File(chapter_dir.getAbsolutePath()
								+ "/" + pageNames.getString(j) + ".html");
						// Page names go through the same containment check against their chapter
						// directory.
						if (!isInsideDir(chapter_dir, file)) {
							continue;
						}
						// Existing files are kept, so pages already cached while reading are not
						// overwritten.
						if (!file.exists()) {
							OutputStream out = new FileOutputStream(file);
							OutputStreamWriter osw;
							osw = new OutputStreamWriter(out, "utf-8");
							// Each page is stored as its JSON text, the same form getTravelContent
							// caches, so offline reads parse the same way.
							osw.write(chapterObject.getJSONObject(
									pageNames.getString(j)).toString());
							osw.close();
						}
					}
				}
			} catch (Exception e) {
				return "internet error";
			}
			return "ok";
		}

		@Override
		protected void onPostExecute(Object result) {
			if (result.equals("ok")) {
				Toast.makeText(TravelContent.this, "下载成功", Toast.LENGTH_SHORT)
						.show();
			} else if (result.equals("internet error")) {
				Toast.makeText(TravelContent.this, "连接失败", Toast.LENGTH_SHORT)
						.show();
			} else if (result.equals("error")) {
				Toast.makeText(TravelContent.this,
						object.optString("error_text"), Toast.LENGTH_SHORT)
						.show();
			} else if (result.equals("needUpdate")) {
				// The upgrade dialogs take the parsed map, so the raw response kept in this.result
				// is parsed again.
				if (object.optString("error").equals("可选升级"))
					baseAPI.chooseDialog(JSONParser
							.JSONStringParser(this.result));
				else
					baseAPI.forceDialog(JSONParser
							.JSONStringParser(this.result));
			}

			// The progress dialog is dismissed after every outcome.
			pDialog.dismiss();
		}

	}
	String shareImageUrl;
	Image image;
	RelativeLayout reviewGuide;
	@Override
	public void onResume() {
		// The right title button reads as a login label when logged out and as a menu glyph when
		// logged in.
		super.onResume();
		if (Infor.getCookie().equals(""))
			((Button) findViewById(R.id.right_button)).setText("登录");
		else {
			((Button) findViewById(R.id.right_button)).setText("●●●");
			((Button) findViewById(R.id.right_button)).setTextSize(10);
		}
		// The chapter guide is shown only on the review first run and only to a logged-in user.
		if(ApplicationData.userApplicationDataInstance.isReviewFirstRun()){
			if(!Infor.getCookie().equals(""))
				reviewGuide.setVisibility(View.VISIBLE);
		} else reviewGuide.setVisibility(View.GONE);
		// Called on every resume after the check above, whatever it found.
		ApplicationData.userApplicationDataInstance.setTheReviewIsTheFirstTime();
	}
	/**
	 * Shares the review's web page to WeChat using the given title and description, with a
	 * thumbnail taken from the cached share image.
	 */
	private void sendWebUrl(String title,String descript, boolean toFriend) {
		WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = Infor.PIC_URL+"/review/"+review_id;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = descript;
        Bitmap thumb = null;
        try{
        	// The thumbnail is decoded from the image cache at up to 100 by 100; if decoding
        	// fails, thumb stays null.
        	thumb = ImageLoader.decodeSampledBitmapFromFile(Util.createFilePath(AppContext.mImageWorker.cacheDir,getIntent().getStringExtra("share_image_url")), 100, 100);
        }catch(Exception e){}
        msg.thumbData = Util.bmpToByteArray(thumb, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        // toFriend true posts to the timeline, and false sends to a chat session.
        req.scene = toFriend ? SendMessageToWX.Req.WXSceneTimeline
                : SendMessageToWX.Req.WXSceneSession;
        // The API object is created and registered before sendReq, on every share.
        IWXAPI wxapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        wxapi.registerApp("YOUR_WECHAT_APP_ID");
		wxapi.sendReq(req);
	}

	/**
	 * Canonical paths resolve ".." and links before comparing. The added separator stops a sibling
	 * matching: for base /a/1, the prefix is "/a/1/", so /a/12/x is rejected. The base directory
	 * itself does not count as inside.
	 */
	private static boolean isInsideDir(File base, File target)
			throws IOException {
		String basePath = base.getCanonicalPath() + File.separator;
		return target.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Joins the type with the millisecond clock, giving "webpage" followed by the current time in
	 * milliseconds; a null type gives the time alone.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}
}
