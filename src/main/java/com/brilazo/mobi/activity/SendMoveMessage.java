/*
 * Composes a short post of up to 140 characters with at most one attachment (a photo, a recorded
 * voice clip, a location or a web address), optionally tied to a chosen event, and publishes it
 * through Note.sendNote. Photo and voice attachments are first uploaded on background threads (run
 * for images, uploadVoice for voice), which report to the UI handler by message code. The handler
 * then sends the note, shows an error, offers an upgrade, or saves the post as a failed draft. The
 * attachmentType field (0 none, 1 photo, 2 location, 3 voice, 4 web address) is the shared state
 * that decides how a draft is stored, and the setSelectIs methods lock the other attachment
 * buttons once one is picked. When opened with a Draft extra, the screen is prefilled from that
 * draft, and a completed send deletes the draft and its local file.
 */
package com.brilazo.mobi.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.brilazo.Information.Infor;
import com.brilazo.beans.Draft;
import com.brilazo.collection.BaseAPI;
import com.brilazo.collection.Note;
import com.brilazo.collection.StringUtils;
import com.brilazo.collection.Upload;
import com.brilazo.common.image.ImageTools;
import com.brilazo.db.dao.DraftDao;
import com.brilazo.mobi.R;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class SendMoveMessage extends BaseActivity implements OnClickListener,
		Runnable {
	/**
	 * Buttons inside the save-draft popup shown by the back button: save or update, close the
	 * popup, or leave without saving.
	 */
	private Button saveDraftBtn, cancleBtn, cancleSaveDraftBtn;
	private View content;
	Handler handler;
	/**
	 * Character limit used by the text watcher to compute remainingChars.
	 */
	int num = 140;
	TextView send_Text;
	BaseAPI baseAPI;
	LocationClient mLocationClient;
	BDLocation bDLocation = null;
	TextView picTextView, recordTextView, mapTextView, webTextView;
	ProgressDialog pDialog;
	ImageView takePhoto, takeRecord, takeMap, takeWeb;
	private LinearLayout takePhotoBtn, takeRecordBtn, takeMapBtn, takeWebBtn;
	private String photoUrl;
	private PopupWindow saveToDraftPopu;
	String picPath = null;
	/**
	 * Server image id set by run after a successful upload; once non-empty, publishing sends it
	 * directly instead of uploading again.
	 */
	String image = "";
	/**
	 * Server voice id set by uploadVoice; the 3003 message sends the note with it.
	 */
	String voice = "";
	/**
	 * Shared web address, filled from ShareWebActivity (request 2001) or from a draft with
	 * attachment type 4.
	 */
	String webString = "";
	EditText editText;
	private String voicePath;
	long captureTime;
	/**
	 * Last upload response; handler case 300 reads its "error" entry, so it must be set before 300
	 * is posted.
	 */
	Map<String, Object> jsonMap;
	String result = "";
	/**
	 * Longitude and latitude from the location listener or a draft; publishing picks the location
	 * branch only when baidu_x is not 0.
	 */
	double baidu_x = 0;
	double baidu_y = 0;
	double gps_x = 0;
	double gps_y = 0;
	Intent data;
	private Button leftButton;
	public SharedPreferences preferences;
	private String cookie;
	int remainingChars;
	LinearLayout layout_bar;
	int j = 0;
	TextView et_content;
	boolean pic = false;// 标记图片分享
	/**
	 * The value -1 is also used: it marks an upload started by the publish button, so handler case
	 * 100 sends the note as soon as the image id arrives.
	 */
	int choose = 0;// 标记是 从相机调出的还是从相册调出的
	/**
	 * Fixed camera output file, overwritten on every capture and copied to saveToPath by
	 * changePhotofromTake.
	 */
	private String cameraTempPath;
	String activity1 = null;
	/**
	 * Event id for the post; null or empty publishes without an event, and most event sends clear
	 * it afterwards.
	 */
	String item_id = null;
	Note note;
	private Draft draft;
	/**
	 * Local picture file that run uploads and drafts store as the picture URL; empty means no
	 * picture is attached.
	 */
	private String saveToPath = "";
	Thread thread;
	/**
	 * Attachment kind: 1 photo, 2 location, 3 voice, 4 web address; 0 leaves init free to
	 * re-enable every button.
	 */
	private int attachmentType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Path is fixed per install, so each new capture replaces the previous temp image.
		cameraTempPath = Environment.getExternalStorageDirectory()
				+ "/brilazoDraft/cameraTemp.jpg";
		// Restores the photo mode and picture source after the activity is recreated, for example
		// while the camera app was in front.
		if (savedInstanceState != null) {
			pic = savedInstanceState.getBoolean("pic", false);
			choose = savedInstanceState.getInt("choose", 0);
		}
		// Session cookie passed to both upload calls.
		cookie = Infor.getCookie();

		// Draft being edited; null means a new post, which decides insert versus update and the
		// popup labels.
		draft = (Draft) getIntent().getSerializableExtra("draft");
		// The custom title feature has to be requested before setContentView, otherwise Android
		// rejects it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.sendmessage);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title);
		editText = (EditText) findViewById(R.id.editText);
		leftButton = (Button) findViewById(R.id.left_button);
		final Button rightButton = (Button) findViewById(R.id.right_button);
		TextView titleText = (TextView) findViewById(R.id.title_text);
		preferences = getSharedPreferences("SetCookie", Context.MODE_PRIVATE);
		/* 选择活动 */
		layout_bar = (LinearLayout) findViewById(R.id.layout_bar);
		et_content = (TextView) findViewById(R.id.et_content);
		// Last chosen event is kept in preferences (written by request 2000), so a new post starts
		// with that event preselected.
		SharedPreferences share = getSharedPreferences("brilazo.mobi.activity",
				Context.MODE_PRIVATE);
		et_content.setText(share.getString("activity_content", "无"));
		item_id = share.getString("activity_id", null);
		if (null != draft) {
			editText.setText(draft.getContentText());
			// A draft stores 0 or -1 for no event; both become null, while for example 7 becomes
			// "7".
			item_id = draft.getActivityId() != 0 && draft.getActivityId() != -1 ? draft
					.getActivityId() + "" : null;
			// Keeping the draft's picture path makes publishing re-upload it through run with
			// choose set to -1.
			saveToPath = draft.getPictureUrl();
			et_content.setText(draft.getActivityName());
		}
		takePhoto = (ImageView) findViewById(R.id.takePhoto);
		takeRecord = (ImageView) findViewById(R.id.takeRecord);
		takeMap = (ImageView) findViewById(R.id.takeMap);
		takeWeb = (ImageView) findViewById(R.id.takeWeb);
		takePhotoBtn = (LinearLayout) findViewById(R.id.takePhotoBtn);
		takeRecordBtn = (LinearLayout) findViewById(R.id.takeRecordBtn);
		takeMapBtn = (LinearLayout) findViewById(R.id.takeMapBtn);
		takeWebBtn = (LinearLayout) findViewById(R.id.takeWebBtn);
		layout_bar.setOnClickListener(this);
		takePhotoBtn.setOnClickListener(this);
		takeMapBtn.setOnClickListener(this);
		takeRecordBtn.setOnClickListener(this);
		takeWebBtn.setOnClickListener(this);

		content = findViewById(R.id.send_message_content);

		// Popup offering to save, close the popup or discard; it is shown anchored to the bottom
		// left of the content view.
		final View view = getLayoutInflater().inflate(R.layout.save_draft_popu,
				null);
		saveToDraftPopu = new PopupWindow(view,
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		saveDraftBtn = (Button) view.findViewById(R.id.save_draft_btn);
		cancleBtn = (Button) view.findViewById(R.id.cancle_btn);
		cancleSaveDraftBtn = (Button) view
				.findViewById(R.id.cancle_save_draft_btn);
		saveDraftBtn.setOnClickListener(this);
		cancleBtn.setOnClickListener(this);
		cancleSaveDraftBtn.setOnClickListener(this);

		picTextView = (TextView) findViewById(R.id.picText);
		recordTextView = (TextView) findViewById(R.id.recordText);
		mapTextView = (TextView) findViewById(R.id.mapText);
		webTextView = (TextView) findViewById(R.id.webText);

		// A restored photo mode enables only the photo button; otherwise init resets the buttons
		// if nothing is attached.
		if (!pic) {
			init();
		} else {
			picTextView.setTextColor(Color.WHITE);
			recordTextView.setTextColor(Color.GRAY);
			mapTextView.setTextColor(Color.GRAY);
			webTextView.setTextColor(Color.GRAY);
			takeMapBtn.setEnabled(false);
			takeWebBtn.setEnabled(false);
			takePhotoBtn.setEnabled(true);
			takeRecordBtn.setEnabled(false);
			takePhoto.setImageResource(R.drawable.pic1);
			takeRecord.setImageResource(R.drawable.record1);
			takeMap.setImageResource(R.drawable.map1);
			takeWeb.setImageResource(R.drawable.web1);
		}

		// The location client is only configured here; it starts when the map button is pressed.
		getBDLocation();

		leftButton.setText("返回");
		rightButton.setText("发布");
		titleText.setText("动态发布");
		/**
		 * 左边返回键的点击
		 */
		leftButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Leaving a draft with unchanged text closes at once; new or changed non-empty
				// text toggles the save popup; empty text closes without a prompt.
				if (null != draft
						&& draft.getContentText().equals(
								editText.getText().toString())) {
					finish();
				} else {
					if (editText.getText().toString().length() != 0) {
						if (null == draft) {
							saveDraftBtn.setText("保存到草稿箱");
							cancleSaveDraftBtn.setText("不保存");
						} else {
							saveDraftBtn.setText("保存修改");
							cancleSaveDraftBtn.setText("取消修改");
						}
						if (saveToDraftPopu.isShowing()) {
							saveToDraftPopu.dismiss();
						} else {
							saveToDraftPopu.showAtLocation(content,
									Gravity.LEFT | Gravity.BOTTOM, 0, 0);
						}
					} else {
						finish();
					}
				}
			}
		});

		send_Text = (TextView) findViewById(R.id.send_Text);
		send_Text.setText("还可输入140字");
		editText.addTextChangedListener(new TextWatcher() {
			private CharSequence temp;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				temp = s;// 当前的文本
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Remaining count is 140 minus the current length. For example, 150 characters
				// gives -10, which blocks publishing. remainingChars stays 0 until the first edit, so an
				// untouched draft passes the limit check.
				remainingChars = num - temp.length();
				send_Text.setText("还可输入" + remainingChars + "字");
			}
		});

		// Message codes: 100 image uploaded, 200 server error text, 300 upgrade response, 400 no
		// response, 3003 voice uploaded; 1 is handled as a completed send and 3 as a failed one.
		this.handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 100:
					if (editText.getText().toString().trim().equals("")) {
						editText.setText("分享图片");
					}
					attachmentType = 1;
					setSelectIsPhoto();
					pDialog.dismiss();
					thread = null;
					// When publishing was pressed before the image id existed, the note is sent
					// now; otherwise the id waits in image until publish.
					if (choose == -1) {
						if (item_id != null && !item_id.equals("")) {
							note.sendNote("1", item_id, "3", editText.getText()
									.toString(), null, null, image, null, true);
							item_id = null;
						} else {
							note.sendNote("2", null, "1", editText.getText()
									.toString(), null, null, image, null, true);
							item_id = null;
						}
					}
					break;
				case 200:
					pDialog.dismiss();
					init();
					Toast.makeText(SendMoveMessage.this, (String) msg.obj, Toast.LENGTH_SHORT)
							.show();
					break;
				case 300:// 检查升级
					pDialog.dismiss();
					init();
					// An optional upgrade gets a choice dialog; any other upgrade response gets
					// the forced one.
					if (jsonMap.get("error").equals("可选升级")) {
						baseAPI.chooseDialog(jsonMap);
					} else {
						baseAPI.forceDialog(jsonMap);

					}
					break;
				case 400:// 服务器连接错误
					pDialog.dismiss();
					init();
					Toast.makeText(SendMoveMessage.this, "连接错误", Toast.LENGTH_SHORT).show();
					// A missing server response keeps the post as a failed draft before closing.
					saveFailDraft();
					finish();
					break;
				case 3003:
					if (item_id != null && !item_id.equals("")) {
						// Voice is sent only when an id came back; only the event branch clears
						// item_id.
						if (!voice.equals("")) {
							note.sendNote("1", item_id, "3", editText.getText()
									.toString(), null, null, null, voice, true);
							item_id = null;
						}
					} else {
						if (!voice.equals("")) {
							note.sendNote("2", null, "1", editText.getText()
									.toString(), null, null, null, voice, true);
						}
					}
					break;
				case 1:
					pDialog.dismiss();
					setResult(1);
					// After a completed send, the draft's local picture or voice file and its
					// database row are removed, so it does not reappear.
					if (null != draft) {
						if (draft.getAttachmentType() == 1) {
							File file = new File(draft.getPictureUrl());
							if (file.exists()) {
								file.delete();
							}
						} else if (draft.getAttachmentType() == 3) {
							File file = new File(draft.getVoiceUrl());
							if (file.exists()) {
								file.delete();
							}
						}
						DraftDao.delete(draft.getId());
					}
					finish();
					break;
				case 3:
					Toast.makeText(SendMoveMessage.this, "发送失败",
							Toast.LENGTH_LONG).show();
					saveFailDraft();
					finish();
					break;
				default:
					break;
				}
			};
		};
		// Note posts its outcome to the same handler; the non-event publish path builds its own
		// Note with this handler.
		note = new Note(this, handler);
		baseAPI = new BaseAPI(this);
		// One progress dialog is shared by image and voice uploads and dismissed by the handler.
		pDialog = new ProgressDialog(this);
		pDialog.setTitle("上传中");
		pDialog.setMessage("正在上传照片，请稍候");
		/**
		 * 右边发布按钮的点击
		 */
		rightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The length limit is checked before emptiness; an untouched draft has
				// remainingChars 0 and passes.
				if (remainingChars < 0) {
					Dialog.createNewDialog(SendMoveMessage.this, "字数超过限制");
				} else {
					if (editText.getText().toString().trim().equals("")) {
						Dialog.createNewDialog(SendMoveMessage.this, "内容不能为空");
					} else {
						// Attachments are tried in this order: image id, local picture, voice id,
						// local voice, web address, location, text only; event posts pass "1", the
						// id and "3", others pass "2", null and "1".
						if (item_id != null && !item_id.equals("")) {
							if (!image.equals("")) {
								note.sendNote("1", item_id, "3", editText
										.getText().toString(), null, null,
										image, null, true);
								item_id = null;
							} else if (!saveToPath.equals("")) {
								// A local picture without an id is uploaded first; choose = -1
								// makes handler case 100 send the note afterwards.
								choose = -1;
								pDialog.show();
								thread = new Thread(SendMoveMessage.this);
								thread.start();
							} else if (!voice.equals("")) {
								note.sendNote("1", item_id, "3", editText
										.getText().toString(), null, null, null,
										voice, true);
								item_id = null;
							} else if (attachmentType == 3) {
								// A recorded or draft voice has only a local path. uploadVoice posts
								// 3003 with the voice id, and that message sends the note.
								pDialog.show();
								uploadVoice();
							} else if (!webString.equals("")) {
								note.sendNote("1", item_id, "3", editText
										.getText().toString(), webString, null,
										null, null, true);
								item_id = null;
							} else if (baidu_x != 0) {
								// The location goes as "longitude,latitude", for example
								// "116.4,39.9".
								note.sendNote("1", item_id, "3", editText
										.getText().toString(), null, baidu_x
										+ "," + baidu_y, null, null, true);
								item_id = null;
							} else {
								Log.i("wangwu", "path:" + voicePath);
								note.sendNote("1", item_id, "3", editText
										.getText().toString(), null, null, null,
										null, true);
							}
						} else {
							Note note = new Note(SendMoveMessage.this, handler);
							if (!image.equals("")) {
								note.sendNote("2", null, "1", editText.getText()
										.toString(), null, null, image, null,
										true);
							} else if (!saveToPath.equals("")) {
								choose = -1;
								pDialog.show();
								thread = new Thread(SendMoveMessage.this);
								thread.start();
							} else if (!voice.equals("")) {
								note.sendNote("2", null, "1", editText.getText()
										.toString(), null, null, null, voice,
										true);
							} else if (attachmentType == 3) {
								pDialog.show();
								uploadVoice();
							} else if (!webString.equals("")) {
								note.sendNote("2", null, "1", editText.getText()
										.toString(), webString, null, null,
										null, true);
							} else if (baidu_x != 0) {
								note.sendNote("2", null, "1", editText.getText()
										.toString(), null, baidu_x + ","
										+ baidu_y, null, null, true);
							} else {
								note.sendNote("2", null, "1", editText.getText()
										.toString(), null, null, null, null,
										true);
							}
						}
					}
				}
			}
		});
		// Restores the draft's attachment and fills a placeholder text only when the saved text is
		// empty.
		if (null != draft) {
			switch (draft.getAttachmentType()) {
			case 3:
				voicePath = draft.getVoiceUrl();
				if (null == draft || draft.getContentText().equals("")) {
					editText.setText("分享音频");
				}
				break;
			case 2:
				baidu_x = draft.getLocationX();
				baidu_y = draft.getLocationY();
				if (null == draft || draft.getContentText().equals("")) {
					editText.setText("我在这里");
				}
				break;
			case 1:
				if (null == draft || draft.getContentText().equals("")) {
					editText.setText("分享图片");
				}
				break;
			case 4:
				webString = draft.getShareUrl();
				break;
			}
			// Attachment buttons are locked for drafts so the stored attachment cannot be swapped,
			// and the draft's type becomes the current one.
			disableAllButtons();
			attachmentType = draft.getAttachmentType();
		}
	}

	/**
	 * Re-enables and greys out every attachment button, but only while no attachment has been
	 * chosen; otherwise the current lock stays.
	 */
	public void init() {
		if (attachmentType == 0) {
			picTextView.setTextColor(Color.GRAY);
			recordTextView.setTextColor(Color.GRAY);
			mapTextView.setTextColor(Color.GRAY);
			webTextView.setTextColor(Color.GRAY);
			takeMapBtn.setEnabled(true);
			takeWebBtn.setEnabled(true);
			takePhotoBtn.setEnabled(true);
			takeRecordBtn.setEnabled(true);
			takePhoto.setImageResource(R.drawable.pic1);
			takeRecord.setImageResource(R.drawable.record1);
			takeMap.setImageResource(R.drawable.map1);
			takeWeb.setImageResource(R.drawable.web1);
		}
	}

	@Override
	public void onClick(View v) {
		// Each check compares the view by identity; the checks are independent, so every matching
		// branch runs.
		if (v == layout_bar) {
			Intent intent = new Intent(SendMoveMessage.this,
					ActivityChooseActivity.class);
			startActivityForResult(intent, 2000);
		}
		if (v == takePhotoBtn) {
			// Marks photo mode so a recreated activity restores the photo-only buttons.
			pic = true;
			doPickPhotoAction();
		}
		if (v == takeRecordBtn) {
			Intent i = new Intent();
			i.setClass(SendMoveMessage.this, RecordMp3.class);
			startActivityForResult(i, 100);
			// Buttons switch to voice mode right away, before the recorder returns.
			setSelectIsVoice();
		}
		if (v == takeMapBtn) {
			setSelectIsLocation();
			// The result arrives asynchronously in the listener set up by getBDLocation.
			mLocationClient.start();
		}
		if (v == takeWebBtn) {
			setSelectIsUrl();
			Intent intent = new Intent(SendMoveMessage.this,
					ShareWebActivity.class);
			startActivityForResult(intent, 2001);
		}
		if (v == cancleBtn) {
			saveToDraftPopu.dismiss();
		}
		if (v == cancleSaveDraftBtn) {
			finish();
		}
		// Saves a new draft or updates the opened one, marked as waiting to send, then closes.
		if (v == saveDraftBtn) {
			if (null == draft) {
				saveToDraft(false);
			} else {
				updateToDraft(false);
			}

			finish();
		}
	}

	/**
	 * Overwrites text, event (-1 when item_id is not a number or null, through StringUtils.toInt),
	 * event name, time and status; the draft's attachment fields stay as loaded.
	 */
	private void updateToDraft(boolean isFail) {
		draft.setContentText(editText.getText().toString());
		draft.setActivityId(StringUtils.toInt(item_id, -1));
		draft.setActivityName(et_content.getText().toString());
		draft.setAddTime(System.currentTimeMillis());
		if (isFail) {
			draft.setErrorReason("发送失败");
		} else {
			draft.setErrorReason("等待发送");
		}

		DraftDao.update(draft);
	}

	/**
	 * Builds the location client with Baidu coordinates, cache disabled, and a listener that turns
	 * each result into the location attachment.
	 */
	public void getBDLocation() {
		mLocationClient = new LocationClient(this);
		LocationClientOption option = new LocationClientOption();
		option.setCoorType("bd09ll");// 返回的定位结果是百度经纬度
		option.setPriority(1);// 设置定位优先级
		option.setProdName("locSDKDemo2"); // 设置产品线名称
		option.disableCache(true);// 禁止启用缓存定位
		mLocationClient.setLocOption(option);
		mLocationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceivePoi(BDLocation location) {
			}

			@Override
			public void onReceiveLocation(BDLocation location) {
				if (location != null) {
					baidu_x = location.getLongitude();
					baidu_y = location.getLatitude();
					// A longitude printed as Double.MIN_VALUE is treated as a failed lookup:
					// coordinates reset to 0 and every attachment button is enabled again.
					if (new StringBuilder().append(baidu_x).toString().trim()
							.equals("4.9E-324")) {
						baidu_x = 0;
						baidu_y = 0;
						takeMap.setImageResource(R.drawable.map1);
						takeMapBtn.setEnabled(true);
						takePhotoBtn.setEnabled(true);
						takeWebBtn.setEnabled(true);
						takeRecordBtn.setEnabled(true);
						Dialog.createNewDialog(SendMoveMessage.this, "定位失败");
					} else if (baidu_x != 0 && baidu_y != 0) {
						Dialog.createNewDialog(SendMoveMessage.this, "定位成功");
						if (editText.getText().toString().trim().equals("")) {
							editText.setText("我在这里");
						}
						attachmentType = 2;
					}
				}
			}
		});
	}

	/**
	 * Offers camera or gallery; camera needs mounted external storage.
	 */
	private void doPickPhotoAction() {
		Context dialogContext = new ContextThemeWrapper(this,
				android.R.style.Theme_Light);
		String cancel = "返回";
		String[] choices = new String[2];
		choices[0] = "拍照";
		choices[1] = "从相册中选择";
		ListAdapter adapter = new ArrayAdapter<String>(dialogContext,
				android.R.layout.simple_list_item_1, choices);
		final AlertDialog.Builder builder = new AlertDialog.Builder(
				dialogContext);
		builder.setTitle("选择照片");
		builder.setSingleChoiceItems(adapter, -1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						switch (which) {
						case 0:
							if (Environment.getExternalStorageState().equals(
									Environment.MEDIA_MOUNTED)) {
								doTakePhoto();
							} else {
								Toast.makeText(SendMoveMessage.this, "没有SD卡",
										Toast.LENGTH_LONG).show();
							}
							break;
						case 1:
							doPickPhotoFromGallery();
							break;
						}
					}

				});
		builder.setNegativeButton(cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Cancelling keeps photo mode when the record button is already disabled,
						// otherwise init resets the buttons.
						if (!takeRecordBtn.isEnabled()) {
							setSelectIsPhoto();
						} else {
							init();
						}
					}
				});

		builder.setCancelable(false);

		builder.create().show();
	}

	/**
	 * 调用系统相册选取本地图片
	 */
	private void doPickPhotoFromGallery() {
		choose = 2;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		startActivityForResult(intent, 1001);
	}

	private void doTakePhoto() {
		choose = 1;
		// 调用系统相机拍照
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes the full image into this file through EXTRA_OUTPUT; a failed create is
		// ignored and the intent is still started.
		File mPhotoFile = new File(cameraTempPath);
		if (!mPhotoFile.exists()) {
			try {
				mPhotoFile.createNewFile();
			} catch (IOException e) {
			}
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
		startActivityForResult(intent, 1000);
	}

	private String getSDCard2MemoryPath() {
		return "/mnt/sdcard1";
	}

	/**
	 * Returns null when the path cannot be read, which calculateSizeInMB turns into 0.
	 */
	private StatFs getStatFs(String path) {
		StatFs fs = null;
		try {
			fs = new StatFs(path);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fs;
	}

	@SuppressWarnings("deprecation")
	private float calculateSizeInMB(final StatFs stat) {
		if (stat != null) {
			// availableBlocks * blockSize / 1048576 ---> freeSize Mb
			return stat.getAvailableBlocks() * ((float) stat
					.getBlockSize() / 1048576);
		}
		return 0;
	}

	private float getAvailableSDCard2MemorySize() {
		final String path = getSDCard2MemoryPath();
		final StatFs stat = getStatFs(path);
		return calculateSizeInMB(stat);
	}

	/**
	 * Reuses an existing picture path (for example a draft's) or creates a timestamped jpg, then
	 * has ImageTools copy the camera image to it.
	 */
	private void changePhotofromTake() {
		if (saveToPath.equals(""))
			saveToPath = Environment.getExternalStorageDirectory()
					+ "/brilazoDraft/" + System.currentTimeMillis() + ".jpg";

		ImageTools.saveBefore(cameraTempPath, saveToPath);
	}

	/**
	 * Request codes: 100 recorder, 1000 camera, 1001 gallery, 2000 event choice, 2001 web address.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 100:
				if (editText.getText().toString().trim().equals("")) {
					editText.setText("分享音频");
				}
				// Request 100 is the recorder. It hands back the local file only; publishing
				// uploads it (uploadVoice) and sends the note with the voice id.
				voicePath = data.getStringExtra(RecordMp3.VOICE_PATH);
				attachmentType = 3;
				break;
			case 1000:
				// The progress dialog is skipped when the activity is already finishing, then run
				// copies and uploads the captured image.
				if (!SendMoveMessage.this.isFinishing()) {
					pDialog.show();
				}
				thread = new Thread(this);
				thread.start();
				break;
			case 1001:
				this.data = data;
				Uri uri = data.getData();
				String scheme = uri.getScheme();
				// A file URI gives its path directly; a content URI is resolved through the media
				// DATA column.
				if (scheme.equalsIgnoreCase("file")) {
					picPath = uri.getPath();
				} else if (scheme.equalsIgnoreCase("content")) {
					ContentResolver cr = getContentResolver();
					Cursor cursor = cr.query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
					cursor.moveToFirst();
					picPath = cursor.getString(0);
					cursor.close();
				}
				try {
					// A gallery picture reuses the current picture path when there is one, so a
					// draft's picture file is replaced.
					if ("".equals(saveToPath)) {
						saveToPath = Environment.getExternalStorageDirectory()
								+ "/brilazoDraft/" + System.currentTimeMillis()
								+ ".jpg";
					}
					ImageTools.saveBefore(picPath, saveToPath);
					pDialog.show();
					thread = new Thread(this);
					thread.start();
				} catch (Exception e) {
					Toast.makeText(this, "照片位置错误", Toast.LENGTH_SHORT).show();
				}
				break;
			case 2000:
				Bundle bundle = data.getExtras();
				item_id = bundle.getString("item_id");
				activity1 = bundle.getString("activity1");
				SharedPreferences share = getSharedPreferences(
						"brilazo.mobi.activity", Context.MODE_PRIVATE);
				// The chosen event is persisted so the next new post starts with it.
				share.edit().putString("activity_id", item_id).commit();
				share.edit().putString("activity_content", activity1).commit();
				share.edit().commit();
				et_content.setText(activity1);
				break;
			case 2001:
				if (editText.getText().toString().trim().equals("")) {
					editText.setText("分享网址");
				}
				attachmentType = 4;
				webString = data.getExtras().getString("webString");
				break;
			}
		} else {// 录音弹出的result
			if (null != data) {
				voicePath = data.getStringExtra("output_file_path");
				if (null != voicePath && !voicePath.equals("")) {
					attachmentType = 3;
					saveFailDraft();
					finish();
				}
			}

		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("pic", pic);
		outState.putInt("choose", choose);
	}

	@Override
	public void run() {
		try {
			if (choose == 1) {
				changePhotofromTake();
			}

			attachmentType = 1;
			jsonMap = Upload.imageUpLoad("2", null, "c170x170", saveToPath,
					cookie);
			if (jsonMap != null) {
				if (jsonMap.containsKey("content")) {
					handler.sendEmptyMessage(300);
				} else if (jsonMap.containsKey("error")) {
					Message msg = new Message();
					msg.what = 200;
					msg.obj = (String) jsonMap.get("error_text");
					handler.sendMessage(msg);
				} else {
					image = (String) jsonMap.get("image_id");
					handler.sendEmptyMessage(100);
				}
			} else {
				handler.sendEmptyMessage(400);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 其他方式都不能用只能用照片
	 */
	private void setSelectIsPhoto() {

		// Only the photo button stays enabled and its icon switches to the selected image; text
		// colors are left unchanged.
		takePhotoBtn.setEnabled(true);
		takeMapBtn.setEnabled(false);
		takeRecordBtn.setEnabled(false);
		takeWebBtn.setEnabled(false);
		takePhoto.setImageResource(R.drawable.pic);
		takeMap.setImageResource(R.drawable.map1);
		takeRecord.setImageResource(R.drawable.record1);
		takeWeb.setImageResource(R.drawable.web1);
	}

	/**
	 * 其它的不能用只能用地图
	 */
	private void setSelectIsLocation() {

		recordTextView.setTextColor(Color.GRAY);
		webTextView.setTextColor(Color.GRAY);
		picTextView.setTextColor(Color.GRAY);
		takePhotoBtn.setEnabled(false);
		takeWebBtn.setEnabled(false);
		takeRecordBtn.setEnabled(false);
		takeMap.setImageResource(R.drawable.map);
		takeRecord.setImageResource(R.drawable.record1);
		takeWeb.setImageResource(R.drawable.web1);
		takePhoto.setImageResource(R.drawable.pic1);
	}

	/**
	 * 其它的不能用只能用录音
	 */
	private void setSelectIsVoice() {
		picTextView.setTextColor(Color.GRAY);
		webTextView.setTextColor(Color.GRAY);
		mapTextView.setTextColor(Color.GRAY);
		takeMapBtn.setEnabled(false);
		takeWebBtn.setEnabled(false);
		takePhotoBtn.setEnabled(false);
		takeRecord.setImageResource(R.drawable.record);
		takeMap.setImageResource(R.drawable.map1);
		takeWeb.setImageResource(R.drawable.web1);
		takePhoto.setImageResource(R.drawable.pic1);
	}

	/**
	 * 其它的不能用只能用Url
	 */
	private void setSelectIsUrl() {
		recordTextView.setTextColor(Color.GRAY);
		picTextView.setTextColor(Color.GRAY);
		mapTextView.setTextColor(Color.GRAY);
		takePhotoBtn.setEnabled(false);
		takeMapBtn.setEnabled(false);
		takeRecordBtn.setEnabled(false);
		takeWeb.setImageResource(R.drawable.web);
		takePhoto.setImageResource(R.drawable.pic1);
		takeMap.setImageResource(R.drawable.map1);
		takeRecord.setImageResource(R.drawable.record1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops location updates only when the client was started by the map button.
		if (mLocationClient != null && mLocationClient.isStarted()) {
			mLocationClient.stop();
			mLocationClient = null;
		}

	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean returnValue;
		// The back key goes through the left button so the save-draft prompt still applies.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			/* 返回键等同于点击左上角返回按钮 */
			leftButton.performClick();
			returnValue = true;
		} else {
			returnValue = super.onKeyUp(keyCode, event);
		}
		return returnValue;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			int orientation = getResources().getConfiguration().orientation;
		}
	}

	/**
	 * Inserts a new draft that records every attachment field; attachmentType tells which of them
	 * applies when it is reopened.
	 */
	private void saveToDraft(boolean isFail) {
		Draft draft = new Draft();
		draft.setAddTime(System.currentTimeMillis());
		draft.setContentText(editText.getText().toString());
		draft.setAttachmentType(1);
		draft.setLocationX(baidu_x);
		draft.setLocationY(baidu_y);
		draft.setPictureUrl(saveToPath);
		draft.setVoiceUrl(voicePath);
		draft.setActivityId(StringUtils.toInt(item_id, -1));
		draft.setShareUrl(webString);
		draft.setAttachmentType(attachmentType);
		draft.setActivityName(et_content.getText().toString());
		if (isFail) {
			draft.setErrorReason("发送失败");
		} else {
			draft.setErrorReason("等待发送");
		}

		DraftDao.insert(draft);
	}

	/**
	 * Uploads the recorded file on a new thread and maps the response like run: "content" to 300,
	 * "error" to 200, otherwise voice_id to 3003, null to 400.
	 */
	private void uploadVoice() {
		new Thread() {
			@Override
			public void run() {

				try {
					Map<String, Object> jsonMaps = Upload.voiceUpLoad(null,
							voicePath, cookie);
					if (jsonMaps != null) {
						if (jsonMaps.containsKey("content")) {
							// jsonMap is assigned only for the upgrade case because handler case
							// 300 reads it.
							jsonMap = jsonMaps;
							handler.sendEmptyMessage(300);
						} else if (jsonMaps.containsKey("error")) {
							Message msg = new Message();
							msg.what = 200;
							msg.obj = (String) jsonMaps.get("error_text");
							handler.sendMessage(msg);
						} else {
							voice = (String) jsonMaps.get("voice_id");
							handler.sendEmptyMessage(3003);
						}
					} else {
						handler.sendEmptyMessage(400);
					}
				} catch (Exception e) {
				}
			}
		}.start();
	}

	/**
	 * Locks every attachment button without changing icons or text colors.
	 */
	private void disableAllButtons() {
		takePhotoBtn.setEnabled(false);
		takeMapBtn.setEnabled(false);
		takeRecordBtn.setEnabled(false);
		takeWebBtn.setEnabled(false);
	}

	/**
	 * When the typed text is empty, a placeholder matching the attachment type is filled in first.
	 * A new draft is inserted and an opened one is updated, both marked as failed.
	 */
	private void saveFailDraft() {

		switch (attachmentType) {
		case 1:
			if (editText.getText().toString().trim().equals("")) {
				editText.setText("分享图片");
			}
			break;
		case 2:
			if (editText.getText().toString().trim().equals("")) {
				editText.setText("我在这里");
			}
			break;
		case 3:
			if (editText.getText().toString().trim().equals("")) {
				editText.setText("分享音频");
			}
			break;
		}
		// A new post is inserted and an opened draft is overwritten, in both cases with the failed
		// status.
		if (null == draft) {
			saveToDraft(true);
		} else {
			updateToDraft(true);
		}
	}
}
